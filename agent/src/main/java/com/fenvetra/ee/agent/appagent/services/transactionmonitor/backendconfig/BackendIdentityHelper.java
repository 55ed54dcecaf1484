/*
 * Derives a backend name from a runtime string using one of four strategies: the whole string,
 * selected delimited segments, regex groups, or a reflective getter chain.
 * createAgentBackendIdentityOption picks the strategy from the naming options. Each strategy reads
 * its settings from the naming actions in its constructor and applies them in identifyBackEnd.
 * Every strategy forwards its name, actions, options and enabled flag to the wrapped controller
 * option.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util.UriOperations;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendIdentityHelper {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.backendid.Helper");

    /**
     * Creates the identity option matching the naming options of the given backend identity option.
     * When several naming options are enabled, the last one wins; returns null when none is enabled.
     */
    public static AgentBackendIdentityOption createAgentBackendIdentityOption(BackendIdentityOption backendIdentityOption) {
        AgentBackendIdentityOption idOption = null;
        for (NameValuePair currOption : backendIdentityOption.getNamingOptions()) {
            // Option names are matched case-sensitively while the "true" value is compared
            // ignoring case; a null option name would throw here.
            if (currOption.getName().equals("use-entire-string")
                    && StringOperations.eqIgnoresCase(currOption.getValue(), "true"))
                idOption = new CompleteStringIdentityOption(backendIdentityOption);
            else if (currOption.getName().equals("use-segments")
                    && StringOperations.eqIgnoresCase(currOption.getValue(), "true"))
                idOption = new SegmentIdentityOption(backendIdentityOption);
            else if (currOption.getName().equals("use-regexp")
                    && StringOperations.eqIgnoresCase(currOption.getValue(), "true"))
                idOption = new RegexIdentityOption(backendIdentityOption);
            else if (currOption.getName().equals("use-getter-chain")
                    && StringOperations.eqIgnoresCase(currOption.getValue(), "true"))
                idOption = new GetterChainIdentityOption(backendIdentityOption);
        }
        return idOption;
    }

    public static class RegexIdentityOption implements BackendIdentityHelper.AgentBackendIdentityOption {
        /**
         * Group numbers parsed from the comma-separated "regexp-groups" action; while null,
         * identifyBackEnd returns null.
         */
        private int[] regexGroups;
        /**
         * Compiled once in the constructor, so an invalid pattern makes construction throw a
         * PatternSyntaxException.
         */
        Pattern regex;
        BackendIdentityOption option;
        public static final String DEFAULT_MERGE_DELIM = "-";

        @Override
        public String getMergeDelim(){
            return mergeDelim;
        }

        private String mergeDelim = DEFAULT_MERGE_DELIM;

        public RegexIdentityOption(BackendIdentityOption inputOption) {
            option = inputOption;
            // Every action is scanned with no early exit, so a repeated action name keeps its last
            // value.
            for (NameValuePair currAction : option.getNamingActions()) {
                if (currAction.getName().equals("regexp"))
                    regex = Pattern.compile(currAction.getValue());
                if (currAction.getName().equals("regexp-groups"))
                    regexGroups = StringOperations.parseCommaSeparatedStringAsIntArray(currAction.getValue());
                if(currAction.getName().equals("merge-delimiter"))
                    mergeDelim = currAction.getValue();
            }
        }

        public String getName() {
            return option.getName();
        }

        public NameValuePair[] getNamingActions() {
            return option.getNamingActions();
        }

        public NameValuePair[] getNamingOptions() {
            return option.getNamingOptions();
        }

        public boolean isEnabled() {
            return option.isEnabled();
        }

        public Pattern getRegex() {
            return regex;
        }

        public int[] getRegexGroups() {
            return regexGroups;
        }

        public String identifyBackEnd(String runtimeValue) {
            // Both a pattern and a group list are required; without either no name is produced.
            if (regex == null || regexGroups == null)
                return null;
            Matcher m = regex.matcher(runtimeValue);
            if (m.matches()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < regexGroups.length; ++i) {
                    // A group that did not take part in the match yields null, which StringBuilder
                    // appends as the text "null"; a group number above the pattern's group count
                    // throws.
                    sb.append(m.group(regexGroups[i]));
                    if (i < regexGroups.length - 1)
                        sb.append(mergeDelim);
                }
                return sb.toString();
            }
            return null;

        }
    }


    /**
     * Uses the runtime value unchanged as the backend name; the merge delimiter is fixed at "-".
     */
    private static class CompleteStringIdentityOption implements AgentBackendIdentityOption {
        BackendIdentityOption option;
        public static final String DEFAULT_MERGE_DELIM = "-";

        public String getName() {
            return option.getName();
        }

        public String getMergeDelim() {
            return DEFAULT_MERGE_DELIM;
        }

        public CompleteStringIdentityOption(BackendIdentityOption inputOption) {
            option = inputOption;
        }

        public String identifyBackEnd(String runtimeValue) {
            return runtimeValue;
        }

        public NameValuePair[] getNamingActions() {
            return option.getNamingActions();
        }

        public NameValuePair[] getNamingOptions() {
            return option.getNamingOptions();
        }

        public boolean isEnabled() {
            return option.isEnabled();
        }
    }

    private static class SegmentIdentityOption implements AgentBackendIdentityOption {
        BackendIdentityOption option;
        public static final String DEFAULT_MERGE_DELIM = "-";

        String mergeDelimiter = DEFAULT_MERGE_DELIM;
        /**
         * Segment count for first-n and last-n modes; stays -1 until a "segment-count" action sets
         * it.
         */
        int cSegments = -1;
        boolean findFirstN = false;
        boolean findLastN = false;
        boolean findSegmentNumbers = false;
        /**
         * Only the first character of a configured split delimiter is used; "/" is the default.
         */
        char splitDelimiter = '/';
        char segmentNumberDelimiter = ',';
        String segmentNumbers = "";
        /**
         * Set only when processSegment finishes without an exception; while false, identifyBackEnd
         * returns null.
         */
        boolean initiailized = false;
        boolean multiple = false;
        /**
         * Filled when the "segment-numbers" value contains a comma; otherwise oneSegmentNumber
         * holds the single number, or -1 if it did not parse.
         */
        int[] identifiedSegmentNumbers;
        int oneSegmentNumber = -1;


        public SegmentIdentityOption(BackendIdentityOption inputOption) {
            option = inputOption;
            processSegment();
        }


        public String getName() {
            return option.getName();
        }

        public String getMergeDelim() {
            return mergeDelimiter;
        }

        public NameValuePair[] getNamingActions() {
            return option.getNamingActions();
        }

        public NameValuePair[] getNamingOptions() {
            return option.getNamingOptions();
        }

        public boolean isEnabled() {
            return option.isEnabled();
        }

        public String identifyBackEnd(String runtimeValue) {

            // A merge delimiter equal to "-" (the default or set explicitly) is replaced by the
            // split delimiter, so segments are rejoined as they appeared, e.g. "/a/b" rather than
            // "-a-b".
            String actualMergeDelimiter = mergeDelimiter.equals(DEFAULT_MERGE_DELIM) ? String.valueOf(splitDelimiter) : mergeDelimiter;

            if (!initiailized)
                return null;
            // More than one segment-type action can set several flags, so the order here decides:
            // first-n, then last-n, then custom numbers, else the whole value.
            if (findFirstN)
                return getFirstNSegmentName(runtimeValue,
                        cSegments,
                        splitDelimiter,
                        actualMergeDelimiter);
            else if (findLastN)
                return getLastNSegmentName(runtimeValue,
                        cSegments,
                        splitDelimiter,
                        actualMergeDelimiter);
            else if (findSegmentNumbers) {
                // A single number, or a list that parsed to one entry or none, uses
                // oneSegmentNumber; -1 means the number could not be read, so no name is produced.
                if (identifiedSegmentNumbers == null || identifiedSegmentNumbers.length <= 1) {
                    if (oneSegmentNumber == -1)
                        return null;
                    else
                        return UriOperations.getSegment(runtimeValue, oneSegmentNumber, splitDelimiter);
                } else {
                    return getSpecificSegmentName(runtimeValue,
                            identifiedSegmentNumbers,
                            splitDelimiter,
                            actualMergeDelimiter);
                }
            } else
                return runtimeValue;


        }

        private void processSegment() {

            // Misconfigured naming actions are logged and skipped so they do not crash the agent;
            // the option then stays uninitialized.
            try {
                for (NameValuePair currAction : option.getNamingActions()) {

                    // Values are compared case-sensitively, and a null action name or value throws
                    // here; that is caught below.
                    if (currAction.getName().equals("segment-type") && currAction.getValue().equals("first-n"))
                        findFirstN = true;
                    if (currAction.getName().equals("segment-type") && currAction.getValue().equals("last-n"))
                        findLastN = true;
                    if (currAction.getName().equals("segment-type") && currAction.getValue().equals("custom"))
                        findSegmentNumbers = true;
                    if (currAction.getName().equals("segment-count"))
                        cSegments = StringOperations.safeParseInteger(currAction.getValue());
                    if (currAction.getName().equals("split-delimiter")
                            && StringOperations.isNotEmpty(currAction.getValue())) {
                        // A multi-character delimiter keeps only its first character.
                        char[] delimiter = currAction.getValue().toCharArray();
                        splitDelimiter = delimiter[0];
                    }
                    if (currAction.getName().equals("merge-delimiter")
                            && StringOperations.isNotEmpty(currAction.getValue()))
                        mergeDelimiter = currAction.getValue();
                    if (currAction.getName().equals("segment-numbers")) {
                        segmentNumbers = currAction.getValue();
                        char[] chars = segmentNumbers.toCharArray();
                        // A comma anywhere in the value switches to the multiple-number path.
                        for (char aChar : chars) {
                            if (aChar == segmentNumberDelimiter) {
                                multiple = true;
                                break;
                            }
                        }
                        if (multiple) {
                            identifiedSegmentNumbers = StringOperations.parseCommaSeparatedStringAsIntArray(segmentNumbers, String.valueOf(segmentNumberDelimiter));
                        } else {
                            oneSegmentNumber = StringOperations.safeParseInteger(segmentNumbers, -1);
                        }
                    }

                }
                initiailized = true;
                if (logger.isDebugEnabled())
                    logger.debug(" After process segments "
                            + getName()
                            + " split delimiter "
                            + splitDelimiter
                            + " merge delimiter "
                            + mergeDelimiter
                            + " identified segment numbers "
                            + CollectionHelper.intArrayToString(identifiedSegmentNumbers)
                            + " one segment "
                            + oneSegmentNumber
                            + " cSegments "
                            + cSegments
                            + " find first N "
                            + findFirstN
                            + " find last N "
                            + findLastN
                            + " find segments numbers "
                            + findSegmentNumbers
                            + " segment numbers "
                            + segmentNumbers
                            + " multiple segments "
                            + multiple);
            } catch (Exception ex) {
                // Logged only at trace level; the fields set before the failure remain but
                // initiailized stays false, so this option never names a backend.
                logger.trace(" User Error: The match condition has a property which has not been selected in naming, or the delimiter was not found. Going to skip the rule" + ex.getMessage());
            }
        }

        /**
         * For "/a/b/c" with N=2 and merge "/", the split gives "", "a", "b", "c". The leading
         * empty segment raises N to 3, so the result is "" + "/a" + "/b" = "/a/b". Without a
         * leading delimiter, "a/b/c" gives "a/b".
         */
        private static String getFirstNSegmentName(String inputString, int noOfSegments, char segmentDelimiter, String mergeDelimiter) {
            // Pattern.quote makes the delimiter match literally, so characters such as "." or "|"
            // split correctly.
            String[] strings = StringRegexOperations.split(inputString, Pattern.quote(String.valueOf(segmentDelimiter)));
            if (strings.length == 0)
                return inputString;
            if (strings[0].length() == 0)// Meaning start with a delimiter
                ++noOfSegments;
            StringBuilder b = new StringBuilder(strings[0]);
            // An N of 1 or less keeps only the first segment, and an N larger than the segment
            // count keeps them all.
            for (int i = 1; i < noOfSegments && i < strings.length; ++i) {
                b.append(mergeDelimiter);
                b.append(strings[i]);
            }

            // An empty result, such as N of 0 with a leading delimiter, falls back to the whole
            // input.
            if (b.length() == 0)
                return inputString;
            return b.toString();
        }

        /**
         * For "a/b/c" with N=2, start is 3-2=1, "b" is appended bare and "/c" follows, giving
         * "b/c". When there are fewer segments than N, every segment is kept starting from the
         * first.
         */
        private static String getLastNSegmentName(String inputString, int noOfSegments, char segmentDelimiter, String mergeDelimiter) {
            StringBuilder b = new StringBuilder();
            String[] strings = StringRegexOperations.split(inputString, Pattern.quote(String.valueOf(segmentDelimiter)));
            if (strings.length == 0)
                return inputString;
            int start;
            if (strings.length < noOfSegments) {
                b.append(strings[0]);
                start = 1;
            } else {
                start = (strings.length - noOfSegments);
                // When the first segment is empty (a leading delimiter) or N is 0 or less, every kept
                // segment is preceded by the merge delimiter, so "/a/b" with N=2 gives "/a/b".
                if (!(noOfSegments <= 0 || strings[0].length() == 0)) {
                    b.append(strings[start]);
                    ++start;
                }

            }
            for (; start < strings.length; ++start) {
                b.append(mergeDelimiter);
                b.append(strings[start]);
            }

            // Keep one merge delimiter for each trailing split delimiter
            for (int i = inputString.length() - 1; i > -1; --i) {
                if (inputString.charAt(i) == segmentDelimiter)
                    b.append(mergeDelimiter);
                else
                    break;
            }

            // Fall back to the whole input when nothing was collected.
            if (b.length() == 0)
                return inputString;
            return b.toString();
        }

        /**
         * The split is used only to bound the segment numbers; each segment itself is fetched with
         * UriOperations.getSegment.
         */
        private static String getSpecificSegmentName(String inputString, int[] identifiedSegNums, char splitDelimiter, String mergeDelimiter) {
            StringBuilder sb = new StringBuilder();
            boolean firstSegment = true;
            String[] strings = StringRegexOperations.split(inputString, Pattern.quote(String.valueOf(splitDelimiter)));

            for (int i = 0; i < identifiedSegNums.length; i++) {
                int segmentNumber = identifiedSegNums[i];
                String segment = UriOperations.getSegment(inputString, segmentNumber, splitDelimiter);
                // zero based indexing has been used.
                if (segmentNumber >= strings.length)
                    break;
                // Segments the lookup cannot provide are skipped without adding a delimiter.
                if (segment == null) {
                    continue;
                }
                if (firstSegment) {
                    sb.append(segment);
                    firstSegment = false;
                } else {
                    sb.append(mergeDelimiter);
                    sb.append(segment);
                }
            }

            // When no segment was collected the whole input is returned, so this mode never yields
            // an empty name.
            if (sb.length() == 0)
                return inputString;

            return sb.toString();
        }
    }

    /**
     * Names the backend from whatever the reflection helper returns when given the runtime value
     * and the configured getter chain.
     */
    public static class GetterChainIdentityOption implements AgentBackendIdentityOption {
        BackendIdentityOption option;
        private String getterChain;

        public static final String DEFAULT_MERGE_DELIM = "-";

        public GetterChainIdentityOption(BackendIdentityOption inputOption) {
            option = inputOption;
            // Only the first "getter-chain" action is used; without one the constructor throws,
            // and that exception propagates out of createAgentBackendIdentityOption.
            for (NameValuePair currAction : option.getNamingActions()) {
                if (currAction.getName().equals("getter-chain")) {
                    getterChain = currAction.getValue();
                    break;
                }
            }
            if (getterChain == null)
                throw new IllegalArgumentException("getter chain id option does not contain the action");
        }

        public String getMergeDelim(){
            return DEFAULT_MERGE_DELIM;
        }

        public String getName() {
            return option.getName();
        }

        public String identifyBackEnd(String runtimeValue) {
            return processGetterChain(runtimeValue);
        }

        private String processGetterChain(String runtimeValue) {
            // The Object cast selects String.valueOf(Object), which turns a null result into the
            // text "null" instead of failing as the char[] overload would.
            return String.valueOf((Object) ReflectionUtility.invokeSimpleGetterRecursiveWithString(runtimeValue, getterChain));
        }

        public NameValuePair[] getNamingActions() {
            return option.getNamingActions();
        }

        public NameValuePair[] getNamingOptions() {
            return option.getNamingOptions();
        }

        public boolean isEnabled() {
            return option.isEnabled();
        }
    }

    /**
     * Common view of a backend naming strategy; identifyBackEnd may return null when a regex or
     * segment option is not set up or does not match.
     */
    public interface AgentBackendIdentityOption {

        public boolean isEnabled();

        public String identifyBackEnd(String runtimeValue);

        public String getName();

        String getMergeDelim();

        public NameValuePair[] getNamingActions();

        public NameValuePair[] getNamingOptions();

    }
}
