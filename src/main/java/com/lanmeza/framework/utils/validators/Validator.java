/*
 * Wraps one rule under a validator id, optionally preceded by the shared not-empty check. Any rule
 * failure is turned into a ValidatorException carrying both this validator and the rule that
 * broke.
 */
package com.lanmeza.framework.utils.validators;

public class Validator {
    public final String id;
    private final AbstractValidationRule rule;
    private final NotEmptyValidationRule notEmptyRule;

    public Validator(String id, boolean isNotEmpty, AbstractValidationRule rule) {
        this.id = id;
        this.rule = rule;
        if (isNotEmpty) {
            // The cast holds because the NOT_EMAPTY constant is built as a NotEmptyValidationRule.
            this.notEmptyRule = (NotEmptyValidationRule)CommonValidationRules.NOT_EMAPTY.rule;
        } else {
            this.notEmptyRule = null;
        }
    }

    public Validator(String id, AbstractValidationRule rule) {
        this(id, false, rule);
    }

    public void validate(String text) throws ValidatorException {
        try {
            if(this.notEmptyRule != null) {
                // Runs first, so null or empty text is reported against the not-empty rule, since
                // most other rules let such text pass.
                this.notEmptyRule.validate(text);
            }
            this.rule.validate(text);
        } catch (ValidationRuleException ex) {
            throw new ValidatorException(this, ex.brokenRule);
        }
    }

    public static Validator notEmpty(String id) {
        return new Validator(id, CommonValidationRules.NOT_EMAPTY.rule);
    }
}
