/*
 * Builds a lookup of ignored-exception entries from two parallel arrays. Entries are keyed by the
 * text before their first colon. Entries that share a key share one IgnoreExceptionConfig, which
 * is updated with each full entry and the pattern at the same index. A flag records whether any
 * update returned true, and allExceptionsWildcardPresent reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashMap;

public class IgnoreExceptionsConfiguration {
    /**
     * Keyed by the class-name part of each entry; starts sized for one entry and stays empty when
     * the name array is null.
     */
    HashMap<String, IgnoreExceptionConfig> ignoredExceptions = new HashMap<String, IgnoreExceptionConfig>(1);
    boolean allExceptionsWildcardPresentField = false;

    /**
     * Changes the caller's name array: null entries are replaced in place with "*", which then
     * becomes their key.
     */
    public IgnoreExceptionsConfiguration(String[] ignoredExceptionClassNames, StringMatch[] ignoredMsgPatterns) {
        if (ignoredExceptionClassNames == null) {
            return;
        }

        // An empty pattern array counts as no patterns, so each entry gets a null pattern instead
        // of failing the length check.
        if (ignoredMsgPatterns != null && ignoredMsgPatterns.length == 0) {
            ignoredMsgPatterns = null;
        }

        if (ignoredMsgPatterns != null && ignoredExceptionClassNames.length != ignoredMsgPatterns.length) {
            throw new IllegalArgumentException("The sizes of ignoredExceptionClasses[" + ignoredExceptionClassNames.length + "] and ignoredMsgPatterns[" + ignoredMsgPatterns.length + "] arrays are not equal");
        }

        for (int i = 0; i < ignoredExceptionClassNames.length; i++) {
            IgnoreExceptionConfig ignoreExceptionConfig = null;
            String className = null;
            if (ignoredExceptionClassNames[i] == null) {
                ignoredExceptionClassNames[i] = "*";
            }
            // For "java.io.IOException:x" the key is "java.io.IOException"; with no colon the
            // whole entry is the key.
            int j = ignoredExceptionClassNames[i].indexOf(":");
            if (j < 0) {
                j = ignoredExceptionClassNames[i].length();
            }
            className = ignoredExceptionClassNames[i].substring(0, j);

            StringMatch pattern = (ignoredMsgPatterns != null) ? ignoredMsgPatterns[i] : null;
            ignoreExceptionConfig = ignoredExceptions.get(className);
            if (ignoreExceptionConfig == null) {
                ignoreExceptionConfig = new IgnoreExceptionConfig();
                boolean wildcardMatch = ignoreExceptionConfig.update(ignoredExceptionClassNames[i], pattern);
                if (wildcardMatch) {
                    allExceptionsWildcardPresentField = true;
                }
                ignoredExceptions.put(className, ignoreExceptionConfig);
            } else {
                boolean wildcardMatch = ignoreExceptionConfig.update(ignoredExceptionClassNames[i], pattern);
                if (wildcardMatch) {
                    allExceptionsWildcardPresentField = true;
                }
            }
        }
    }

    public boolean allExceptionsWildcardPresent() {
        return allExceptionsWildcardPresentField;
    }
}
