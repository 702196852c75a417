/*
 * Passes when at least one child passes, trying the children in order; it reuses AndValidationRule
 * only for child storage and id listing.
 */
package com.lanmeza.framework.utils.validators;

public class OrValidationRule extends AndValidationRule {

    public OrValidationRule(String id, AbstractValidationRule... rules) {
        super(id, rules);
    }

    @Override
    public void validate(String text) throws ValidationRuleException {
        if (text == null) {
            return;
        }
        for (AbstractValidationRule rule : this.rules) {
            try {
                rule.validate(text);
                return;
            } catch (ValidationRuleException ex) {
                // try the next rule
            }
        }
        // Reached when every child failed or there are no children; the children's exceptions are
        // discarded and this rule is reported instead.
        throw new ValidationRuleException(this);
    }

}
