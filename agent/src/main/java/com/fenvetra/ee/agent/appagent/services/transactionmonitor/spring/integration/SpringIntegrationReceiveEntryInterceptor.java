/*
 * Ends and starts transactions around messages pulled from a Spring Integration channel, but only
 * inside the marker set by SpringIntegrationReceiveEntryEnclosingMarkerInterceptor. On entry to an
 * intercepted receive, it ends any transaction still running by calling the end hook of its
 * SpringIntegrationReceiveLoopEntryInterceptor. On exit, when a Message came back and no
 * transaction is running, it applies trace and correlation headers from that Message and calls the
 * delegate's begin hook. Failures on either side fall back to forceAbortTransaction. Outside the
 * marker, both hooks do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An interceptor for extracting transaction beginning tokens from Messages returned from
 * Spring Integration MessageChannels. On entry it ends a transaction still running inside the
 * enclosing receive marker; on exit it starts a new one from the returned Message.
 */
@Singleton
public class SpringIntegrationReceiveEntryInterceptor extends APOJOEntryPointInterceptor
{
    private static final String NAME = "com.fenvetra.SpringIntegrationReceiveEntryInterceptor";
    private static final String DESC = "entry.spring.ReceiveInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryInterceptor.ordinal();

    /**
     * Delegate that performs the actual begin and end; built directly, so it takes its monitor
     * from the static service rather than from args.
     */
    private final SpringIntegrationReceiveLoopEntryInterceptor entryPointInterceptor;
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SpringIntegrationReceiveEntryInterceptor(ATEPConstructorArgs args)
    {
        super(args);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = args.getTraceContextConfiguration();
        entryPointInterceptor = new SpringIntegrationReceiveLoopEntryInterceptor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
    		int transformationId)
    {
        try
        {
        	IBTContext btContext = txMonitor.getBTContext();
            // Captured before ending so the log below can still name the transaction after it has
            // been cleared.
            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

            if (btContext.isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker()
            	&& btContext.getCurrentTransaction() != null)
            {
                // No begin state from the delegate is kept, so its end hook gets a state built by
                // getContextOwnershipState from the constant 3.
                Byte contextOwnershipState = getContextOwnershipState((byte) 3);
                entryPointInterceptor.onMethodEndTracked(contextOwnershipState, invokedObject, className, methodName, paramValues, null, null, transformationId);
                // Success is judged by the current transaction being gone afterwards; if one
                // remains, it is force-aborted so the next message does not run inside it.
                if (btContext.getCurrentTransaction() == null)
                {
                    logger.debugParams("Ended transaction = {}", ctc);
                }
                else
                {
                    logger.debugParams("Failed to end transaction = {}", ctc);
                    forceAbortTransaction();
                }
            }
        }
        catch (Throwable e)
        {
            logger.error("Error ending transaction - ", e);
            forceAbortTransaction();
        }
        // Always null, so onMethodEndTracked gets no state and relies on the BT context instead.
        return null;
    }

    /**
     * Marks the current transaction ended under its own lock. It force-aborts the snapshot when
     * snapshots are enabled and one exists, then removes the transaction from the monitor even
     * when none was current. Its own failures are logged and swallowed, so it can be called from
     * catch blocks.
     */
    protected void forceAbortTransaction()
    {
        try
        {
            ICurrentTransactionContext currentTransaction = txMonitor.getCurrentTransaction();
            logger.warn("Force aborting transaction >>  " + currentTransaction);
            if (currentTransaction != null)
            {
                synchronized (currentTransaction)
                {
                    currentTransaction.setTransactionEnded(true);
                }

                if (currentTransaction.isSnapshotEnabled())
                {
                    Snapshot snapshot = currentTransaction.getSnapshot();
                    if (snapshot != null)
                    {
                        snapshot.forceAbort();
                    }
                }
            }
            txMonitor.removeTransaction();
        }
        catch (Throwable t)
        {
            logger.error("Error force aborting transaction - ", t);
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
					               int transformationId)
    {
        try
        {
        	IBTContext btContext = txMonitor.getBTContext();
        	// A transaction starts only inside the marker, when the entry side left no transaction
        	// running and the receive returned a non-null Message.
        	if (btContext.isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker()
                && btContext.getCurrentTransaction() == null
                && returnValue != null)
            {
                if (traceContextConfiguration.isPropagationEnabled())
                {
                    String traceparentHeader = SpringIntegrationHelper.readHeaderFromMessage(
                            returnValue, TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
                    if (traceparentHeader != null)
                    {
                        String tracestateHeader = SpringIntegrationHelper.readHeaderFromMessage(
                                returnValue, TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
                        txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                    }
                }

            	// Correlation uses the self-cleanup setup variant, unlike the message handler
            	// interceptor, and is skipped when the Message has no header.
            	String header = SpringIntegrationHelper.readHeaderFromMessage(returnValue,
            			CorrelationHeader.getCorrelationHeaderObjectArray());
                logger.debugParams("Header read = {}", header);
                if (header != null)
                {
                    txMonitor.setUpCorrelationSelfCleanup(header);
                }

                // The state this begin returns is discarded; the transaction stays open until a
                // later entry into a receive inside the marker ends it.
                entryPointInterceptor.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
                if (logger.isDebugEnabled())
                {
                    if (btContext.getCurrentTransaction() != null)
                    {
                        logger.debugParams("Started transaction = {}", btContext.getCurrentTransaction());
                    }
                    else
                    {
                        logger.debug("Failed to start transaction");
                    }
                }
            }
        }
        catch (Throwable e)
        {
            logger.error("Error beginning a transaction - ", e);
            // A partly started transaction is aborted rather than left attached to the context.
            forceAbortTransaction();
        }
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

	@Override
	public String getLoggerName() {
        return "com.fenvetra.tm.springintegration.SpringIntegrationReceiveEntryInterceptor";
	}
}
