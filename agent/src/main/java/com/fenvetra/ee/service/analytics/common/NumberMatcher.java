package com.fenvetra.ee.service.analytics.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fenvetra.ee.service.analytics.common.NumberMatcherHelper.POSSESSIVE_ONE_OR_MORE_DIGITS;
import static com.fenvetra.ee.service.analytics.common.NumberMatcherHelper.POSSESSIVE_ONE_OR_MORE_HEX;
import static com.fenvetra.ee.service.analytics.common.NumberMatcherHelper.POSSESSIVE_ZERO_OR_MORE_DIGITS;
import static com.fenvetra.ee.service.analytics.common.NumberMatcherHelper.POSSESSIVE_ZERO_OR_MORE_HEX;

/**
 * Tells whether text is a floating point number in the form Double.valueOf accepts (decimal or
 * hexadecimal, optional sign, exponent and type suffix, NaN and Infinity, surrounding blanks), so
 * it can be checked without the cost of a failing parse. The quantifiers are possessive, so a long
 * non-number fails without backtracking.
 */
public final class NumberMatcher
{
    /**
     * Digits are required after the marker, so "1e" and "1e+" do not match.
     */
    private static final String EXPONENT = "[eE][+-]?+" + POSSESSIVE_ONE_OR_MORE_DIGITS;

    /**
     * The first branch needs a leading digit and allows a bare trailing dot ("1", "1.", "1.5e-3").
     * The second needs digits after a leading dot (".5"). A lone "." matches neither.
     */
    private static final String DECIMAL =
            "(?:" + POSSESSIVE_ONE_OR_MORE_DIGITS + "(?:\\." + POSSESSIVE_ZERO_OR_MORE_DIGITS + ")?+(?:" + EXPONENT + ")?+"
            + "|\\." + POSSESSIVE_ONE_OR_MORE_DIGITS + "(?:" + EXPONENT + ")?+)";

    /**
     * The binary exponent after p or P is mandatory, as in Double.valueOf: "0x1p3", "0x1.p3" and
     * "0x.8p1" match, but "0x1" does not.
     */
    private static final String HEXADECIMAL =
            "0[xX](?:" + POSSESSIVE_ONE_OR_MORE_HEX + "\\.?+|" + POSSESSIVE_ZERO_OR_MORE_HEX + "\\." + POSSESSIVE_ONE_OR_MORE_HEX + ")"
            + "[pP][+-]?+" + POSSESSIVE_ONE_OR_MORE_DIGITS;

    /**
     * Blanks are the characters \x00 to \x20, the set String.trim strips, so " -1.5e3f " matches.
     * NaN and Infinity take no type suffix, so "NaNf" does not match.
     */
    public static final Pattern FLOATING_POINT_PATTERN = Pattern.compile(
            "[\\x00-\\x20]*+[+-]?+(?:NaN|Infinity|(?:" + DECIMAL + "|" + HEXADECIMAL + ")[fFdD]?+)[\\x00-\\x20]*+");

    private static final TlsFloatingPointMatcher TLS_MATCHER = new TlsFloatingPointMatcher();

    private NumberMatcher()
    {
    }

    /**
     * @return true when Double.valueOf would parse the text; false for null
     */
    public static boolean isFloatingPoint(CharSequence text)
    {
        if (text == null)
        {
            return false;
        }
        // Reset before use, so whatever text this matcher held earlier has no effect on the
        // result.
        Matcher matcher = TLS_MATCHER.get();
        matcher.reset(text);
        boolean matches = matcher.matches();
        // Do not keep the caller's text reachable from the thread.
        matcher.reset("");
        return matches;
    }
}
