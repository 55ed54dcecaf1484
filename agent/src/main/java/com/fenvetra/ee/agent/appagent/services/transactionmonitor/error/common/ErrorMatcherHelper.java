package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Cleans up the sorted config string list by removing entries that start with a
 * preceding entry followed by ":"
 */
@SuppressWarnings({"UnnecessaryFullyQualifiedName"})
public class ErrorMatcherHelper {

    // Expects a sorted list so that extensions directly follow their prefix. With "A", "A:B",
    // "A:C", "B", both "A:" entries are removed. The base stays fixed while entries are removed,
    // so nested extensions of a removed entry go as well.
    static void cleanup(ArrayList<String> configStringsList) {
        String base = null;
        Iterator<String> t = configStringsList.iterator();
        while (t.hasNext()) {
            String token = t.next();
            if (base == null) {
                base = token;
            } else {
                // The ":" suffix stops "AB" from being treated as an extension of "A".
                if (token.startsWith(base + ":")) {
                    t.remove();
                } else {
                    base = token;
                }
            }
        }
    }
}
