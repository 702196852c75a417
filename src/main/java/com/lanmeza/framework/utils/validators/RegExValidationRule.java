/*
 * Validates text against a regular expression compiled once in the constructor, so an invalid
 * pattern fails at construction.
 */
package com.lanmeza.framework.utils.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExValidationRule extends AbstractValidationRule {

    private final Pattern regExPattern;

    public RegExValidationRule(String id, String regEx) {
        super(id);
        this.regExPattern = Pattern.compile(regEx);
    }

    @Override
    public void validate(String text) throws ValidationRuleException {
        if (text == null || text.isEmpty()) {
            return;
        }
        Matcher m = this.regExPattern.matcher(text);
        // matches requires the whole text to match, not just a substring.
        if (!m.matches()) {
            throw new ValidationRuleException(this);
        }
    }

}
