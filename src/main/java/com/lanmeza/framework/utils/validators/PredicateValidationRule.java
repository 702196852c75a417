/*
 * Adapts a boolean function into a rule: a false result becomes a ValidationRuleException naming
 * this rule.
 */
package com.lanmeza.framework.utils.validators;

public class PredicateValidationRule extends AbstractValidationRule {

    @FunctionalInterface
    public interface ValidationPredicate {
        boolean validate(String text);
    }

    private final  ValidationPredicate predicate;

    public PredicateValidationRule(String id, ValidationPredicate predicate) {
        super(id);
        this.predicate = predicate;
    }

    @Override
    public void validate(String text) throws ValidationRuleException {
        // Null and empty text pass without calling the predicate, so the predicate never sees
        // them; pair it with a not-empty check to reject such text.
        if (text == null || text.isEmpty()) {
            return;
        }
        if (!predicate.validate(text)) {
            throw new ValidationRuleException(this);
        }
    }

}
