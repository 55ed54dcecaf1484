/*
 * Holds timing data for one Akka message: dispatch time, time in mailbox, processing time and a
 * consume flag. createAkkaMetricPayload parses a "DT=<millis>" header, and
 * getMessageDispatchTimeInMillisWithHeaderAsString writes the same format, so the two round-trip.
 * The received time is derived as dispatch time plus mailbox time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Container object to keep track of important information which is
 * used for generating Akka metrics.
 **/

public class AkkaMetricPayload implements RequestDataStoreMetadata {

    /**
     * Key written before "=" in the dispatch-time header and expected back when parsing it.
     */
    public static final String DISPATCH_TIME_IDENTIFIER = "DT";

    private volatile long messageDispatchTimeInMillis;
    private long timeInMailBoxInMillis;
    private long processingTimeInMillis;
    private volatile boolean consume;

    public AkkaMetricPayload(final boolean consume) {
        this.consume = consume;
    }

    /**
     * Factory method which creates the metrics payload from a "DT=&lt;millis&gt;" header.
     *
     * @return the payload, or null if the header is empty or cannot be parsed
     */
    public static AkkaMetricPayload createAkkaMetricPayload(final String messageDispatchHeader, final IADLogger logger) {
        AkkaMetricPayload instance = null;

        if (StringOperations.isNotEmpty(messageDispatchHeader)) {
            final String[] tokens = messageDispatchHeader.split("=");
            // Tokens are trimmed, so " DT = 42 " parses to 42. "DT=" splits into one token,
            // because split drops trailing empty strings, and "DT=1=2" into three, so both return
            // null.
            if (tokens.length == 2 && DISPATCH_TIME_IDENTIFIER.equals(tokens[0].trim())) {
                try {
                    // A non-numeric value such as "DT=abc" throws here. The error is logged and
                    // null is returned.
                    long messageDispatchTime = Long.parseLong(tokens[1].trim());

                    // Parsed payloads start with consume false. Only enableConsume can turn it on
                    // later.
                    instance = new AkkaMetricPayload(false);
                    instance.setMessageDispatchTimeInMillis(messageDispatchTime);
                } catch (NumberFormatException nfe) {
                    logger.error("Unable to parse the dispatch time header", nfe);
                }
            }
        }

        return instance;
    }

    public void setMessageDispatchTimeInMillis(long messageDispatchTimeInMillis) {
        this.messageDispatchTimeInMillis = messageDispatchTimeInMillis;
    }

    public long getMessageDispatchTimeInMillis() {
        return messageDispatchTimeInMillis;
    }

    public void setTimeInMailBoxInMillis(long timeInMailBoxInMillis) {
        this.timeInMailBoxInMillis = timeInMailBoxInMillis;
    }

    public long getTimeInMailBoxInMillis() {
        return timeInMailBoxInMillis;
    }

    public long getMessageReceivedTimeInMillis(){
        // Example: with dispatch 1000 and mailbox 25, the received time is 1025. Before the
        // mailbox time is set, it equals the dispatch time.
        return messageDispatchTimeInMillis + timeInMailBoxInMillis;
    }

    public String getMessageDispatchTimeInMillisWithHeaderAsString() {
        // Writes "DT=" followed by the dispatch time, for example "DT=1000", which
        // createAkkaMetricPayload parses back to the same value.
        StringBuilder builder = new StringBuilder(AkkaMetricPayload.DISPATCH_TIME_IDENTIFIER).append("=").append(
                        String.valueOf(messageDispatchTimeInMillis));
        return builder.toString();
    }

    public long getProcessingTimeInMillis() {
        return processingTimeInMillis;
    }

    public void setMessageProcessingTimeInMillis(long processingTimeInMillis) {
        this.processingTimeInMillis = processingTimeInMillis;
    }

    /**
     * Only switches on: no method turns consume back to false after construction.
     */
    public void enableConsume(){this.consume = true;}

    public boolean canConsume(){return consume;}
}
