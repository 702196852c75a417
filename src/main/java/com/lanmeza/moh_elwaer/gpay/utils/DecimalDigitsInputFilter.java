/*
 * Input filter that builds the text an edit would leave and accepts it only if it matches digits,
 * an optional point and digits, with the digit counts set by the constructor.
 */
package com.lanmeza.moh_elwaer.gpay.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Limits an amount field to digitsBeforeZero digits before the point and digitsAfterZero after
 * it. The whole text the edit would produce is checked, so pasting and editing in the middle are
 * held to the same limits as typing at the end. With (7, 3), "1234567.125" is accepted, while an
 * eighth whole digit, a fourth decimal or a second point is refused.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        // An empty text, "12", "12." and ".5" are all allowed while typing.
        pattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}(\\.[0-9]{0," + digitsAfterZero + "})?");
    }

    /**
     * Returns null to keep the edit. A refused edit gets back the text it would have replaced, so
     * the field stays as it was; this also refuses a deletion that would leave too many digits,
     * such as removing the point from "1234567.125".
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Example: dest "12.57" with "8" typed at the end gives "12.578", which is kept; typing
        // "9" next gives "12.5789", which is refused.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (pattern.matcher(result).matches()) {
            return null;
        }
        // For an insertion dstart equals dend, so the empty range returned here adds nothing.
        return dest.subSequence(dstart, dend);
    }
}
