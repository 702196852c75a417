/*
 * Composite rule that passes only when every child passes. Children are checked in array order,
 * and the first failing child's own exception propagates.
 */
package com.lanmeza.framework.utils.validators;

import java.util.Arrays;

public class AndValidationRule extends AbstractValidationRule {

    protected final AbstractValidationRule[] rules;

    public AndValidationRule(String id, AbstractValidationRule... rules) {
        super(id);
        this.rules = rules;
    }

    @Override
    public String[] getUsedRuleIds() {
        // Returns this rule's id followed by each direct child's id; e.g. id "a" with children
        // "b","c" gives [a, b, c]. Ids of grandchildren are not included.
        String[] ids = super.getUsedRuleIds();
        int idx = ids.length;
        String[] allIds = Arrays.copyOf(ids, ids.length + rules.length);
        for (int i = 0; i < rules.length; i++) {
            allIds[idx + i] = rules[i].id;
        }
        return allIds;
    }

    @Override
    public void validate(String text) throws ValidationRuleException {
        // Null passes without consulting any child.
        if (text == null) {
            return;
        }
        for (AbstractValidationRule rule : this.rules) {
            rule.validate(text);
        }
    }

}
