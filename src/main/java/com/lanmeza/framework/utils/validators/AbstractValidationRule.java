/*
 * Base for validation rules: each rule has an id, reports the ids it uses, and signals failure by
 * throwing ValidationRuleException.
 */
package com.lanmeza.framework.utils.validators;

public abstract class AbstractValidationRule {
    public final String id;

    public AbstractValidationRule(String id){
        this.id = id;
    }

    public String[] getUsedRuleIds() {
        return new String[]{id};
    }

    public abstract void validate(String text) throws ValidationRuleException;
}
