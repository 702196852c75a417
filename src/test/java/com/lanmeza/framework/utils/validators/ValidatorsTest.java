/*
 * Checks validation rules by what they throw. broken runs a rule and returns the rule named in the
 * ValidationRuleException, or null when the text passes, and it asserts that the message equals
 * that rule's id. Tests compare the returned rule's id, or its identity, to show which child of a
 * composite rule failed.
 */
package com.lanmeza.framework.utils.validators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ValidatorsTest {

    private static AbstractValidationRule broken(AbstractValidationRule rule, String text) {
        try {
            rule.validate(text);
        } catch (ValidationRuleException e) {
            assertEquals(e.brokenRule.id, e.getMessage());
            return e.brokenRule;
        }
        return null;
    }

    @Test
    public void commonRulesAcceptGoodAndNameTheFailingChild() {
        assertEquals(null, broken(CommonValidationRules.EMAIL.rule, "a.b@example.com"));
        // "a@b" fails the email rule itself, reported by its id.
        assertEquals("validation_rule_email", broken(CommonValidationRules.EMAIL.rule, "a@b").id);
        AbstractValidationRule password = CommonValidationRules.PASSWORD.rule;
        assertEquals(null, broken(password, "abcdefg1"));
        // A password of 8 letters plus a digit passes. "abc1" is reported by the length child and
        // "abcdefgh" by the contains-number child, and null passes with no exception.
        assertEquals("validation_rule_pass_len", broken(password, "abc1").id);
        assertEquals("validation_rule_pass_contain_num", broken(password, "abcdefgh").id);
        assertEquals(null, broken(password, null));
        assertEquals(4, password.getUsedRuleIds().length);
        assertEquals(null, broken(CommonValidationRules.AMOUNT.rule, "12.345"));
        // The amount rule accepts three decimals and rejects four.
        assertEquals("validation_rule_money", broken(CommonValidationRules.AMOUNT.rule, "1.2345").id);
    }

    @Test
    public void orPassesOnAnyChildAndOtherwiseNamesItself() {
        OrValidationRule or = new OrValidationRule("or", new LengthValidationRule("len", 0, 2),
            new PredicateValidationRule("digits", t -> t.chars().allMatch(Character::isDigit)));
        assertEquals(null, broken(or, "ab"));
        assertEquals(null, broken(or, "12345"));
        // "ab" passes the length child and "12345" the digits child; "abc" fails both, and the or
        // rule reports itself, not a child.
        assertSame(or, broken(or, "abc"));
        // The or rule lists its own id first, then its children's in order.
        assertArrayEquals(new String[] {"or", "len", "digits"}, or.getUsedRuleIds());
    }

    @Test
    public void validatorChecksEmptinessFirstAndReportsItself() {
        Validator phone = new Validator("phone", true, CommonValidationRules.PHONE.rule);
        try {
            phone.validate("+218911234567");
            // The valid phone passes, so the failure comes from the empty string. With true it is
            // rejected by NOT_EMAPTY before the phone rule, and the message is the validator's
            // name.
            phone.validate("");
            fail();
        } catch (ValidatorException e) {
            assertEquals("phone", e.getMessage());
            assertSame(CommonValidationRules.NOT_EMAPTY.rule, e.brokenRule);
        }
        try {
            // Without the flag, "12a" reaches the phone rule, which is reported as broken.
            new Validator("phone", CommonValidationRules.PHONE.rule).validate("12a");
            fail();
        } catch (ValidatorException e) {
            assertSame(CommonValidationRules.PHONE.rule, e.brokenRule);
        }
    }
}
