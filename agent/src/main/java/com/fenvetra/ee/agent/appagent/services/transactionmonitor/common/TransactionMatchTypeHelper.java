/*
 * Reports a rule match for both MATCH and DEFERRED, and false for NO_MATCH or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class TransactionMatchTypeHelper {

    public static boolean matchRule(TransactionMatchType type) {
        return type == TransactionMatchType.MATCH || type == TransactionMatchType.DEFERRED;
    }
}
