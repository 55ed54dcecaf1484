/*
 * Pins down how StringMatchBoot matches. The plain types compare with the pattern, REGEX searches
 * anywhere in the input, and INLIST trims its entries but not the input. It also covers the
 * case-insensitive and inverse flags, what a missing pattern does, the numeric types named by
 * string with their inclusive bounds, and ALWAYS_MATCH and deepCopy.
 */
package com.fenvetra.ee.util.dtobootimpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringMatchBootTest
{
    @Test
    void plainTypesCompareWithThePattern()
    {
        assertTrue(new StringMatchBoot(StringMatchBootType.EQUALS, "com.x.Foo").matchString("com.x.Foo"));
        assertFalse(new StringMatchBoot(StringMatchBootType.EQUALS, "com.x.Foo").matchString("com.x.Foo2"));
        assertTrue(new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.x.").matchString("com.x.Foo"));
        // STARTSWITH anchors at the start, so the same text further in does not match.
        assertFalse(new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.x.").matchString("org.com.x.Foo"));
        assertTrue(new StringMatchBoot(StringMatchBootType.ENDSWITH, "Servlet").matchString("MyServlet"));
        assertTrue(new StringMatchBoot(StringMatchBootType.CONTAINS, "rest").matchString("/api/rest/items"));
    }

    @Test
    void regexIsFoundAnywhereAndInListEntriesAreTrimmed()
    {
        // The regex is searched for, so a match in the middle of the input is enough.
        assertTrue(new StringMatchBoot(StringMatchBootType.REGEX, "ite[m]s").matchString("/api/items?id=1"));
        // With an explicit ^ anchor, text that only appears later fails.
        assertFalse(new StringMatchBoot(StringMatchBootType.REGEX, "^items").matchString("/api/items"));
        // Entries are split on commas and trimmed, so " POST " becomes "POST".
        StringMatchBoot inList = new StringMatchBoot(StringMatchBootType.INLIST, "GET, POST ,PUT");
        assertTrue(inList.matchString("POST"));
        assertFalse(inList.matchString("DELETE"));
        // The input itself is not trimmed, so " POST" fails.
        assertFalse(inList.matchString(" POST"));
    }

    @Test
    void caseInsensitiveAndInverse()
    {
        StringMatchBoot m = new StringMatchBoot(StringMatchBootType.STARTSWITH, "COM.X");
        // The pattern is upper case and the input lower case.
        m.setCaseInsensitive(true);
        assertTrue(m.matchString("com.x.Foo"));
        // The third argument inverts the result.
        StringMatchBoot inverse = new StringMatchBoot(StringMatchBootType.EQUALS, "a", true);
        assertFalse(inverse.matchString("a"));
        assertTrue(inverse.matchString("b"));
    }

    @Test
    void missingPatternNeverMatchesButNotEmptyNeedsNone()
    {
        // With no pattern the match fails even though inverse is set, so inverse does not flip
        // this case.
        StringMatchBoot noPattern = new StringMatchBoot(StringMatchBootType.EQUALS, null, true);
        assertFalse(noPattern.matchString("anything"));
        // NOT_EMPTY needs no pattern; an empty input and null both fail.
        StringMatchBoot notEmpty = new StringMatchBoot(StringMatchBootType.NOT_EMPTY, null);
        assertTrue(notEmpty.matchString("x"));
        assertFalse(notEmpty.matchString(""));
        assertFalse(notEmpty.matchString(null));
    }

    @Test
    void extendedNumericTypesIncludeTheirBounds()
    {
        // "400-499" includes both ends, and a non-numeric input fails instead of throwing.
        StringMatchBoot range = new StringMatchBoot("RANGE", "400-499");
        assertTrue(range.matchString("400"));
        assertTrue(range.matchString("499"));
        assertFalse(range.matchString("500"));
        assertFalse(range.matchString("abc"));
        // GE includes the bound and LT excludes it.
        assertTrue(new StringMatchBoot("GE", "500").matchString("500"));
        assertFalse(new StringMatchBoot("LT", "500").matchString("500"));
        // Unlike REGEX, REGEX_VALUE must match the whole value, so a trailing "a" fails.
        assertTrue(new StringMatchBoot("REGEX_VALUE", "[0-9]+").matchString("123"));
        assertFalse(new StringMatchBoot("REGEX_VALUE", "[0-9]+").matchString("123a"));
    }

    @Test
    void extendedNumericTypeWithoutPatternNeverMatches()
    {
        assertFalse(new StringMatchBoot("GT", null).matchString("5"));
    }

    @Test
    void alwaysMatchAndDeepCopy()
    {
        // ALWAYS_MATCH accepts even null.
        assertTrue(StringMatchBoot.ALWAYS_MATCH.matchString(null));
        StringMatchBoot original = new StringMatchBoot(StringMatchBootType.INLIST, "a,b");
        // The copy is equal to the original and matches the same way.
        StringMatchBoot copy = original.deepCopy();
        assertTrue(copy.equals(original));
        assertTrue(copy.matchString("b"));
    }
}
