/*
 * Reports a failed Validator together with the broken rule; the message is the validator's id, not
 * the rule's.
 */
package com.lanmeza.framework.utils.validators;

public class ValidatorException extends Exception {
    public final Validator validator;
    public final AbstractValidationRule brokenRule;

    public ValidatorException(Validator validator, AbstractValidationRule brokenRule) {
        super(validator.id);
        this.validator = validator;
        this.brokenRule = brokenRule;
    }
}
