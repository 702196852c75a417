/*
 * Signals that a rule failed, carrying the failing rule and using its id as the message.
 */
package com.lanmeza.framework.utils.validators;

public class ValidationRuleException extends Exception {
    public final AbstractValidationRule brokenRule;

    public ValidationRuleException(AbstractValidationRule brokenRule) {
        super(brokenRule.id);
        this.brokenRule = brokenRule;
    }

}
