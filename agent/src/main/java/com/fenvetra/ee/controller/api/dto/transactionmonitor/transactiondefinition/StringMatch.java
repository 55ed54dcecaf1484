/*
 * Decides whether an input string satisfies a configured condition and carries that condition in
 * serializable, auditable form. A condition is held two ways: a StringMatchType enum with
 * matchPattern, and a string extendedMatchType with extendedMatchPattern. The numeric types RANGE,
 * LT, LE, GT and GE and REGEX_VALUE exist only in the string form, and the setters copy between
 * the two forms. Setters precompute transient state (a compiled regex, trimmed list tokens, parsed
 * int bounds) that matchString later reads, so the type must be set before its pattern. inverse
 * negates the final result, and processRegexpGroups extracts chosen capture groups from a value
 * the regex fully matches.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.ExtendedStringMatchTypes;
import com.fenvetra.ee.controller.api.dto.Auditing;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@GenProto(protoFile="TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class StringMatch implements SingularitySerializable, Auditing {

    @IgnoreProtoGen
    public static final transient String APPDYNAMICS_NULL = "_null_appd_null_";

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @IgnoreProtoGen
    public static final String INLIST_DELIMITER = ",";

    /**
     * Built through the private constructor, so matchString returns true for every input, null
     * included, before inverse is looked at.
     */
    public static final
    @IgnoreProtoGen
    StringMatch ALWAYS_MATCH = new StringMatch(true);

    @FieldPosition(2)
    private StringMatchType matchType;

    @FieldPosition(3)
    private String matchPattern;

    @FieldPosition(4)
    private boolean inverse;

    /**
     * Filled by the pattern setters for INLIST by splitting on commas and trimming each token, or
     * assigned directly through setInList.
     */
    @FieldPosition(5)
    private String[] inList;

    /**
     * Only the private constructor sets this, so it is never serialized, copied by deepCopy or
     * compared by equals.
     */
    @IgnoreProtoGen
    private transient boolean alwaysMatch;

    /**
     * Compiled eagerly by setMatchPattern for REGEX and by setExtendedMatchPattern for REGEX and
     * REGEX_VALUE, otherwise lazily on the first matchRegex call.
     */
    @IgnoreProtoGen
    private transient Pattern regexPattern;

    /**
     * Built once from inList on the first matchInList call; later changes to inList or
     * caseInsensitive do not rebuild it.
     */
    @IgnoreProtoGen
    private transient Set<String> inListSet = null;

    @FieldPosition(7)
    private String extendedMatchType;

    @FieldPosition(8)
    private String extendedMatchPattern;

    /**
     * Capture-group numbers that processRegexpGroups joins; a null or empty array turns that
     * extraction off.
     */
    @FieldPosition(9)
    int[] regexGroups;

    /**
     * Cached parsed bounds: one element for LT, LE, GT and GE, two (low, high) for RANGE.
     */
    @IgnoreProtoGen
    private transient int[] intMatchPattern;

    @IgnoreProtoGen
    private transient boolean caseInsensitive;

    public StringMatch() {
    }

    private StringMatch(boolean alwaysMatch) {
        this.alwaysMatch = alwaysMatch;
    }

    public StringMatch(StringMatchType matchType, String matchPattern) {
        // Delegates to the string constructor so the extended fields are filled, then sets the
        // enum and its pattern again so setMatchPattern compiles a REGEX or tokenizes an INLIST
        // pattern.
        this(EnumHelper.getName(matchType, matchType),matchPattern);
		setMatchType(matchType);
		setMatchPattern(matchPattern);
	}

    /**
     * The type is set first because setExtendedMatchPattern consults it; for example ("RANGE",
     * "10-20") caches the bounds [10, 20] here, and ("LT", "abc") throws NumberFormatException
     * from this constructor.
     */
    public StringMatch(String matchType, String matchPattern) {
        setExtendedMatchType(matchType);
        setExtendedMatchPattern(matchPattern);
    }

    public StringMatch(StringMatchType matchType, String matchString, boolean inverse) {
        this(matchType, matchString);
        this.inverse = inverse;
    }

    /**
     * Copies through the setters, so the type is set before its pattern and the regex or list
     * tokens are rebuilt; the inList copy comes last and overwrites any list the pattern setters
     * produced. The alwaysMatch flag is not carried over.
     */
    public StringMatch deepCopy() {
        StringMatch copy = new StringMatch();
        copy.setMatchType(getMatchType());
        copy.setMatchPattern(getMatchPattern());
        copy.setInverse(isInverse());
        copy.setExtendedMatchType(getExtendedMatchType());
        copy.setExtendedMatchPattern(getExtendedMatchPattern());
        copy.setRegexGroups(getRegexGroups());
        copy.setCaseInsensitive(isCaseInsensitive());

        String[] inList = getInList();
        if (inList != null) {
            List<String> copyInList = new ArrayList<String>();
            for (String inStr : inList) {
                copyInList.add(inStr);
            }
            String[] inListStr = CollectionHelper.collectionToArray(copyInList,
                    new String[copyInList.size()]);
            copy.setInList(inListStr);
        }

        return copy;

    }

	public StringMatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(StringMatchType matchType) {
		this.matchType = matchType;
	}

	public String getMatchPattern() {
		return matchPattern;
	}

	/**
	 * Reads the current matchType, so setMatchType must run first. A REGEX pattern is compiled
	 * here and a bad expression throws PatternSyntaxException before the field is stored. An
	 * INLIST pattern such as "a, b ,c" becomes ["a", "b", "c"].
	 */
	public void setMatchPattern(String matchPattern) {

		if(this.matchType == StringMatchType.REGEX) {
			this.regexPattern = Pattern.compile(matchPattern);
		}
        if (matchType == StringMatchType.INLIST) {
            IStringTokenizer tokenizer = StringOperations.createStringTokenizer(matchPattern, INLIST_DELIMITER);
            this.inList = new String[tokenizer.countTokens()];
            int i = 0;
            while(tokenizer.hasMoreTokens()) {
                this.inList[i++] = tokenizer.nextToken().trim();
            }
        }

		this.matchPattern = matchPattern;
	}

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument never compares equal.
        if (o == null) return false;

        if (!(o instanceof StringMatch))
            return false;
        StringMatch other = (StringMatch) o;

        if (extendedMatchPattern != null) {
            if (other.extendedMatchPattern == null ||
                    !extendedMatchPattern.equals(other.extendedMatchPattern)) {
                return false;
            }
        } else if (other.extendedMatchPattern != null) {
            return false;
        }

        if (extendedMatchType != null) {
            if (other.extendedMatchType == null ||
                    !extendedMatchType.equals(other.extendedMatchType)) {
                return false;
            }
        } else if (other.extendedMatchType != null) {
            return false;
        }

        if (caseInsensitive != other.caseInsensitive) {
            return false;
        }

        return inverse == other.isInverse();
    }

    /**
     * Two nulls count as equal; a single null never does.
     */
    public static boolean safeEquals(StringMatch match1, StringMatch match2) {
        if (match1 == null) {
            return match2 == null;
        }
        if (match2 == null) {
            return false;
        }
        return match1.equals(match2);
    }

    @Override
    public int hashCode() {
        // Folds the same four fields equals compares with the 17/37 multiplier scheme; a null
        // string contributes -1.
        int result = 17;
        result = 37 * result + (extendedMatchType == null ? -1 : extendedMatchType.hashCode());
        result = 37 * result + (Boolean.valueOf(inverse).hashCode());
        result = 37 * result + (extendedMatchPattern == null ? -1 : extendedMatchPattern.hashCode());
        result = 37 * result + (Boolean.valueOf(caseInsensitive).hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SM");
        if (extendedMatchType != null) {
            sb.append("{ex_type=").append(extendedMatchType);
            sb.append(", ex_pattern='").append(extendedMatchPattern).append('\'');
        }
        if (matchType != null) {
            sb.append(", type=").append(matchType);
            sb.append(", pattern='").append(matchPattern).append('\'');
            
        }

        if (inverse) {
            sb.append(", inverse=").append(inverse);
        }
        if (caseInsensitive) {
            sb.append(", caseInsensitive=").append(caseInsensitive);
        }
        if (inList != null) {
            sb.append(", inList=").append(CollectionHelper.asList(inList).toString());
        }
        if (alwaysMatch) {
            sb.append(", alwaysMatch=").append(alwaysMatch);
        }
        if (regexPattern != null) {
            sb.append(", regexPattern=").append(regexPattern);
        }
        if (regexGroups != null) {
            sb.append(", regexGroups=").append(CollectionHelper.intArrayToString(regexGroups));
        }
        if (intMatchPattern != null) {
            // The cache is non-null here, so parseIntMatchPattern simply returns it.
            sb.append(", intMatchPattern=").append(CollectionHelper.intArrayToString(parseIntMatchPattern()));
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public Map<String, Object> toAuditMap() {
        // A TreeMap keeps the keys in sorted order; inverse and alwaysMatch are always present,
        // while caseInsensitive is never recorded.
        Map<String, Object> map = new TreeMap<String, Object>();

        if (extendedMatchType != null) {
            map.put("ex_type", extendedMatchType);
            map.put("ex_pattern", extendedMatchPattern);
        }
        if (matchType != null) {
            map.put("type", matchType);
            map.put("pattern", matchPattern);
        }
        map.put("inverse", inverse);
        if (inList != null) {
            map.put("inList", CollectionHelper.asList(inList).toString());
        }
        map.put("alwaysMatch", alwaysMatch);
        if (regexPattern != null) {
            map.put("regexPattern", regexPattern);
        }
        if (regexGroups != null) {
            map.put("regexGroups", CollectionHelper.intArrayToString(regexGroups));
        }
        if (intMatchPattern != null) {
            map.put("intMatchPattern", CollectionHelper.intArrayToString(parseIntMatchPattern()));
        }
        return map;
    }

    public String[] getInList() {
        return inList;
    }

    public void setInList(String[] inList) {
        this.inList = inList;
    }

    /**
     * Picks one of two paths: the extended path for types ExtendedStringMatchTypes recognizes,
     * otherwise the enum path, which first derives the enum and its pattern from the extended
     * fields if needed. inverse is applied once at the end, except on the early-return branches.
     */
    public boolean matchString(String inputString) {

        if (alwaysMatch) {
            return true;
        }

        boolean match;
        if (extendedMatchType != null && ExtendedStringMatchTypes.isExtendedStringMatchType(extendedMatchType)) {
            // A null input sets match to false and still passes through inverse, whereas a null
            // pattern returns false directly and ignores inverse.
            if(inputString == null) {
                match = false;
            } else if (extendedMatchPattern == null) {
                return false;
            } else {
                if (extendedMatchType.equals("RANGE")) {
                    match = matchRange(inputString);
                } else if (extendedMatchType.equals("LE")) {
                    match = matchLessThan(inputString, true);
                } else if (extendedMatchType.equals("LT")) {
                    match = matchLessThan(inputString, false);
                } else if (extendedMatchType.equals("GE")) {
                    match = matchGreaterThan(inputString, true);
                } else if (extendedMatchType.equals("GT")) {
                    match = matchGreaterThan(inputString, false);
                } else if(extendedMatchType.equals("REGEX_VALUE")) {
                    // Relies on regexPattern having been compiled by setExtendedMatchPattern, and
                    // requires the whole input to match, not just a part of it.
                    match = regexPattern.matcher(inputString).matches();
                } else {
                    throw new IllegalStateException("Extended match type " + matchType + " not supported");
                }
            }
        } else {

            // Writes the derived enum and pattern into the object, so the first call fills these
            // fields for later calls, toString and toAuditMap.
            if(matchType == null && extendedMatchType != null) {
                matchType = EnumHelper.getEnum(StringMatchType.class, extendedMatchType);
            }

            if(matchPattern == null && extendedMatchPattern != null) {
                matchPattern = extendedMatchPattern;
            }

            // NOT_EMPTY needs no pattern; any other type with no pattern returns false without
            // applying inverse.
            if (matchType != StringMatchType.NOT_EMPTY && matchPattern == null) {
                return false;
            }

            // With inverse set, a null input yields true for every enum type.
            if (inputString == null) {
                match = false;
            } else {
                switch (matchType) {
                    case STARTSWITH:
                        match = matchStartsWith(inputString);
                        break;
                    case ENDSWITH:
                        match = matchEndsWith(inputString);
                        break;
                    case CONTAINS:
                        match = matchContains(inputString);
                        break;
                    case EQUALS:
                        match = matchEquals(inputString);
                        break;
                    case REGEX:
                        match = matchRegex(inputString);
                        break;
                    case INLIST:
                        match = matchInList(inputString);
                        break;
                    case NOT_EMPTY:
                        match = checkIfNotEmptyWithoutNullCheck(inputString);
                        break;
                    default:
                        throw new IllegalStateException("String match type " + matchType + " not supported");
                }
            }
        }
        if (this.inverse) {
            return !match;
        }
        return match;
    }

    private boolean checkIfNotEmptyWithoutNullCheck(String inputString) {
        // The caller has already excluded null, so only the empty string yields false here.
        return inputString.length() != 0;
    }

    public StringBuilder processRegexpGroups(String value, String mergeString) {
        // Returns null when no groups are configured, otherwise a fresh buffer, which stays empty
        // if the value does not fully match.
        if(isRegexpValueMatch()) {
            StringBuilder buffer = new StringBuilder();
            processRegexpGroups(value, mergeString, buffer);
            return buffer;
        }
        return null;
    }

    public void processRegexpGroups(String value, String mergeString, StringBuilder buffer) {
        // Needs regexPattern to be compiled whenever groups are set. For example pattern
        // "(\w+)-(\d+)", groups [2, 1] and merge ":" turn "abc-42" into "42:abc". Groups above
        // groupCount are skipped, but the separator depends only on the index, so groups [1, 5]
        // give "abc:".
        if(isRegexpValueMatch()) {
            Matcher matcher = regexPattern.matcher(value);

            if(matcher.matches()) {
                if (buffer == null) {
                    buffer = new StringBuilder();
                }

                int highGroupCount = matcher.groupCount();
                for (int i = 0; i < regexGroups.length; i++) {
                    // groups beyond the pattern's group count are skipped
                    int groupNum = regexGroups[i];
                    if (groupNum <= highGroupCount) {
                        buffer.append(matcher.group(regexGroups[i]));
                        if (i < regexGroups.length - 1) {
                            buffer.append(mergeString);
                        }
                    }
                }
            }
        }
    }

    private boolean isRegexpValueMatch() {
        return regexGroups != null && regexGroups.length > 0;
    }

    private boolean matchGreaterThan(String inputString, boolean orEquals) {
        // Parses the bounds before the try block, so a non-numeric pattern throws instead of
        // returning false. With GE and pattern "10", "10" gives true, "9" false and "x" false.
        int[] intMatchPattern = parseIntMatchPattern();
        try {
            if(!orEquals) {
                return Integer.parseInt(inputString) > intMatchPattern[0];
            } else {
                return Integer.parseInt(inputString) >= intMatchPattern[0];
            }
        } catch (NumberFormatException e) {
            return false;
        }

    }

    private boolean matchLessThan(String inputString, boolean orEquals) {
        // Same structure as matchGreaterThan: a non-numeric input gives false, and a pattern that
        // does not parse throws.
        int[] intMatchPattern = parseIntMatchPattern();
        try {
            if(!orEquals) {
                return Integer.parseInt(inputString) < intMatchPattern[0];
            } else {
                return Integer.parseInt(inputString) <= intMatchPattern[0];
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean matchRange(String inputString) {
        // Both ends are inclusive: with "10-20", inputs "10" and "20" match and "21" does not.
        int[] intMatchPattern = parseIntMatchPattern();
        try {
            int value = Integer.parseInt(inputString);
            return value >= intMatchPattern[0] && value <= intMatchPattern[1];
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean matchStartsWith(String inputString) {
    // Case-insensitive mode lowercases both the input and the pattern before comparing.
    if (caseInsensitive) {
        return inputString.toLowerCase().startsWith(matchPattern.toLowerCase());
    }
    return inputString.startsWith(matchPattern);
    }

    private boolean matchEndsWith(String inputString) {
        if (caseInsensitive) {
            return inputString.toLowerCase().endsWith(matchPattern.toLowerCase());
        }
        return inputString.endsWith(matchPattern);
    }

    private boolean matchContains(String inputString) {
        if (caseInsensitive) {
            return inputString.toLowerCase().contains(matchPattern.toLowerCase());
        }


        return inputString.contains(matchPattern);
    }

    private boolean matchEquals(String inputString) {
        if (caseInsensitive) {

            // matchPattern cannot be null here because matchString returns early for a null
            // pattern on every type but NOT_EMPTY.
            return matchPattern.equalsIgnoreCase(inputString);
        }
        return matchPattern.equals(inputString);
    }

    private boolean matchRegex(String inputString) {
        // A lazily compiled pattern gets the CASE_INSENSITIVE flag when requested; one compiled
        // earlier by a setter does not, and in that mode the input is also lowercased before the
        // search.
        if (regexPattern == null) {
            if (caseInsensitive) {
                regexPattern = Pattern.compile(matchPattern, Pattern.CASE_INSENSITIVE);
            } else {
                regexPattern = Pattern.compile(matchPattern);
            }
        }

        if (caseInsensitive) {
            return StringRegexOperations.regexFind(regexPattern,
                    inputString.toLowerCase());
        } else {
            return StringRegexOperations.regexFind(regexPattern, inputString);
        }
    }

    private boolean matchInList(String inputString) {
        // In case-insensitive mode the entries are stored lowercased and the input is lowercased
        // too, so with inList ["Foo", "bar"] the input "FOO" matches.
        if (inListSet == null) {

            Set<String> inListSetLocal = new HashSet<String>();
            if (caseInsensitive) {
                for (String val : inList) {
                    inListSetLocal.add(val.toLowerCase());
                }
            } else {
                CollectionHelper.addAll(inListSetLocal, inList);
            }
            inListSet = inListSetLocal;
        }

        if (caseInsensitive) {
            return inListSet.contains(inputString.toLowerCase());
        }

        return inListSet.contains(inputString);
    }

    /**
	 *
	 * Checks if two StringMatch[] are equal to each other
	 */
	public static boolean safeEquals(StringMatch[] methodMatchData1, StringMatch[] methodMatchData2) {
		// Arrays are equal only when they have the same length and every element at the same index
		// is equal under safeEquals; two null arrays count as equal.
		if(methodMatchData1 == null) {
			return methodMatchData2 == null;
		}

		if(methodMatchData2 == null) {
			return false;
		}

		if(methodMatchData1.length != methodMatchData2.length) {
			return false;
		}

		for(int i = 0; i < methodMatchData1.length; i ++) {
            if(!StringMatch.safeEquals(methodMatchData1[i], methodMatchData2[i])) {
				return false;
			}

		}

		return true;
	}
	public static boolean isEmptyPattern(String matchPattern) {
		// A pattern made only of whitespace counts as empty.
		return matchPattern == null || matchPattern.trim().length() == 0;
	}
	public static boolean isEmpty(StringMatch match) {
		// Only the enum fields are checked, so a non-null NOT_EMPTY condition is never empty,
		// while extended-only types such as RANGE, which leave matchPattern null, always count as
		// empty here.
		return match==null || (isEmptyPattern(match.getMatchPattern()) && match.getMatchType()!=StringMatchType.NOT_EMPTY);
	}
    
    public String getExtendedMatchType() {
        return extendedMatchType;
    }

    public void setExtendedMatchType(String extendedMatchType) {
        // A name that is not an extended type is mapped to the enum, and an extended pattern
        // already set is copied across, so the setters may also be called pattern first.
        this.extendedMatchType = extendedMatchType;

        if(extendedMatchType == null) {
            return;
        }

        if (!ExtendedStringMatchTypes.isExtendedStringMatchType(extendedMatchType)) {
            this.matchType = EnumHelper.getEnum(StringMatchType.class, extendedMatchType);
            if (extendedMatchPattern != null) {
                this.matchPattern = extendedMatchPattern;
            }
        }
    }

    public int[] getRegexGroups() {
        return regexGroups;
    }

    public void setRegexGroups(int[] regexGroups) {
        this.regexGroups = regexGroups;
    }

    public String getExtendedMatchPattern() {
        return extendedMatchPattern;
    }

    public void setExtendedMatchPattern(String extendedMatchPattern) {
        // After the pattern is stored, the derived state is precomputed for the current type: a
        // compiled regex, a trimmed INLIST token array, or cached int bounds, with parse errors
        // thrown here.
        this.extendedMatchPattern = extendedMatchPattern;

        if(extendedMatchPattern == null) {
            return;
        }

        if (!ExtendedStringMatchTypes.isExtendedStringMatchType(extendedMatchType)) {
            this.matchPattern = extendedMatchPattern;
        }

        if(extendedMatchType == null) {
            return;
        }

        if (extendedMatchType.equals("REGEX") || extendedMatchType.equals("REGEX_VALUE")) {
            this.regexPattern = Pattern.compile(this.extendedMatchPattern);
        } else if (extendedMatchType.equals("INLIST")) {
            IStringTokenizer tokenizer = StringOperations.createStringTokenizer(this.extendedMatchPattern, INLIST_DELIMITER);
            this.inList = new String[tokenizer.countTokens()];
            int i = 0;
            while(tokenizer.hasMoreTokens()) {
                this.inList[i++] = tokenizer.nextToken().trim();
            }

        } else if (extendedMatchType.equals("RANGE") ||
                extendedMatchType.equals("LT") ||
                extendedMatchType.equals("LE") ||
                extendedMatchType.equals("GT") ||
                extendedMatchType.equals("GE")) {
            parseIntMatchPattern();
        }
    }

    public int[] parseIntMatchPattern() {
        // Parses once and caches the result: for RANGE, "5-15" splits on the first hyphen into [5,
        // 15]; other types parse one int. Returns the cache, possibly null, when no extended type
        // is set.
        if(intMatchPattern == null && extendedMatchType != null) {
            int[] parsedPattern;
            if (extendedMatchType.equals("RANGE")) {
                String[] split = StringRegexOperations.split(this.extendedMatchPattern, "-", 2);
                parsedPattern = new int[] {Integer.parseInt(split[0]), Integer.parseInt(split[1])};
            } else {
                parsedPattern = new int[] {Integer.parseInt(this.extendedMatchPattern)};
            }
            intMatchPattern = parsedPattern;
            return parsedPattern;
        }

        return intMatchPattern;
    }
}
