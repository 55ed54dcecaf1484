/*
 * Tests the package's own Pattern and Matcher, which accept group names with hyphens and digits
 * and return named groups as a map. The cases cover garbage-collection log patterns, how escapes
 * and character classes affect group numbering, and errors on bad names.
 */
package com.fenvetra.ee.agent.appagent.parser.regexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.stream.source.log.gc.GCConfigConstants;

import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

class PatternTest
{
    @Test
    void parsesParNewGcLineIntoNamedGroups()
    {
        Matcher m = Pattern.compile(GCConfigConstants.REGEX_SUNJDK6_CMSGCPARNEW_YOUNG)
            .matcher("12.5: [GC 12.500: [ParNew: 1000K->200K(2000K), 0.0100 secs] 5000K->4200K(10000K), 0.0110 secs]");
        assertTrue(m.find());
        // Only named groups appear in the map, five for this pattern.
        Map<String, String> groups = m.namedGroups();
        assertEquals("1000K", groups.get("es-start"));
        assertEquals("200K", groups.get("es-end"));
        // follows a named group that holds an unnamed one, so the group numbering must skip it
        assertEquals("5000K", groups.get("total-start"));
        assertEquals("4200K", groups.get("total-end"));
        // the name is used twice; the first group that matched gives the value
        assertEquals("secs", groups.get("time-unit"));
        assertEquals(5, groups.size());
    }

    @Test
    void fullGcPatternDoesNotMatchYoungGcLine()
    {
        Matcher m = Pattern.compile(GCConfigConstants.REGEX_SUNJDK6_SERIALGC_OLD)
            .matcher("[GC 1.000: [DefNew: 10K->2K(20K), 0.0010 secs] 50K->42K(100K), 0.0011 secs]");
        // The line is a young collection, so the pattern for full collections finds nothing.
        assertFalse(m.find());
    }

    @Test
    void escapedParenthesesAndClassesDoNotCountAsGroups()
    {
        // Trace: the escaped parenthesis opens no group, (x) is group 1, [(]? is a character
        // class, (?:y) captures nothing, and name-1 is group 2.
        Matcher m = Pattern.compile("\\((x)[(]?(?:y)(?<name-1>\\d+)\\)").matcher("(xy42)");
        assertTrue(m.find());
        assertEquals("42", m.group("name-1"));
        assertEquals(2, m.groupCount());
        // Offset 3 follows the three characters (, x and y.
        assertEquals(3, m.start("name-1"));
    }

    @Test
    void badNamesAreErrors()
    {
        // A name with no closing > is a syntax error.
        assertThrows(PatternSyntaxException.class, () -> Pattern.compile("(?<open"));
        Matcher m = Pattern.compile("(?<a>a)").matcher("a");
        assertTrue(m.matches());
        // Asking for a name the pattern lacks throws rather than returning null.
        assertThrows(IndexOutOfBoundsException.class, () -> m.group("b"));
    }
}
