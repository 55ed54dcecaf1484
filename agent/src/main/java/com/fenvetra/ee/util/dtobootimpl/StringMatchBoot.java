/*
 * Decides whether a string satisfies one rule, set either as a plain type with matchPattern or as
 * a type name with extendedMatchPattern. Every setter that touches the type, pattern or case flag
 * calls derive. derive rebuilds the compiled regex and the INLIST entries and drops the cached
 * range numbers. matchString takes the extended branch when extendedMatchType is one of the six
 * extended names. Otherwise it switches on matchType, and only then applies inverse. A plain type
 * name given as extendedMatchType is copied into matchType, and its pattern into matchPattern, so
 * both ways of setting a rule reach the same plain branch.
 */
package com.fenvetra.ee.util.dtobootimpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The agent-side form of a string match rule, with no dependency on the controller DTOs so it can
 * live on the bootstrap path. matchString answers whether a value matches:
 * <ul>
 * <li>EQUALS / STARTSWITH / ENDSWITH / CONTAINS compare with the pattern (ignoring case when
 * caseInsensitive);</li>
 * <li>REGEX finds the pattern anywhere in the value;</li>
 * <li>INLIST accepts a value equal to one of the comma separated, trimmed list entries;</li>
 * <li>NOT_EMPTY accepts any value of length &gt; 0 (it needs no pattern);</li>
 * <li>the extended types RANGE ("lo-hi", both inclusive), LT, LE, GT, GE compare an int value with
 * the pattern's numbers, REGEX_VALUE needs the regex to match the whole value.</li>
 * </ul>
 * A null value does not match; a missing pattern (for any type but NOT_EMPTY) never matches,
 * even inverted. Otherwise inverse turns the answer round. ALWAYS_MATCH matches everything.
 */
public class StringMatchBoot
{
    public static final String INLIST_DELIMITER = ",";

    public static final String RANGE = "RANGE";
    public static final String LT = "LT";
    public static final String LE = "LE";
    public static final String GT = "GT";
    public static final String GE = "GE";
    public static final String REGEX_VALUE = "REGEX_VALUE";

    public static final StringMatchBoot ALWAYS_MATCH = new StringMatchBoot(true);

    private StringMatchBootType matchType;
    private String matchPattern;
    private boolean inverse;
    private String[] inList;
    private String extendedMatchType;
    private String extendedMatchPattern;
    private int[] regexGroups;
    private boolean caseInsensitive;

    /**
     * Final and tested first in matchString, so no setter changes the answer of an always-match
     * instance.
     */
    private final boolean alwaysMatch;
    /**
     * These caches come from the pattern fields. derive clears the regex and the numbers, and
     * setInList and setCaseInsensitive clear the set. Each is rebuilt by derive or on first use.
     */
    private transient volatile Pattern regexPattern;
    private transient volatile Set<String> inListSet;
    private transient volatile int[] intMatchPattern;

    public StringMatchBoot()
    {
        this.alwaysMatch = false;
    }

    /**
     * A match that accepts every value when alwaysMatch is true (and is an empty rule otherwise).
     */
    public StringMatchBoot(boolean alwaysMatch)
    {
        this.alwaysMatch = alwaysMatch;
    }

    public StringMatchBoot(StringMatchBootType matchType, String matchPattern)
    {
        this.alwaysMatch = false;
        setMatchType(matchType);
        setMatchPattern(matchPattern);
    }

    /**
     * A match given by type name, plain (EQUALS, REGEX, ...) or extended (RANGE, LT, LE, GT, GE,
     * REGEX_VALUE).
     */
    public StringMatchBoot(String matchType, String matchPattern)
    {
        this.alwaysMatch = false;
        // The type goes first, while extendedMatchPattern is still null. setExtendedMatchPattern
        // then copies the pattern into matchPattern for a plain type. For example, ("EQUALS",
        // "abc") gives matchType EQUALS with pattern "abc", while ("RANGE", "1-5") keeps "1-5"
        // only as the extended pattern.
        setExtendedMatchType(matchType);
        setExtendedMatchPattern(matchPattern);
    }

    public StringMatchBoot(StringMatchBootType matchType, String matchPattern, boolean inverse)
    {
        this(matchType, matchPattern);
        this.inverse = inverse;
    }

    public static boolean isExtendedStringMatchType(String type)
    {
        // The names are compared exactly, so "range" is not an extended type.
        return RANGE.equals(type) || LT.equals(type) || LE.equals(type) || GT.equals(type) || GE.equals(type)
                || REGEX_VALUE.equals(type);
    }

    public boolean isAlwaysMatch()
    {
        return alwaysMatch;
    }

    public StringMatchBootType getMatchType()
    {
        return matchType;
    }

    public void setMatchType(StringMatchBootType matchType)
    {
        this.matchType = matchType;
        derive();
    }

    public String getMatchPattern()
    {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern)
    {
        this.matchPattern = matchPattern;
        derive();
    }

    public boolean isInverse()
    {
        return inverse;
    }

    public void setInverse(boolean inverse)
    {
        this.inverse = inverse;
    }

    public String[] getInList()
    {
        return inList;
    }

    public void setInList(String[] inList)
    {
        this.inList = inList;
        this.inListSet = null;
    }

    public String getExtendedMatchType()
    {
        return extendedMatchType;
    }

    /**
     * A plain type name also sets the match type; an extended one (RANGE, LT, ...) is kept apart.
     */
    public void setExtendedMatchType(String extendedMatchType)
    {
        this.extendedMatchType = extendedMatchType;
        if (extendedMatchType != null && !isExtendedStringMatchType(extendedMatchType))
        {
            try
            {
                // valueOf is case-sensitive, so "equals" is ignored here.
                this.matchType = StringMatchBootType.valueOf(extendedMatchType);
            }
            catch (IllegalArgumentException e)
            {
                // unknown names leave the match type as it is
            }
            // This covers a pattern that was set before its type.
            if (extendedMatchPattern != null)
            {
                this.matchPattern = extendedMatchPattern;
            }
        }
        derive();
    }

    public String getExtendedMatchPattern()
    {
        return extendedMatchPattern;
    }

    public void setExtendedMatchPattern(String extendedMatchPattern)
    {
        this.extendedMatchPattern = extendedMatchPattern;
        // isExtendedStringMatchType(null) is false, so with no type set yet the pattern becomes
        // the plain pattern too.
        if (extendedMatchPattern != null && !isExtendedStringMatchType(extendedMatchType))
        {
            this.matchPattern = extendedMatchPattern;
        }
        derive();
    }

    public int[] getRegexGroups()
    {
        return regexGroups;
    }

    public void setRegexGroups(int[] regexGroups)
    {
        this.regexGroups = regexGroups;
    }

    public boolean isCaseInsensitive()
    {
        return caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive)
    {
        this.caseInsensitive = caseInsensitive;
        this.regexPattern = null;
        this.inListSet = null;
        derive();
    }

    /** Rebuilds the compiled regex and the list from the current type and pattern. */
    private void derive()
    {
        regexPattern = null;
        intMatchPattern = null;
        String ext = extendedMatchType;
        if (ext != null && isExtendedStringMatchType(ext))
        {
            if (REGEX_VALUE.equals(ext) && extendedMatchPattern != null)
            {
                // The REGEX_VALUE pattern is compiled without the case-insensitive flag. A bad
                // regex makes Pattern.compile throw PatternSyntaxException out of whichever setter
                // called derive.
                regexPattern = Pattern.compile(extendedMatchPattern);
            }
            return;
        }
        if (matchType == StringMatchBootType.REGEX && matchPattern != null)
        {
            regexPattern = caseInsensitive ? Pattern.compile(matchPattern, Pattern.CASE_INSENSITIVE) : Pattern.compile(matchPattern);
        }
        else if (matchType == StringMatchBootType.INLIST && matchPattern != null)
        {
            // The -1 limit keeps trailing empty parts. For example, "a, b," yields "a", "b" and
            // "", so an empty value is accepted.
            String[] parts = matchPattern.split(INLIST_DELIMITER, -1);
            for (int i = 0; i < parts.length; i++)
            {
                parts[i] = parts[i].trim();
            }
            // setInList also clears inListSet, so the next INLIST match rebuilds the set from
            // these parts.
            setInList(parts);
        }
    }

    public boolean matchString(String inputString)
    {
        if (alwaysMatch)
        {
            return true;
        }
        boolean match;
        String ext = extendedMatchType;
        if (ext != null && isExtendedStringMatchType(ext))
        {
            if (inputString == null)
            {
                // match stays false here, so an inverse rule accepts a null value.
                match = false;
            }
            else if (REGEX_VALUE.equals(ext))
            {
                // matches() needs the whole value to fit. With no pattern, regexPattern is null
                // and match is false, which inverse then flips.
                match = regexPattern != null && regexPattern.matcher(inputString).matches();
            }
            else if (extendedMatchPattern == null)
            {
                // This returns before inverse is applied, so a numeric rule with no pattern stays
                // false either way.
                return false;
            }
            else
            {
                match = matchNumber(ext, inputString);
            }
        }
        else
        {
            // NOT_EMPTY is the only type allowed without a pattern. This return also bypasses
            // inverse.
            if (matchType == null || (matchType != StringMatchBootType.NOT_EMPTY && matchPattern == null))
            {
                return false;
            }
            if (inputString == null)
            {
                match = false;
            }
            else
            {
                switch (matchType)
                {
                    case EQUALS:
                        match = caseInsensitive ? matchPattern.equalsIgnoreCase(inputString) : matchPattern.equals(inputString);
                        break;
                    case STARTSWITH:
                        // The case-insensitive forms lower-case both strings, while EQUALS uses
                        // equalsIgnoreCase instead.
                        match = caseInsensitive ? inputString.toLowerCase().startsWith(matchPattern.toLowerCase())
                                : inputString.startsWith(matchPattern);
                        break;
                    case ENDSWITH:
                        match = caseInsensitive ? inputString.toLowerCase().endsWith(matchPattern.toLowerCase())
                                : inputString.endsWith(matchPattern);
                        break;
                    case CONTAINS:
                        match = caseInsensitive ? inputString.toLowerCase().contains(matchPattern.toLowerCase())
                                : inputString.contains(matchPattern);
                        break;
                    case REGEX:
                        // The pattern is compiled with the current case flag and cached if derive
                        // has not built one.
                        Pattern p = regexPattern;
                        if (p == null)
                        {
                            p = caseInsensitive ? Pattern.compile(matchPattern, Pattern.CASE_INSENSITIVE) : Pattern.compile(matchPattern);
                            regexPattern = p;
                        }
                        match = p.matcher(inputString).find();
                        break;
                    case INLIST:
                        // The set holds lower-cased entries when caseInsensitive is set, so the
                        // value is lower-cased to match.
                        match = inListSet().contains(caseInsensitive ? inputString.toLowerCase() : inputString);
                        break;
                    case NOT_EMPTY:
                        match = inputString.length() != 0;
                        break;
                    default:
                        throw new IllegalStateException("String match type " + matchType + " not supported");
                }
            }
        }
        return inverse ? !match : match;
    }

    private Set<String> inListSet()
    {
        Set<String> set = inListSet;
        if (set == null)
        {
            // Null list entries are skipped. Two threads may each build an equal set, and the last
            // write wins.
            set = new HashSet<String>();
            if (inList != null)
            {
                for (String s : inList)
                {
                    if (s != null)
                    {
                        set.add(caseInsensitive ? s.toLowerCase() : s);
                    }
                }
            }
            inListSet = set;
        }
        return set;
    }

    private boolean matchNumber(String ext, String inputString)
    {
        int[] bounds;
        int value;
        try
        {
            // A bad pattern or value gives false rather than an exception, and inverse then flips
            // it. The value is trimmed, so " 7 " reads as 7.
            bounds = parseIntMatchPattern();
            value = Integer.parseInt(inputString.trim());
        }
        catch (RuntimeException e)
        {
            return false;
        }
        if (RANGE.equals(ext))
        {
            // Both ends are inclusive: "3-7" accepts 3 and 7 and rejects 8. A range written
            // high-low, such as "7-3", accepts nothing.
            return bounds.length == 2 && value >= bounds[0] && value <= bounds[1];
        }
        if (LT.equals(ext))
        {
            return value < bounds[0];
        }
        if (LE.equals(ext))
        {
            return value <= bounds[0];
        }
        if (GT.equals(ext))
        {
            return value > bounds[0];
        }
        // Any type left by this point is GE, because REGEX_VALUE was handled in matchString.
        return value >= bounds[0];
    }

    /**
     * The numbers of an extended numeric pattern: "lo-hi" for RANGE (split at the first '-'
     * after the first character, so a negative lower bound works), one number otherwise.
     */
    public int[] parseIntMatchPattern()
    {
        int[] parsed = intMatchPattern;
        if (parsed == null && extendedMatchPattern != null)
        {
            String p = extendedMatchPattern.trim();
            if (RANGE.equals(extendedMatchType))
            {
                // The search starts at index 1 so a leading minus is not taken as the separator.
                // "-5--1" splits at index 2 into -5 and -1. "5" has no dash and throws.
                int dash = p.indexOf('-', 1);
                if (dash < 0)
                {
                    throw new NumberFormatException("Range pattern needs lo-hi: " + p);
                }
                parsed = new int[]{Integer.parseInt(p.substring(0, dash).trim()), Integer.parseInt(p.substring(dash + 1).trim())};
            }
            else
            {
                // A pattern like "10-20" under LT fails to parse here, and matchNumber turns that
                // into false.
                parsed = new int[]{Integer.parseInt(p)};
            }
            // The parsed numbers stay cached until derive clears them.
            intMatchPattern = parsed;
        }
        return parsed;
    }

    /**
     * The regex groups of a REGEX_VALUE match joined by mergeString, or null when the match has
     * no groups; empty when the value does not match.
     */
    public StringBuilder processRegexpGroups(String value, String mergeString)
    {
        // This also returns null for a rule whose regexPattern came from a plain REGEX type
        // without groups.
        if (regexGroups == null || regexGroups.length == 0 || regexPattern == null)
        {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        Matcher matcher = regexPattern.matcher(value);
        if (matcher.matches())
        {
            int high = matcher.groupCount();
            for (int i = 0; i < regexGroups.length; i++)
            {
                // Indexes above groupCount are skipped. Whether a separator follows depends on an
                // index's position in regexGroups, not on which groups were kept: {1, 5} against
                // two groups gives group 1 followed by mergeString. A group that took no part in
                // the match is appended as the text null.
                if (regexGroups[i] <= high)
                {
                    buffer.append(matcher.group(regexGroups[i]));
                    if (i < regexGroups.length - 1)
                    {
                        buffer.append(mergeString);
                    }
                }
            }
        }
        return buffer;
    }

    /**
     * A copy with the same rule; the arrays are copied, not shared.
     */
    public StringMatchBoot deepCopy()
    {
        if (alwaysMatch)
        {
            return new StringMatchBoot(true);
        }
        StringMatchBoot copy = new StringMatchBoot();
        copy.extendedMatchType = extendedMatchType;
        copy.extendedMatchPattern = extendedMatchPattern;
        copy.matchType = matchType;
        copy.caseInsensitive = caseInsensitive;
        copy.matchPattern = matchPattern;
        copy.inverse = inverse;
        copy.regexGroups = regexGroups == null ? null : regexGroups.clone();
        // derive runs after caseInsensitive is copied, so the regex gets the right flag and an
        // INLIST pattern is re-split. The clone of inList then replaces that list, so an entry
        // list set directly is kept.
        copy.derive();
        if (inList != null)
        {
            copy.setInList(inList.clone());
        }
        return copy;
    }

    public static boolean isEmpty(StringMatchBoot match)
    {
        // Only matchPattern is read, and a pattern of spaces counts as empty.
        return match == null || ((match.matchPattern == null || match.matchPattern.trim().length() == 0)
                && match.matchType != StringMatchBootType.NOT_EMPTY && !match.alwaysMatch);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof StringMatchBoot))
        {
            return false;
        }
        StringMatchBoot other = (StringMatchBoot) o;
        // Arrays compare by content, and the cached regex, set and numbers are left out.
        return alwaysMatch == other.alwaysMatch && inverse == other.inverse && caseInsensitive == other.caseInsensitive
                && matchType == other.matchType && eq(matchPattern, other.matchPattern)
                && eq(extendedMatchType, other.extendedMatchType) && eq(extendedMatchPattern, other.extendedMatchPattern)
                && Arrays.equals(inList, other.inList) && Arrays.equals(regexGroups, other.regexGroups);
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        int h = matchType == null ? 0 : matchType.hashCode();
        h = 31 * h + (matchPattern == null ? 0 : matchPattern.hashCode());
        h = 31 * h + (extendedMatchType == null ? 0 : extendedMatchType.hashCode());
        h = 31 * h + (extendedMatchPattern == null ? 0 : extendedMatchPattern.hashCode());
        // The three flags take the distinct weights 1, 2 and 4, so different combinations add
        // different amounts.
        h = 31 * h + (inverse ? 1 : 0) + (caseInsensitive ? 2 : 0) + (alwaysMatch ? 4 : 0);
        return h;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("SMB{");
        if (alwaysMatch)
        {
            sb.append("alwaysMatch");
        }
        if (extendedMatchType != null)
        {
            sb.append("ex_type=").append(extendedMatchType).append(", ex_pattern='").append(extendedMatchPattern).append("' ");
        }
        if (matchType != null)
        {
            sb.append("type=").append(matchType).append(", pattern='").append(matchPattern).append('\'');
        }
        if (inverse)
        {
            sb.append(", inverse");
        }
        if (caseInsensitive)
        {
            sb.append(", caseInsensitive");
        }
        return sb.append('}').toString();
    }
}
