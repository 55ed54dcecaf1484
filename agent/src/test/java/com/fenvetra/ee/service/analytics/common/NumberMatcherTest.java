/*
 * Checks that NumberMatcher.isFloatingPoint accepts exactly the forms Double.valueOf parses and
 * rejects the rest, null included. It also checks that TypeConversionUtil.castField returns null
 * on an unconvertible value and disables that field's conversion.
 */
package com.fenvetra.ee.service.analytics.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NumberMatcherTest {

    @Test
    void acceptsWhatDoubleValueOfParses() {
        for (String number : new String[]{"1", "-2.5", "+.5e-3", "7.", "1e10", " 3d ", "0x1.8p1", "0X1P-2f", "NaN", "-Infinity"}) {
            assertTrue(NumberMatcher.isFloatingPoint(number), number);
            // Each string the matcher accepts must also parse here, or NumberFormatException fails
            // the test. This covers padding whitespace, type suffixes and hex with a binary
            // exponent.
            Double.valueOf(number); // would throw if the pattern were wrong
        }
        // "0x1.8" lacks the p exponent a hex float needs, and "inf" is not the spelled-out
        // Infinity.
        for (String text : new String[]{"", ".", "1e", "e5", "0x1.8", "12abc", "1.2.3", "--1", "inf"}) {
            assertFalse(NumberMatcher.isFloatingPoint(text), text);
        }
        assertFalse(NumberMatcher.isFloatingPoint(null));
    }

    @Test
    void failedNumberConversionDisablesTheFieldUntilNextConfig() {
        TypeConversionDetail detail = new TypeConversionDetail(ConversionType.TYPE_NUM);
        assertEquals(12.5, TypeConversionUtil.castField("price", "12.5", detail));
        // One failed value returns null and disables the detail, so later values of this field are
        // not converted.
        assertNull(TypeConversionUtil.castField("price", "twelve", detail));
        assertFalse(detail.isEnabled());

        TypeConversionDetail flag = new TypeConversionDetail(ConversionType.TYPE_BOOLEAN);
        // "TRUE" is accepted regardless of case, but "yes" is not a boolean and disables the flag.
        assertEquals(Boolean.TRUE, TypeConversionUtil.castField("vip", "TRUE", flag));
        assertNull(TypeConversionUtil.castField("vip", "yes", flag));
        assertFalse(flag.isEnabled());
    }
}
