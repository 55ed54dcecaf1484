/*
 * Handles the end of a tracked Netty 4 entry call, but only when Netty support is enabled in
 * configuration. It first gets the channel from the context in `paramValues[0]` and removes any
 * correlation info stored for that channel across threads. It then runs the superclass completion
 * handling. If controller communication is active, it finally reports `paramValues[1]` as an
 * error. The channel comes from `getPayload`, which both this class and the superclass path can
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * In Netty 4, this interceptor collects the errors reported for the http entry points
 * It removes the stashed URI for the channel
 */
@Singleton
public class NettyV4AsyncEntryCompletionErrorInterceptor extends AAsyncContextCompletionInterceptor {

    private static final String INTERCEPTOR = "NettyV4AsyncEntryCompletionErrorInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
    /**
     * The id is the enum constant's ordinal, so reordering constants in
     * `FastInterceptorClassRegistry.Id` changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4AsyncEntryCompletionErrorInterceptor.ordinal();
    /**
     * NAME already begins with "com.fenvetra.", so the logger name repeats that prefix.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);
    /**
     * Converts the context object in `paramValues[0]` into its channel.
     */
    private final NettyV4Utils nettyV4Utils;
    /**
     * Checked at the start of each end callback; when disabled, nothing else in the callback runs.
     */
    private final NettyConfiguration nettyConfiguration;
    /**
     * Taken from the constructor args once and used afterwards for correlation cleanup, the
     * controller status check and error reporting.
     */
    private final TransactionMonitor transactionMonitor;

    @Inject
    public NettyV4AsyncEntryCompletionErrorInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                                       AsyncTransactionUtil transactionUtil,
                                                       NettyV4Utils nettyV4Utils,
                                                       NettyConfiguration nettyConfiguration,
                                                       ATEPConstructorArgs args) {
        super(asyncPayloadContextMap, transactionUtil);
        this.nettyV4Utils = nettyV4Utils;
        this.nettyConfiguration = nettyConfiguration;
        this.transactionMonitor = args.getTransactionMonitor();
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // This early return also skips the superclass completion handling, not just the
        // Netty-specific steps.
        if (!nettyConfiguration.isEnabled()) {
            logger.debug("Returning as Netty configuration is disabled");
            return;
        }
        //clear the saved url if present
        Object channel = getPayload(invokedObject, paramValues);
        // The channel is null either when `paramValues[0]` is null or when `getChannelFromCtx`
        // could not resolve one.
        if (channel != null) {
            transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(channel);
        } else {
            logger.debug("Unable to clear the stashed URI as channel is null.");
        }

        // Runs after the channel's correlation info is removed and before error reporting, and it
        // runs even when no channel was found.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

        // When controller communication is inactive, errors are dropped, but cleanup and
        // superclass handling have already run.
        if (!transactionMonitor.getConfigChannel().isControllerCommunicationActive()) {
            logger.trace("Returning due to failure in retrieving configChannel for reporting error");
            return;
        }
        // The second argument is taken as the error to report, so `paramValues` must hold at least
        // two elements.
        if (paramValues[1] != null) {
            transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(paramValues[1], null));
        } else {
            logger.debug("Not reporting the error as exception is null.");
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Always true, for every call and every state.
        return true;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        // A null context ends the lookup here, and `onMethodEndTracked` then skips the correlation
        // cleanup.
        if (paramValues[0] == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }
        return nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
