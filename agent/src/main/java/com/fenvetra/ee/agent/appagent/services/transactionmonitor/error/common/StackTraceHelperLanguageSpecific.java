/*
 * Hashes a stack-frame array with CollectionHelper's Java-style array hash, for
 * StackTraceHelper.getHashCode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.util.collections.CollectionHelper;

public class StackTraceHelperLanguageSpecific {
     static int getSteArrayHashCode(StackTraceElement[] identifyingFrames) {
        return CollectionHelper.getJavaAlgorithmArrayHashCode(identifyingFrames);
    }
}
