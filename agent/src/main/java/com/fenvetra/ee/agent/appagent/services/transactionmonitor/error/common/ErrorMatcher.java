/*
 * Decides whether a throwable matches configured exception patterns. setExceptionStrings parses
 * each entry: a bare class name becomes a top-level match, while "Outer:Cause1:Cause2" becomes a
 * cause chain stored under Outer. matches first checks the thrown class name against the top-level
 * set, then tries each chain stored for it, walking getCause() and requiring consecutive exact
 * name matches starting at the direct cause. Before parsing, entries are sorted, and any entry
 * that begins with the preceding kept entry plus ":" is dropped, because the broader entry matches
 * every throwable the dropped one would.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to match the exception array and detects agent processing errors.
 */
@SuppressWarnings({"UnnecessaryFullyQualifiedName"})
public class ErrorMatcher {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorMatcher");

    // Added to on every setExceptionStrings call and never cleared, whereas nestedExceptions is
    // replaced whole.
    private Set<String> topLevelExceptions = new HashSet<String>();
    // Wrapper class name to its cause chains, each chain listing class names from the direct cause
    // outward.
    private Map<String, String[][]> nestedExceptions = new HashMap<String, String[][]>();

    /**
     * Call this method with the current exception to see it matches the monitored exceptions.
     * Basically we need to match className and and cause classes in their hierarchy.
     *
     * @param t the throwable to match
     * @return true if the throwable matches
     */
    public boolean matches(Throwable t) {
        // Names are compared exactly, so a subclass of a configured exception does not match.
        String exceptionClass = ReflectionUtilityCommon.getName(t.getClass());
        if (topLevelExceptions.contains(exceptionClass)) {
            if (logger.isTraceEnabled()) {
                logger.trace(exceptionClass + " matches top level classes, return true");
            }
            return true;
        }
        // Without a cause, no chain can match, so nested lookup is skipped.
        if (t.getCause() != null && nestedExceptions.containsKey(exceptionClass)) {
            if (logger.isTraceEnabled()) {
                logger.trace("nestedExceptions contain " + exceptionClass);
            }

            String[][] lists = nestedExceptions.get(exceptionClass);
            for (String[] causes : lists) {
                // Each chain restarts from the direct cause. For chain [Y, Z] and X caused by Y
                // caused by Z, Y matches at i=0, the walk moves to Z, Z matches at the last index
                // and the method returns true.
                Throwable tCauseObject = t.getCause();
                int i = 0;
                while (i < causes.length) {
                    // The cause chain ran out before the configured one did, e.g. X caused only by
                    // Y against [Y, Z]; the next chain is tried.
                    if (tCauseObject == null) break;
                    String runtimeCauseName = ReflectionUtilityCommon.getName(tCauseObject.getClass());
                    if (logger.isTraceEnabled()) {
                        logger.trace("runtime cause name: " + runtimeCauseName);
                    }

                    if (runtimeCauseName.equals(causes[i])) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("runtime cause matches: " + causes[i]);
                        }
                        // Causes deeper than the configured chain are ignored once its last
                        // element matches.
                        if (i == (causes.length - 1)) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("end of cause chain. return true");
                            }
                            return true; // arrived at the end of the chain to match
                        }
                        tCauseObject = tCauseObject.getCause();
                        ++i;
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("runtime cause does not match: " + causes[i]);
                        }
                        // A mismatch ends this chain at once: causes must match in consecutive
                        // order, with no skipping of intermediate wrappers.
                        break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * This method converts the raw exception strings into an array to store to be matched against the stack traces.
     */
    public void setExceptionStrings(String[] configStringsArr) {
        // Chains are gathered in lists per wrapper and converted to arrays only at the end.
        Map<String, List<String[]>> localNestedExceptions = new HashMap<String, List<String[]>>();
        List<String> configStrings = cleanup(configStringsArr);
        for (String oneConfig : configStrings){
            // Entries without ":" are stored untrimmed; those with ":" are trimmed through
            // splitSingleString.
            if (oneConfig.contains(":")) {
                if (logger.isTraceEnabled()) {
                    logger.trace("processing [" + oneConfig + "]");
                }

                String[] tokens = splitSingleString(oneConfig);
                String wrappedException = tokens[0];
                // An entry such as "A:" or "A: " splits to the single token A and is treated as
                // top-level.
                if (tokens.length == 1) { // simple exception
                    topLevelExceptions.add(wrappedException);
                } else {
                    List<String[]> list = localNestedExceptions.get(wrappedException);
                    if (list == null) {
                        list = new ArrayList<String[]>(2);
                        localNestedExceptions.put(wrappedException, list);
                    }
                    // Drops the wrapper token: tokens [A, B, C] give chain [B, C] under A.
                    String[] causeChain = new String[tokens.length - 1];
                    for (int i = 1; i < tokens.length; i++) {
                        causeChain[i - 1] = tokens[i];
                    }
                    list.add(causeChain);
                }
            } else {
                topLevelExceptions.add(oneConfig);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Processed exceptions:");
        }
        print(localNestedExceptions);

        Map<String, String[][]> localNested = new HashMap<String, String[][]>();
        for (String exceptionStr : localNestedExceptions.keySet()) {
            localNested.put(exceptionStr, CollectionHelper.collectionToArray(localNestedExceptions.get(exceptionStr), new String[0][0]));
        }
        nestedExceptions = localNested;
    }

    // Trims each token and drops empty ones, so " A : : B " yields [A, B].
    private String[] splitSingleString(String str) {
        String[] splitStrs = StringRegexOperations.split(str, ":");
        List<String> sanitized = new ArrayList<String>(splitStrs.length);
        for (String s: splitStrs) {
            String trimmedStr = s.trim();
            if (!trimmedStr.equals("")) {
                sanitized.add(trimmedStr);
            }
        }

        return CollectionHelper.collectionToArray(sanitized, new String[sanitized.size()]);
    }

    private void print(Map<String, List<String[]>> nestedExceptions) {
        if (!logger.isDebugEnabled()) return;
        for (String s : nestedExceptions.keySet()) {
            StringBuilder buffer = new StringBuilder(s);
            buffer.append("\n");
            for (String[] strings : nestedExceptions.get(s)) {
                buffer.append("    ");
                for (String str : strings) {
                    buffer.append(str).append(" : ");
                }
            }
            logger.debug(buffer.toString());
        }
    }

    // Works on a copy, leaving the caller's array unchanged. Sorting puts an entry such as "A"
    // ahead of "A:B" so the helper can compare each entry with the last one kept.
    private List<String> cleanup(String[] configStrings) {
        for (String configString : configStrings) {
            if (logger.isTraceEnabled()) {
                logger.trace(configString);
            }
        }

        ArrayList<String> configStringsList = new ArrayList<String>(configStrings.length);
        for (String configString : configStrings) {
            configStringsList.add(configString);
        }

        CollectionHelper.sort(configStringsList);

        if (logger.isTraceEnabled()) {
            logger.trace("\nSorted:");
        }
        for (String s : configStringsList) {
            if (logger.isTraceEnabled()) {
                logger.trace(s);
            }
        }

        // For the sorted list [A, A:B, C:D], A:B begins with "A:" and is removed, leaving [A,
        // C:D].
        ErrorMatcherHelper.cleanup(configStringsList);

        if (logger.isTraceEnabled()) {
            logger.trace("\nCleaned up:");
        }
        for (String s : configStringsList) {
            if (logger.isTraceEnabled()) {
                logger.trace(s);
            }
        }
        if (logger.isTraceEnabled()) logger.trace("");

        return configStringsList;
    }
}
