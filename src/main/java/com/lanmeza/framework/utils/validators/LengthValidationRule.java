/*
 * Checks that the text length, counted as String.length chars, lies within a minimum and a
 * maximum; null text passes.
 */
package com.lanmeza.framework.utils.validators;

public class LengthValidationRule extends AbstractValidationRule {
    protected final int minLength;
    protected final int maxLength;

    public LengthValidationRule(String id, int minLength, int maxLength) {
        super(id);
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public void validate(String text) throws ValidationRuleException {
        if (text == null) {
            return;
        }
        int len = text.length();
        // A bound of zero or less disables that side; e.g. (0, 20) sets only a maximum, and a
        // length of exactly 20 is accepted.
        if (this.minLength > 0 && len < this.minLength) {
            throw new ValidationRuleException(this);
        }
        if (this.maxLength > 0 && len > this.maxLength) {
            throw new ValidationRuleException(this);
        }
    }

}
