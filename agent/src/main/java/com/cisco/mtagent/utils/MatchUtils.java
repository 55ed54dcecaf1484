/*
 * Turns filter strings into matchers whose leading character picks the mode: exact, substring,
 * regex, starts-with, shared hash set or key/value. A separate prefix-based test covers plain
 * string checks and class names. Every "!" filter registers its text in globalHashMatchObjects
 * under its hash name, so all hash matchers of one name test against the combined set until it is
 * cleared. Filters of the form "$context$suffix" are resolved at each match through the
 * MatchCallback, and each context that cannot be resolved is warned about only once. The
 * controller's upper-case flag makes most matching ignore case.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class MatchUtils {

    /**
     * Type codes kept in MatchObject.type and chosen by the constructor from the leading prefix.
     */
    private static final int MATCH_OBJECT_EQUALS = 0;
    private static final int MATCH_OBJECT_SUBSTRING = 1;
    private static final int MATCH_OBJECT_REGEX = 2;
    private static final int MATCH_OBJECT_STARTSWITH = 3;
    private static final int MATCH_OBJECT_HASH = 4;
    private static final int MATCH_OBJECT_KEY_VALUE = 5;
    /**
     * The constructor checks these prefixes in the order "=", "%", "@", ">", "!". Text with none
     * of them becomes a substring match.
     */
    private static final String MATCH_OBJECT_EQUALS_PREFIX = "=";
    private static final String MATCH_OBJECT_REGEX_PREFIX = "@";
    private static final String MATCH_OBJECT_STARTSWITH_PREFIX = ">";
    public static final String MATCH_OBJECT_HASH_PREFIX = "!";
    private static final String MATCH_OBJECT_KEY_PREFIX = "%";
    public static final String MATCH_OBJECT_FILE_PREFIX = "+";
    public static final String DYNAMIC_TEXT_MARKER = "$";

    /**
     * Shared by every MatchObject made from this instance, because MatchObject is an inner class
     * that reads this field on each doesMatch. While it is null, dynamic objects match their
     * literal "$...$" text.
     */
    private MatchCallback matchCallback;
    /**
     * Holds the context names already warned about, so the warning for each name is logged only
     * once; the value repeats the key.
     */
    private final Map<String, String> invalidDynamicContentHash = new ConcurrentHashMap<>();

    public void setMatchCallback(MatchCallback matchCallback) {
        this.matchCallback = matchCallback;
    }
    
    public MatchCallback getMatchCallback(){
        return this.matchCallback;
    }

    /**
     * Returns the text to match for a context name and the text after the second "$". A null
     * return means the context cannot be resolved, and the match fails.
     */
    public static interface MatchCallback {

        public String getDynamicMatchText(String contextName, String suffix);
    }

    /**
     * A hashName is required when the filter text starts with "!".
     */
    public MatchObject getMatchObject(String inCompare, String hashName) {
        return new MatchObject(inCompare, hashName);
    }

    public MatchObject getMatchObject(String inCompare) {
        return new MatchObject(inCompare, null);
    }

    public boolean doesMatchBasic(String item, String[] compareFilters) {
        return doesMatchBasic(false, item, compareFilters);
    }

    /**
     * A null or empty filter list returns matchOnEmptyFilters; the two-argument overload passes
     * false. Otherwise the item matches when any single filter matches.
     */
    public boolean doesMatchBasic(boolean matchOnEmptyFilters, String item, String[] compareFilters) {
        if (compareFilters == null || compareFilters.length == 0) {
            return matchOnEmptyFilters;
        }
        for (int i = 0; i < compareFilters.length; ++i) {
            if (doesMatchBasic(item, compareFilters[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty filter never matches, and item must be non-null. "*" at the start matches
     * anything. "=" means equal ignoring case: the length check comes first, so "=abc" matches
     * "ABC" but not "abcd". ">" and "<" test prefix and suffix case-sensitively. Any other filter
     * must occur whole, first character included, inside item.
     */
    public boolean doesMatchBasic(String item, String compareFilter) {
        if (compareFilter == null || compareFilter.length() == 0) {
            return false;
        }
        char op = compareFilter.charAt(0);
        if (op == '*') {
            return true;
        }
        int compareLen = compareFilter.length();
        if (op == '=') {
            return (item.length() == compareLen - 1)
                    && item.regionMatches(true, 0, compareFilter, 1, compareLen - 1);
        } else if (op == '>') {
            return item.startsWith(compareFilter.substring(1));
        } else if (op == '<') {
            return item.endsWith(compareFilter.substring(1));
        } else {
            return item.contains(compareFilter);
        }
    }

    /**
     * A pattern, when given, takes precedence and must match the whole class name. Otherwise the
     * test is equality with match ignoring case, and a null match gives false.
     */
    public boolean didMatchClass(Pattern pattern, String match, String className) {
        if (pattern != null) {
            return pattern.matcher(className).matches();
        } else {
            if (match == null) {
                return false;
            }
            return match.equalsIgnoreCase(className);
        }
    }

    /**
     * Maps each hash name to the match texts registered by "!" filters. The inner sets are plain
     * HashSets created on first use.
     */
    private final Map<String, Set<String>> globalHashMatchObjects = new ConcurrentHashMap();

    public void clearGlobalHashMatchObjects() {
        globalHashMatchObjects.clear();
    }

    private void addHashMatch(String hashName, String matchText) {
        Set<String> matchSet = globalHashMatchObjects.get(hashName);
        if (matchSet == null) {
            matchSet = new HashSet<>();
            globalHashMatchObjects.put(hashName, matchSet);
        }
        matchSet.add(matchText);
    }

    /**
     * True once any "!" MatchObject has been built for the name, until clearGlobalHashMatchObjects
     * runs.
     */
    public boolean isHashMatchObject(String hashName) {
        return globalHashMatchObjects.get(hashName) != null;
    }

    public Set<String> getHashMatchObject(String hashName) {
        return globalHashMatchObjects.get(hashName);
    }

    /**
     * A parsed filter. Its type is fixed at construction, but a dynamic object replaces matchText
     * on every doesMatch call.
     */
    public class MatchObject {

        final int type;
        String matchText;
        String addToDynamicContent;
        String value;
        Pattern pattern;
        boolean isDynamic;
        String dynamicContextName;
        String hashName;

        /**
         * The text is trimmed and, under the upper-case flag, upper-cased before the prefix is
         * checked. Key/value text ("%") keeps its case, and a regex body is upper-cased along with
         * the rest.
         */
        MatchObject(String inCompare, String hashName) {
            this.matchText = inCompare.trim();
            if (Controller.getController().isDoUpperCaseMatch() && !matchText.startsWith(MatchUtils.MATCH_OBJECT_KEY_PREFIX)) {
                this.matchText = matchText.toUpperCase();
            }

            if (matchText.startsWith(MatchUtils.MATCH_OBJECT_EQUALS_PREFIX)) {
                type = MatchUtils.MATCH_OBJECT_EQUALS;
                this.matchText = matchText.substring(1);
            } else if (matchText.startsWith(MatchUtils.MATCH_OBJECT_KEY_PREFIX)) {
                type = MatchUtils.MATCH_OBJECT_KEY_VALUE;
                matchText = matchText.substring(1);
                int index = matchText.indexOf("=");
                if (index > 0) {
                    value = matchText.substring(index + 1);
                    matchText = matchText.substring(0, index);
                }
            } else if (matchText.startsWith(MatchUtils.MATCH_OBJECT_REGEX_PREFIX)) {
                type = MatchUtils.MATCH_OBJECT_REGEX;
                pattern = Pattern.compile(matchText.substring(1));
            } else if (matchText.startsWith(MatchUtils.MATCH_OBJECT_STARTSWITH_PREFIX)) {
                type = MatchUtils.MATCH_OBJECT_STARTSWITH;
                this.matchText = matchText.substring(1);
            } else if (matchText.startsWith(MatchUtils.MATCH_OBJECT_HASH_PREFIX)) {
                if (hashName == null) {
                    throw new RuntimeException("Cannot specify hash matching with a hashName set...");
                }
                type = MatchUtils.MATCH_OBJECT_HASH;
                this.matchText = this.matchText.substring(1);
                addHashMatch(hashName, this.matchText);
                this.hashName = hashName;
            } else {
                type = MatchUtils.MATCH_OBJECT_SUBSTRING;
            }

            // Dynamic parsing works on the prefix-stripped matchText, so "=$ctx$" becomes a
            // dynamic exact match.
            processDynamicContentIfExists(inCompare);
        }

        /**
         * Regex objects are never dynamic. The text must start with "$" and hold a second "$", or
         * a RuntimeException is thrown, e.g. for "a$b". For "$env$.log" the context is "env" and
         * the suffix ".log"; "$env$" gives an empty suffix.
         */
        private void processDynamicContentIfExists(String inCompare) {
            if (type == MatchUtils.MATCH_OBJECT_REGEX || !matchText.contains(MatchUtils.DYNAMIC_TEXT_MARKER)) {
                return;
            }
            int startIndex = matchText.indexOf(MatchUtils.DYNAMIC_TEXT_MARKER);
            int stopIndex = matchText.indexOf(MatchUtils.DYNAMIC_TEXT_MARKER, startIndex + 1);
            if (startIndex != 0 || stopIndex < 0) {
                throw new RuntimeException("Invalid Dynamic Match Object entry: " + matchText);
            }
            isDynamic = true;
            if (matchText.length() > stopIndex) {
                addToDynamicContent = matchText.substring(stopIndex + 1);
            }

            dynamicContextName = matchText.substring(startIndex + 1, stopIndex);
        }

        @Override
        public String toString() {
            return matchText;
        }

        public String getValue() {
            return value;
        }

        /**
         * A dynamic object asks the callback for fresh text on every call. A null answer fails the
         * match and logs the context once. Under the upper-case flag the input is upper-cased to
         * fit the upper-cased filter text. Equals, substring and starts-with treat "*" as a
         * wildcard. Regex must match the whole input. Hash checks exact membership in the shared
         * set. Key/value objects fall through to false.
         */
        public boolean doesMatch(String compareWith) {
            if (isDynamic && matchCallback != null) {
                matchText = matchCallback.getDynamicMatchText(dynamicContextName, addToDynamicContent);
                if (matchText == null) {
                    if (invalidDynamicContentHash.get(dynamicContextName) == null) {
                        invalidDynamicContentHash.put(dynamicContextName, dynamicContextName);
                        Logger.getLogger().logWarning(true, "Unable to resolve dynamic match content for: " + dynamicContextName);
                    }
                    return false;
                }
            }
            if (Controller.getController().isDoUpperCaseMatch()) {
                compareWith = compareWith.toUpperCase();
            }
            switch (type) {
                case MatchUtils.MATCH_OBJECT_EQUALS:
                    if (matchText.equals("*")) {
                        return true;
                    }
                    return matchText.equals(compareWith);
                case MatchUtils.MATCH_OBJECT_SUBSTRING:
                    if (matchText.equals("*")) {
                        return true;
                    }
                    return compareWith.indexOf(matchText) >= 0;
                case MatchUtils.MATCH_OBJECT_REGEX:
                    return pattern.matcher(compareWith).matches();
                case MatchUtils.MATCH_OBJECT_STARTSWITH:
                    if (matchText.equals("*")) {
                        return true;
                    }
                    return compareWith.startsWith(matchText);
                case MatchUtils.MATCH_OBJECT_HASH:
                    Set<String> matchSet = globalHashMatchObjects.get(hashName);
                    if (matchSet != null) {
                        return matchSet.contains(compareWith);
                    }
                    return false;
                default:
                    break;
            }
            return false;
        }
    }
}
