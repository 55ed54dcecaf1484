package com.fenvetra.ee.service.analytics.common;

/**
 *
 * Holds possessive number pattern fragments kept apart from NumberMatcher.
 *
 */
class NumberMatcherHelper
{
    /**
     * One or more digits.
     */
    public static final String POSSESSIVE_ONE_OR_MORE_DIGITS = "\\d++";

    /**
     * Zero or more digits or empty case.
     */
    public static final String POSSESSIVE_ZERO_OR_MORE_DIGITS = "\\d*+";

    /**
     * One or more hex digits.
     */
    public static final String POSSESSIVE_ONE_OR_MORE_HEX = "\\p{XDigit}++";

    /**
     * Zero or more hex digits or empty case.
     */
    public static final String POSSESSIVE_ZERO_OR_MORE_HEX = "\\p{XDigit}*+";
}
