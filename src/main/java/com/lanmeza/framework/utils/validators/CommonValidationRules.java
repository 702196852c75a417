/*
 * Shared, ready-made rule instances for common inputs; each constant holds one rule object reused
 * by every caller. Regex-based constants let empty or null text pass, because RegExValidationRule
 * skips it.
 */
package com.lanmeza.framework.utils.validators;

public enum CommonValidationRules {
    EMAIL(new RegExValidationRule("validation_rule_email", "[A-Z0-9a-z._%+-]{1,100}@[A-Za-z0-9.-]{1,100}\\.[A-Za-z]{2,10}")),
    NOT_EMAPTY(new NotEmptyValidationRule("validation_rule_not_empty")),
    USERNAME(new RegExValidationRule("validation_rule_username", "^[a-zA-Z_0-9@]{6,20}$")),
    PIN_NUMBER(new RegExValidationRule("validation_rule_pin_six_dig", "^[0-9]{6}$")),
    /**
     * Requires 8 to 20 characters, at least one digit and at least one ASCII letter; e.g.
     * "abcdefg1" passes, while "abcdefgh" fails the digit rule.
     */
    PASSWORD(new AndValidationRule("validation_rule_pass", new LengthValidationRule("validation_rule_pass_len", 8, 20), new RegExValidationRule("validation_rule_pass_contain_num", "^.*\\d.*$"), new RegExValidationRule("validation_rule_pass_contain_letter", "^.*[a-zA-Z].*$"))),
    /**
     * Up to 20 integer digits, with an optional dot and at most three decimals; "12." and "12.345"
     * match, "12.3456" does not.
     */
    AMOUNT(new RegExValidationRule("validation_rule_money", "^[0-9]{1,20}(\\.[0-9]{0,3})?$")),
    SAFE_TEXT(new RegExValidationRule("validation_rule_safe_text", "^[^<>\\[\\]\\(\\);&%\\$#\\^\\{\\}]+$")),
    NAME(new RegExValidationRule("validation_rule_name_text", "^[^<>\\[\\]\\(\\);&%\\$#\\^\\{\\}\\*\\!]{1,50}$")),
    PHONE(new RegExValidationRule("validation_rule_phone", "^\\+?[0-9]{1,20}$"));

    public final AbstractValidationRule rule;

    CommonValidationRules(AbstractValidationRule rule) {
        this.rule = rule;
    }
}
