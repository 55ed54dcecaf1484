/*
 * Static string helpers with no mutable state; only constants are shared. They split delimited
 * text into trimmed lists, sets and int arrays, and join arrays, collections and enumerations back
 * into delimited strings. The nth-occurrence searches find delimiter positions, and the first-N
 * and last-N segment extractors build on them. Other helpers expand ${name} placeholders from a
 * Properties object, read the guid value out of a correlation header and add thousands separators
 * to numbers. Many methods simply delegate to StringOperationsHelper or build a
 * StringTokenizerImpl.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Somewhat GC-less implementation of some Strings operations.
 *
 */
@SuppressWarnings({"RawUseOfParameterizedType"})
public class StringOperations
{
    // Default returned by the one-argument safeParseInteger and safeParseLong when input can't be
    // parsed, so a real "-1" and bad input give the same result.
    public static final int INVALID_OR_NULL_INPUT = -1;
    public static final String CLASS_NAME_SEPARATOR = ".";
    public static final String PACKAGE_END = "*";
    public static final String EMPTY_STRING = "";
    public static final String TAB = "\t";
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    // Class names must start with this prefix before resolveJRubyScriptMethodName tries to split
    // them.
    final static String rubyJITCodePrefix = "ruby.jit.";

    public static boolean eqIgnoresCase(String str1, String str2) {
        return StringOperationsHelper.eqIgnoreCase(str1, str2);
    }

    // Two nulls count as equal; a null first argument never reaches equals.
    public static boolean eqOrNull(final String str1, final String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    // A null str gives false, but a null prefix with a non-null str reaches String.startsWith,
    // which throws NullPointerException.
    public static boolean startsWith(String str, final String prefix) {
        if (str == null) {
            return false;
        }
        return str.startsWith(prefix);
    }

    // Wraps the given string and separator in a new StringTokenizerImpl; each call returns a fresh
    // tokenizer with its own position.
    public static IStringTokenizer createStringTokenizer(String metricString, String separator) {
        return
                new StringTokenizerImpl(metricString, separator);
    }

    /**
     * This parses the correlation header to get guid=XXXX portion of it. This returns than the actual GUID value
     *
     * @param corHeader - it is in the format <code>*guid=<em>XXXX</em>*BTStartTime=nnnnnn*BTName=<em>AAAA</em>*</code>
     */
    public static String getGUIDFromCorrelationHeader(String corHeader) {
        // "guid=" is matched only below length - 6, so it is recognised only if at least two characters
        // follow it; a header ending in "guid=X" yields null.
        char[] chars = corHeader.toCharArray();
        // Both indexes stay -1 until found; guidEndIndex is only looked for after the start is
        // known, so a '*' before "guid=" never ends the value.
        int guidStartIndex = -1;
        int guidEndIndex = -1;
        for (int i = 0; i < chars.length; i++) {
            // The match must begin the header or follow a '*', so a key such as "xguid=" is not
            // taken for the guid.
            if (i < chars.length - 6 && chars[i] == 'g' && chars[i + 1] == 'u' &&
                    chars[i + 2] == 'i' && chars[i + 3] == 'd' &&
                    chars[i + 4] == '=' && (i == 0||chars[i-1] =='*')) {
                // Start points just past "guid="; on this same iteration chars[i] is 'g', so the
                // '*' check below cannot end the value at once.
                guidStartIndex = i + 5;
            }
            // The first '*' after the start ends the value, e.g. "*guid=ab12*BTName=x*" gives
            // start 6, end 10 and "ab12".
            if (guidStartIndex >= 0 && chars[i] == '*') {
                guidEndIndex = i;
                break;
            }
        }
        // With no closing '*', the value runs to the end of the header.
        if (guidStartIndex >= 0 && guidEndIndex < 0) {
            guidEndIndex = chars.length;
        }
        if (guidStartIndex < 0) {
            return null;
        }
        String s = corHeader.substring(guidStartIndex, guidEndIndex);
        // An empty value, as in "*guid=*", gives null rather than "".
        if (s.length() == 0) {
            return null;
        }
        return s;
    }

    // "a.b.C" gives "a.b"; a name with no dot is returned unchanged, not as an empty package.
    public static String getPackageName(String className) {
        int inx = className.lastIndexOf('.');
        if (inx != -1) {
            return className.substring(0, inx);
        }
        return className;
    }

    /**
     * Returns the index of the nth (1-based) occurrence of a character, or -1 if there is none.
     */
    public static int nthIndexOf(String s, char c, int startPos, int n) {
        // Converts to a char array and delegates, so the search works on a copy of the string's
        // characters.
        return nthIndexOf(s.toCharArray(), c, startPos, n);
    }

    /**
     * Returns the index of the nth (1-based) occurrence of a character, or -1 if there is none.
     */
    public static int nthIndexOf(char[] s, char c, int startPos, int n) {
        // Counting begins at startPos, which must not be negative; an n of zero or less never
        // matches, so the result is -1.
        int cnt = 0;
        for (int i = startPos; i < s.length; i++) {
            if (s[i] == c && ++cnt == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the last-nth (1-based) occurrence of a character, or -1 if there is none.
     */
    public static int nthLastIndexOf(String s, char c, int lastPos, int n) {
        return nthLastIndexOf(s.toCharArray(), c, lastPos, n);
    }

    /**
     * Returns the index of the last-nth (1-based) occurrence of a character, or -1 if there is none.
     */
    public static int nthLastIndexOf(char[] s, char c, int lastPos, int n) {

        // Walks backwards from lastPos, which must be a valid index of s; e.g. in "/a/b" from 3
        // with n=2 the matches are 2 then 0, giving 0.
        int cnt = 0;
        for (int i = lastPos; i >= 0; i--) {
            if (s[i] == c && ++cnt == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts numeric input to a String with formatting. For example, 1000000000 would be transformed into "1,000,000,000".
     */
    public static String formatInput(long input) {
        // Every negative value also takes this branch, so negatives are returned without
        // separators.
        if (input < 1000) {
            return Long.toString(input);
        }
        // Reversing lets separators be inserted every three digits counted from the lowest digit,
        // e.g. 1234567 becomes "7654321".
        StringBuilder sbIn = StringOperationsHelper.reverse(new StringBuilder(Long.toString(input)));
        StringBuilder sbOut = new StringBuilder(sbIn.length() + 3);
        char[] chars = sbIn.toString().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            // A comma goes before reversed positions 3, 6, ..., so "7654321" becomes "765,432,1",
            // which is reversed back to "1,234,567".
            boolean addSeparator = (i != 0) && ((i % 3) == 0);

            if (addSeparator) {
                sbOut.append(',');
            }
            sbOut.append(aChar);
        }

        return StringOperationsHelper.reverse(sbOut).toString();
    }

    // Four spaces per level; zero or a negative level gives the empty string.
    public static String indent(int level) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < level; i++) {
            result.append("    ");
        }
        return result.toString();
    }

    /**
     * Checks if a String is empty ("") or null.
     * @param str Any string. Can be null.
     * @return True, if the String is null or empty. Otherwise, false.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Checks to see if a string is just whitespace or is null.
     * @param str Any string. Can be null.
     * @return True, if the string is null, empty, or whitespace-only. Otherwise, false.
     */
    public static boolean isEmptyAfterTrim(String str) {
        // String.trim removes characters up to and including the space character from both ends,
        // so control characters also count as blank here.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        return isEmpty(str) ? defaultStr : str;
    }

    public static boolean safeParseBoolean(String str, boolean defaultBool) {
        return StringOperationsHelper.safeParseBoolean(str, defaultBool);
    }

    // Delegates with INVALID_OR_NULL_INPUT as the fallback value.
    public static int safeParseInteger(String str) {
        return safeParseInteger(str, INVALID_OR_NULL_INPUT);
    }

    public static int safeParseInteger(String str, int defaultInt) {
        return StringOperationsHelper.safeParseInteger(str, defaultInt);
    }

    public static long safeParseLong(String str){
        return safeParseLong(str, INVALID_OR_NULL_INPUT);
    }

    public static long safeParseLong(String str, long defaultLong) {
        return StringOperationsHelper.safeParseLong(str, defaultLong);
    }

    // An empty or null str gives false even when searchFor is empty, where String.contains would
    // return true.
    public static boolean safeContains(String str, CharSequence searchFor) {
        return !isEmpty(str) && str.contains(searchFor);
    }

    public static String ordinalize(int number) {
        int[] _11through13 = new int[] {11, 12, 13};
        for(int n : _11through13) {
            // Uses the last two digits as text, so 11, 12 and 13, and also 111 or 212, end in "th"
            // before the last-digit switch is reached.
            int m100 = number % 100;
            if (Integer.toString(m100).endsWith(Integer.toString(n)))
                return number+"th";
        }
        int m = number % 10;
        // Only reached when the last two digits are not 11 to 13, e.g. 21 gives "21st", 102 gives
        // "102nd" and 10 gives "10th".
        switch(m) {
            case 1:  return number+"st";
            case 2:  return number+"nd";
            case 3:  return number+"rd";
            default: return number+"th";
        }
    }

    public static String[] parseCommaSeparatedStringToArray(String str) {
        return parseSeparatedStringToArray(str, ",");
    }

    public static List<String> parseCommaSeparatedString(String str) {
        return parseSeparatedString(str, ",");
    }

    public static String[] parseSeparatedStringToArray(String str, String separator) {
        List<String> list = parseSeparatedString(str, separator);
        // The array is sized from the parsed list, so it holds exactly the trimmed tokens in
        // order.
        return (String[])  CollectionHelper.collectionToArray(list, new String[list.size()]);
    }

    public static List<String> parseSeparatedString(String str, String separator) {
        // Null or empty input returns the list from CollectionHelper.emptySerializableList rather
        // than a new ArrayList.
        if (isEmpty(str)) {
            return CollectionHelper.emptySerializableList();
        }
        List<String> result = new ArrayList<String>();
        IStringTokenizer tokenizer =
            new StringTokenizerImpl(str, separator);
        while (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken().trim();
            result.add(name);
        }
        return result;
    }

    public static Set<String> parseCommaSeparatedStringAsSet(String str) {
        // Passes CaseConvert.none, so tokens keep their case and are only trimmed.
        return parseCommaSeparatedStringAsSet(str, CaseConvert.none);
    }

    // Chooses how each token is cased before it goes into the set; none leaves it as written.
    public enum CaseConvert { none, upper, lower }

    /**
     * Separates a comma-separated string into constituent parts.
     */
    private static Set<String> parseCommaSeparatedStringAsSet(String str, CaseConvert caseConvert) {
        if (isEmpty(str)) {
            return CollectionHelper.emptySerializableSet();
        }
        // A HashSet drops duplicate tokens after trimming and case conversion, and keeps no order;
        // e.g. "a, b,a" gives the set {a, b}.
        Set<String> result = new HashSet<String>();
        IStringTokenizer tokenizer =
                new StringTokenizerImpl(str, ",");

        while (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken().trim();
            switch (caseConvert) {
                // toUpperCase and toLowerCase without a Locale use the JVM's default locale.
                case upper:     name = name.toUpperCase(); break;
                case lower:     name = name.toLowerCase(); break;
            }
            result.add(name);
        }
        return result;
    }

    /**
     * Separates a comma-separated string into constituent integer values.
     */
    public static int[] parseCommaSeparatedStringAsIntArray(String str) {
        return parseCommaSeparatedStringAsIntArray(str,",");
    }

    /**
     * Separates a delimiter-separated string into constituent integer values.
     */
    public static int[] parseCommaSeparatedStringAsIntArray(String str, String delimiter) {
        if (isEmpty(str)) {
            return new int[0];
        }
        IStringTokenizer tokenizer = new StringTokenizerImpl(str, delimiter);

        // The array is sized from countTokens before any token is read, and one slot is filled per
        // nextToken call.
        int[] result = new int[tokenizer.countTokens()];
        int count = 0;
        while (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken().trim();
            // Integer.parseInt throws NumberFormatException for a token that isn't a plain integer
            // after trimming, so one bad entry makes the whole call fail.
            result[count++] = Integer.parseInt(name);
        }
        return result;
    }

    public static List<Integer> parseStringAsIntegerList(String str, String delimiter) {
        if (isEmpty(str)) {
            return new ArrayList<Integer>(0);
        }
        IStringTokenizer tokenizer = new StringTokenizerImpl(str, delimiter);

        List<Integer> result = new ArrayList<Integer>(tokenizer.countTokens());
        int count = 0;
        while (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken().trim();
            // Like the array form, a non-numeric token throws NumberFormatException; null or empty
            // input gives a new empty list instead.
            result.add(Integer.parseInt(name));
        }
        return result;
    }

    public static String convertToCommaSeparateString(long[] c) {
        if (c == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.length; i++) {
            sb.append(c[i]);
            // The separator goes only between elements, so {1, 2, 3} gives "1,2,3" and an empty
            // array gives "".
            if (i != c.length - 1) {
                sb.append(",");
            }

        }
        return sb.toString();
    }

    public static String convertToCommaSeparateString(int[] c) {
        if (c == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.length; i++) {
            sb.append(c[i]);
            if (i != c.length - 1) {
                sb.append(",");
            }

        }
        return sb.toString();
    }

    public static String convertToCommaSeparateString(String [] strings) {
        return convertToDelimiterSeparateString(strings, ",");
    }

    /** Comma-joined form used in cache keys; a null array gives the empty string. */
    public static String toCommaSepString(String[] strings) {
        // Unlike convertToCommaSeparateString(String[]), null never comes back here.
        return strings == null ? EMPTY_STRING : convertToDelimiterSeparateString(strings, ",");
    }

    public static String convertToDelimiterSeparateString(String [] strings, String delim) {
        if (strings == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < strings.length; i++) {
            builder.append(strings[i]);

            if (i != strings.length - 1) {
                builder.append(delim);
            }
        }
        return builder.toString();
    }

    public static String convertToCommaSeparateString(Collection<String> c) {
        return convertToDelimiterSeparatedString(c, ",");
    }

    public static String convertToDelimiterSeparatedString(Collection<String> c, String delimiter) {
        // Null gives null; an empty collection gives "".
        if (c == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : c) {
            if (!first) {
                sb.append(delimiter);
            }
            // Each element is trimmed before joining, so " a", "b " gives "a,b"; a null element
            // throws NullPointerException.
            sb.append(s.trim());
            first = false;
        }
        return sb.toString();
    }

    public static String convertToCommaSeparateString(Enumeration<String> enumeration) {
        if (enumeration == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        while (enumeration.hasMoreElements()) {
            sb.append(enumeration.nextElement());
            // A comma follows every element, including the last, e.g. "a" and "b" give "a,b,", and
            // no elements give "".
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Converts a delimited string into elements of a list.
     */
    public static ArrayList<String> convertToList(String delimitedString, String delimiter) {
        // No empty-input check here, unlike parseSeparatedString; tokens are trimmed and returned
        // in a new mutable ArrayList.
        IStringTokenizer st = new StringTokenizerImpl(delimitedString, delimiter);
        ArrayList<String> tokens = new ArrayList<String>(st.countTokens());
        while (st.hasMoreTokens()) {
            tokens.add(st.nextToken().trim());
        }
        return tokens;
    }

    /**
     * Strips the * at the end of a package name.
     */
    public static String stripPackageWildCard(String str) {
        // Only the star is removed, so "com.x.*" becomes "com.x." with the trailing dot kept.
        if (str.endsWith(PACKAGE_END)) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Gets the first three parts of a packages name and appends ".*" to it.
     */
    public static String getShortenedPackageName(String className) {
        // The token count decides how many leading parts are kept: one part is returned as given,
        // and two or three parts keep all but the last.
        IStringTokenizer st = new StringTokenizerImpl(className, CLASS_NAME_SEPARATOR);
        int tokens = st.countTokens();

        if (tokens == 1) {
            return className;
        }
        final StringBuilder sb = new StringBuilder();
        if (tokens == 2) {
            sb.append(st.nextToken()).append(CLASS_NAME_SEPARATOR).append(PACKAGE_END);
            return sb.toString();
        }

        if (tokens == 3) {
            sb.append(st.nextToken()).append(".").append(st.nextToken()).append(".").append(PACKAGE_END);
            return sb.toString();
        }

        // Four or more parts keep only the first three, e.g. "a.b.c.d.E" gives "a.b.c.*".
        sb.append(st.nextToken()).append(".").append(st.nextToken()).append(".").append(st.nextToken()).append(".").append(PACKAGE_END);
        return sb.toString();
    }

    public static String builderSubstr(StringBuilder sb, int length) {
        return StringOperationsHelper.builderSubstr(sb, length);
    }

    public static int builderIndexOf(StringBuilder sb, String str) {
        return StringOperationsHelper.builderIndexOf(sb, str);
    }

    public static int capacity(StringBuilder sb) {
        return StringOperationsHelper.capacity(sb);
    }

    public static void setLength(StringBuilder sb, int len) {
        StringOperationsHelper.setLength(sb, len);
    }

    public static void trimToSize(StringBuilder sb) {
        StringOperationsHelper.trimToSize(sb);
    }

    public static String trimString(StringBuilder sb, int len) {
		String summary;
		// Cuts to len characters through builderSubstr only when the content is longer; otherwise
		// the whole content is copied out.
		if (sb.length() > len)
		{
			summary =
			StringOperationsHelper.builderSubstr(sb, len);
		}
		else
		{
			summary = sb.toString();
		}
        return summary;
	}

    // Null gives null and an empty array gives the empty string, both without calling the helper.
    public static String toStrArray(String[] arr) {
        if (arr == null) {
            return null;
        }

        if (arr.length == 0) {
            return EMPTY_STRING;
        }

        // A single element is returned as is, without going through stringArrayToString.
        if (arr.length == 1) {
            return arr[0];
        }

        return StringOperationsHelper.stringArrayToString(arr);
    }

    public static String toStrArray(List<String> arr) {
        // The list is copied into an array sized to it, so the same null, empty and single-element
        // rules apply.
        return toStrArray((String[]) CollectionHelper.collectionToArray(arr, new String[arr.size()]));
    }

    public static String toStrArray(Collection<String> arr) {
        return toStrArray((String[]) CollectionHelper.collectionToArray(arr, new String[arr.size()]));
    }

    public static String resolveSystemPropertiesIfAny(String input) {
        return resolvePropertiesIfAny(input, SystemUtils.getSystemProperties());
    }

    // Null or empty input is returned unchanged; otherwise each ${name} is replaced by that
    // property's value.
    public static String resolvePropertiesIfAny(String input, Properties properties) {
        if (isEmpty(input)) { return input; }
        StringBuilder output = new StringBuilder();
        char[] c = input.toCharArray();
        // startBrace holds the index just past "${" and endBrace the index of the closing '}';
        // both at zero means no placeholder is open.
        int startBrace = 0;
        int endBrace = 0;
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '$') {
                if (i + 1 < c.length) {
                    // A '$' not followed by '{' leaves startBrace at zero, so it is copied like
                    // any other character.
                    if (c[i + 1] == '{') {
                        startBrace = i + 2;
                    }
                }
            }  else if (startBrace > 0) {
                if (c[i] == '}') {
                    endBrace = i;
                }
            }
            // Trace "a${x}b" with x=1: 'a' is copied, "${x" is held back, '}' at index 4 closes
            // name "x" (3 to 4), "1" is added, then 'b' is copied, giving "a1b".
            if (startBrace > 0 && endBrace > 0) {
                String propName = input.substring(startBrace, endBrace);
                // A property that isn't set is written as "NULL", while an empty name such as
                // "${}" makes the placeholder vanish with nothing written.
                if (!isEmpty(propName)) {
                    output.append(properties.getProperty(propName,"NULL"));
                }
                startBrace = 0;
                endBrace = 0;
            } else if (startBrace == 0 && endBrace == 0) {
                output.append(c[i]);
            }
        }

        return output.toString();
    }

    public static void resetLength(StringBuilder sb) {
        StringOperationsHelper.resetLengthHelper(sb);

    }


    public static String getFirstNSegmentName(String uri, int noOfSegments) {
        return getFirstNSegmentName(uri, noOfSegments, '/');
    }

    // inputString must be non-empty, because c[0] is read before any length check.
    public static String getFirstNSegmentName(String inputString, int noOfSegments, char segmentDelimiter) {
        char[] c = inputString.toCharArray();
        int startpos = 0;
        int endPos =  c.length;

        // A leading delimiter is skipped for counting but still kept in the result, as the
        // substring starts at index 0.
        if (c[0] == segmentDelimiter) {
            startpos++;
        }

        // Trace "/a/b/c" with 2 segments: counting starts at 1, delimiters at 2 and 4 match, so
        // the result is "/a/b"; too few delimiters return the whole string.
        int index = nthIndexOf(c, segmentDelimiter,  startpos, noOfSegments);
        if (index != -1) {
            endPos = index;
        }

        return inputString.substring(0, endPos);
    }

    /**
     * Returns the last n segments of the name.
     */
    public static String getLastNSegmentName(String uri, int noOfSegments) {
        return getLastNSegmentName(uri, noOfSegments, '/');
    }

    public static String getLastNSegmentName(String uri, int noOfSegments, char segmentDelimiter) {
        char[] c = uri.toCharArray();
        int length = c.length;
        int endpos = length - 1;
        int startPos = 0;
        // A trailing delimiter is excluded, so "/a/b/c/" is treated as ending at 'c'; the input
        // must be non-empty.
        if (c[length - 1] == segmentDelimiter) {
            endpos--;
        }

        // Trace "/a/b/c/" with 2 segments: searching back from index 5 finds delimiters at 4 then
        // 2, so the result is "/b/c".
        int index = nthLastIndexOf(c, segmentDelimiter, endpos, noOfSegments);
        if (index != -1) {
            startPos = index;
        }

        // The start index points at the found delimiter, so the result keeps its leading
        // delimiter; with too few delimiters it starts at 0.
        return uri.substring(startPos, endpos + 1);
    }

    // A name without the prefix gives null at once, with no warning logged.
    public static String resolveJRubyScriptMethodName(String traceElementClassName, ILogger logger) {
		if (!traceElementClassName.startsWith(rubyJITCodePrefix)) {
			return null;
		}

        try {
            String[] s1 = StringRegexOperations.jRubyRegexSplit(traceElementClassName);
            // The split must give exactly two parts; any other count gives null.
            if (s1.length != 2) {
				return null;
			}

            // The second part is cut before its last '_'; if it has no '_', substring throws and
            // the handler below logs it and returns null.
            return s1[1].substring(0, s1[1].lastIndexOf('_'));
        } catch (Exception e) {
            logger.warn("Error in parsing ruby input [" + traceElementClassName + "], " + e);
        }

        return null;
    }

    public static boolean parseBooleanStr(String str) {
        return StringOperationsHelper.parseBoolean(str);
    }

    public static boolean getBooleanStr(String str) {
        return StringOperationsHelper.getBoolean(str);
    }

    public static String classArrayToString(Class[] paramClassList) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // A null array gives "[]"; otherwise the class names come from
        // ReflectionUtilityCommon.getName, separated by ", ".
        for (int i = 0; paramClassList != null && i < paramClassList.length; i++) {
            builder.append(ReflectionUtilityCommon.getName(paramClassList[i]));
            if (i != paramClassList.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    public static String objectArrayToString(Object[] paramObjectList) {
        StringBuilder builder = new StringBuilder();

        builder.append("[");
        // paramObjectList itself must not be null, as its length is read with no check.
        for (int i = 0; i < paramObjectList.length; i++) {

            builder.append("{ ");
            builder.append("type <");
            // A null element is shown with type "NULL", and String.valueOf writes its value as
            // "null".
            builder.append(paramObjectList[i] != null ? ReflectionUtilityCommon.getName(paramObjectList[i].getClass()) : "NULL");
            builder.append(">, value <");
            builder.append(String.valueOf(paramObjectList[i]));
            builder.append("> }");
            if (i != paramObjectList.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * Fixes the name that can be used to construct a metric name. Some characters can't be used in a
     * metric path component name. We replace those characters with replaceChar.
     */
    public static String fixNameForMetric(String name, char replaceChar) {
        if (isEmpty(name)) {
            return name;
        }
        // Both ':' and '|' become replaceChar, e.g. "a:b|c" with '_' gives "a_b_c"; null or empty
        // names come back unchanged.
        return name.replace(':', replaceChar).replace('|', replaceChar);
    }

    public static String cropString(String str, int length) {
        // Strings no longer than length are returned as given; longer ones keep their first length
        // characters.
        if (str.length() > length) {
            return str.substring(0, length);
        }
        return str;
    }

    /**
     * @param rules
     * @return comma separated array of string values with each value in a separate [] pair
     */
    public static String convertToCommaSeparateString(Object[] rules) {
        // Each element is bracketed and followed by a comma, e.g. {a, b} gives "[a],[b],"; an
        // empty array gives "".
        StringBuilder builder = new StringBuilder();
        if (rules != null) {
            for (Object rule : rules) {
                builder.append("[")
                        .append(String.valueOf(rule))
                        .append("],");
            }

        } else {
            // A null array gives the literal "[NULL]", not null.
            builder.append("[NULL]");
        }
        return builder.toString();
    }

    public static String toUppercaseEnglishLocale(final String s) {
        return StringOperationsHelper.toUppercaseEnglishLocale(s);
    }

    /**
     * Joins the list of items using the valueSeparator.
     * So you will get Item1[ValueSeparator]Item2[ValueSeparator]...Item[n]
     *
     * @param items          the items to join
     * @param valueSeparator Separator to separate the different items of a list
     * @return One string where the different items where joined with the valueSeparator parameter.
     */
    public static String join(List items, String valueSeparator) {
        // Each item's toString is used, so a null item throws NullPointerException; the separator
        // goes only between items.
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < items.size(); i++) {
            buf.append(items.get(i).toString());
            if (i < items.size() - 1) {
                buf.append(valueSeparator);
            }
        }

        return buf.toString();
    }

    public static double[] toDoubleArray(float[] float_array) {
        double[] double_array = new double[float_array.length];
        for (int i = 0; i < double_array.length; i++) {
            // Every float value widens to double exactly, so values are kept without rounding.
            double_array[i] = float_array[i];
        }
        return double_array;
    }

    public static String numberToInvariantString(Object o) {
        return StringOperationsHelper.numberToInvariantString(o);
    }

    public static int compareToIgnoreCase(String s1, String s2) {
        return StringOperationsHelper.compareToIgnoreCase(s1, s2);
    }

    public static boolean isNullOrWhiteSpace(String s) {
        return StringOperationsHelper.isNullOrWhiteSpace(s);
    }
    
    public static String[] splitWrapper(String str, String regex, int numberOfSplits) {
        // Delegates straight to StringOperationsHelper.split with the pattern and split count as
        // given.
        return StringOperationsHelper.split(str, regex, numberOfSplits);
    }
}
