/*
 * Builds the fixed prefix for error messages, naming the current async activity.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;

public class ErrorMsgUtil {
    public static String getErrorMsgPrefix(ICurrentTransactionContextBase currentThreadContext) {
        StringBuilder sb = new StringBuilder();
        sb.append("In async activity : ");
        // When the activity name is null, the result is just "In async activity : " with no name
        // after it.
        if (currentThreadContext.getActivityName() != null) {
            sb.append(currentThreadContext.getActivityName());
        }
        return sb.toString();
    }
}
