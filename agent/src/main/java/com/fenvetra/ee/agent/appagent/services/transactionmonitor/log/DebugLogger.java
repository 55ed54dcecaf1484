/*
 * Writes a log line describing the transaction context that a transaction monitor currently holds,
 * and writes nothing when there is none. The public entry fixes the level at DEBUG and hands off
 * to a private helper. The helper fetches the current transaction, skips a null one and formats
 * method name, tag, the object's string form and its hash code into one message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.log;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class DebugLogger {
    public static void logDebugContexts(IADLogger logger, String methodName, ITransactionMonitor txMonitor) {
        logContexts(logger, ADLevel.DEBUG, methodName, txMonitor);
    }

    private static void logContexts(IADLogger logger, ADLevel traceLevel, String methodName, ITransactionMonitor txMonitor) {
        // Get the currently active context
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc != null) {
            logEntry(logger, traceLevel, ctc, methodName, "ctc");
        }
    }

    private static <T> void logEntry(IADLogger logger, ADLevel traceLevel, T t, String methodName, String type) {
        StringBuilder builder = new StringBuilder();
        // For method "begin" and tag "ctc" the message starts "begin - ctc - ctc=" followed by the
        // object's toString.
        builder.append(methodName).append(" - ").append(type).append(" - ").append(type).append("=").append(t);
        // Hash code is added only for a non-null object, because calling it on null would throw.
        if (t != null) {
            builder.append(", hash=" + t.hashCode());
        }
        logger.log(traceLevel, builder.toString());
    }
}
