package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceLengthLimiter;
import com.fenvetra.ee.service.analytics.common.Util;
import com.fenvetra.ee.service.analytics.workspace.Workspace;
import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * Opens and closes one business transaction record in the workspace:
 * <pre>
 * {"eventTimestamp":"...","application":"...","applicationId":"...","transactionName":"...",
 *  "transactionId":N,"requestGUID":"...","segments":[{ ...fields of the other spies... }]}
 * </pre>
 * The events service merges the segments of records that share a requestGUID, so each tier sends
 * its own segment. commit() closes the record and hands it to the writer; abort() throws it away.
 */
public class HeaderFooterSpy extends DynamicFieldSpy {

    /**
     * Closes, in order, the segment object, the "segments" array and the record object that
     * start() opened.
     */
    private static final String FOOTER = "}]}";

    final IADLogger logger;
    /** The application fields are the same for every record, so they are built once. */
    final String applicationFragment;

    public HeaderFooterSpy(IADLogger logger, String applicationName, String applicationId) {
        super(new CharSequenceLengthLimiter());
        this.logger = logger;
        StringBuilder fragment = new StringBuilder();
        // Each fragment starts with a comma because it always follows the eventTimestamp field,
        // which is written first.
        fragment.append(",\"application\":");
        appendNullable(fragment, applicationName);
        fragment.append(",\"applicationId\":");
        appendNullable(fragment, applicationId);
        this.applicationFragment = fragment.toString();
    }

    /**
     * Starts a new record, dropping anything left in the workspace from an earlier one.
     */
    void start(Workspace workspace, ICurrentTransactionContext txnContext) {
        // Clears leftovers first, so an earlier record that was never committed or aborted cannot
        // end up in front of this one.
        workspace.discardStringBuilder();
        StringBuilder sb = workspace.getStringBuilder();
        sb.append("{\"eventTimestamp\":\"").append(Util.DATE_TIME_FORMATTER.format(ClockUtils.getCurrentTime())).append('"');
        sb.append(applicationFragment);

        AgentBusinessTransaction transaction = txnContext.getTransaction();
        String name = transaction == null ? txnContext.getTransactionName() : transaction.getInternalName();
        // A continuing segment may not know the name; a null would erase it in the merged event.
        if (name != null) {
            sb.append(",\"transactionName\":");
            appendSizeLimitedNullable(sb, name);
        }
        // An id of 0 is left out rather than written, in the same way as a null name.
        if (transaction != null && transaction.getId() != 0) {
            sb.append(",\"transactionId\":").append(transaction.getId());
        }
        sb.append(",\"requestGUID\":");
        appendNullable(sb, txnContext.getRequestGUID());
        sb.append(",\"segments\":[{");
    }

    /**
     * Closes the record and flushes it to the writer. A full writer queue drops the record.
     */
    void commit(ICurrentTransactionContext txnContext, Workspace workspace) throws Exception {
        StringBuilder sb = workspace.getStringBuilder();
        // An empty builder means no record was started, or it was already discarded. Returning
        // here keeps a lone footer from being flushed.
        if (sb.length() == 0) {
            return;
        }
        sb.append(FOOTER);
        // When the flush fails the record is lost, and the request GUID is logged only at debug
        // level.
        if (!workspace.flushStringBuilder() && logger.isDebugEnabled()) {
            logger.debug("Analytics record for request [" + txnContext.getRequestGUID() + "] was dropped, the writer queue is full");
        }
    }

    /**
     * Throws away the record being built, if any.
     */
    void abort(Workspace workspace) {
        workspace.discardStringBuilder();
    }
}
