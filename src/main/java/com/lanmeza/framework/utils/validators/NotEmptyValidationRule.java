/*
 * Fails on null or zero-length text; whitespace-only text passes because it is not trimmed.
 */
package com.lanmeza.framework.utils.validators;

public class NotEmptyValidationRule extends AbstractValidationRule {

    public NotEmptyValidationRule(String id) {
        super(id);
    }

    @Override
    public void validate(String text) throws ValidationRuleException {
        if (text == null || text.isEmpty()) {
            throw new ValidationRuleException(this);
        }
    }

}
