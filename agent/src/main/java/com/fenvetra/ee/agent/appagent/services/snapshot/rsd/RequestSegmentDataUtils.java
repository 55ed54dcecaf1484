package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;

/**
 * A collection of utility classes supporting the <code>RequestSegmentDataReporter</code>.
 *
 */
public class RequestSegmentDataUtils {
    /**
     * Number of characters after which the error message summary is truncated
     */
    private static final int MAX_MESSAGE_SIZE = 256;

    /**
     * Scheduled by the reporter once a minute to reset the RSD queue's size tracking.
     */
    protected static class QueueSizeResetTask implements IAgentRunnable {
        private final RequestSegmentDataQueue rsdQueue;

        public QueueSizeResetTask(RequestSegmentDataQueue rsdQueue) {
            this.rsdQueue = rsdQueue;
        }

        @Override
        public void run() {
            rsdQueue.resetSize();
        }
    }


    /**
     * Creates a summary message for the specified RSD using the logged error messages and stores
     * it to the RSD summary property.
     *
     * @param reason the problem that led up to any error messages
     */
    public static void setRSDSummaryMessage(RequestSegmentData rsd, String reason) {
        NameValuePair[] errorMessages = rsd.getLogMessages();

        if (errorMessages != null && errorMessages.length > 0) {
            // Create the summary of the error messages
            StringBuilder errorMsgSummary = new StringBuilder(MAX_MESSAGE_SIZE);
            // The limit is checked after appending, so a single message can exceed 256 characters
            // before "..." is added.
            for (NameValuePair errorMessage : errorMessages) {
                errorMsgSummary.append(errorMessage.getValue());

                // Make sure the text does not exceed the max allowed error summary
                if (errorMsgSummary.length() > MAX_MESSAGE_SIZE) {
                    errorMsgSummary.append("...");
                    break;
                }
            }

            StringBuilder sb = new StringBuilder();

            // Get existing summary message
            String rsdSummary = rsd.getSummary();
            if (rsdSummary != null) {
                rsdSummary = rsdSummary.trim();
            }
            String errorSummary = errorMsgSummary.toString().trim();

            if (rsdSummary != null) {
                sb.append(rsdSummary);
            }
            // The separator is added only when both parts are non-empty.
            if (!StringOperations.isEmpty(rsdSummary) && errorSummary.length() > 0) {
                sb.append(" - ");
            }
            // The untrimmed error text is appended, though trimmed text decided the separator.
            sb.append(errorMsgSummary.toString());
            rsd.setSummary(sb.toString());
        } else {
            // If there is no summary message and no error messages, go ahead and give this RSD
            // the reason property for the summary.
            if (StringOperations.isEmpty(rsd.getSummary())) {
                rsd.setSummary(reason);
            }
        }
    }


    /**
     * Removes any invalid exit calls from the passed list and detaches
     * them from their respective atomic call elements.
     *
     * @param exitCalls initial exit calls that may be invalid
     */
    public static SnapshotExitCall[] filterInvalidExitCalls(SnapshotExitCall[] exitCalls, IADLogger logger) {
        // A null array throws NullPointerException; an empty array yields an empty result.
        ArrayList<SnapshotExitCall> validExitCalls = new ArrayList<SnapshotExitCall>(exitCalls.length);

        // Keep valid exit calls; detach invalid ones from their call element
        for (int i = 0; i < exitCalls.length; i++) {
            SnapshotExitCall exitCall = exitCalls[i];

            // Valid calls keep their original order.
            if (exitCall.isValid()) {
                validExitCalls.add(exitCall);
            } else if (exitCall.getCallElement() != null) {
                exitCall.getCallElement().removeExitCall(exitCall, logger);
            }
        }

        return validExitCalls.toArray(new SnapshotExitCall[validExitCalls.size()]);
    }
}
