/*
 * Handles the end of a Netty 4 error callback on an async entry: it releases the per-channel
 * correlation data, completes the async context and reports the error. onMethodEndTracked first
 * returns early if Netty instrumentation is disabled, then takes the channel from the first
 * argument through getPayload, removes the cross-thread correlation info stored against it, and
 * hands off to the base class for completion. Only after that, and only while controller
 * communication is active, is a non-null second argument reported both as an error object and as a
 * span error. Because of this order, cleanup and completion happen even when reporting is skipped.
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

@Singleton
public class NettyV4AsyncEntryCompletionErrorInterceptor extends AAsyncContextCompletionInterceptor {

    private static final String INTERCEPTOR = "NettyV4AsyncEntryCompletionErrorInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
    /**
     * Taken from the enum constant's position, so reordering the registry enum changes this ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4AsyncEntryCompletionErrorInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);

    private final NettyV4Utils nettyV4Utils;
	private final NettyConfiguration nettyConfiguration;
	private final TransactionMonitor transactionMonitor;

    @Inject
    public NettyV4AsyncEntryCompletionErrorInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                                              NettyV4Utils nettyV4Utils, NettyConfiguration nettyConfiguration, ATEPConstructorArgs args) {
        super(asyncPayloadContextMap, transactionUtil);
        this.nettyV4Utils = nettyV4Utils;
		this.nettyConfiguration = nettyConfiguration;
		// Only the TransactionMonitor is kept from the shared constructor arguments.
		this.transactionMonitor = args.getTransactionMonitor();
    }

    @Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

		// This return also skips correlation cleanup and the base-class completion, not just error
		// reporting.
		if (!nettyConfiguration.isEnabled()) {
			logger.debug("Returning as Netty configuration is disabled");
			return;
		}
    	// Drop the correlation info stashed on the channel before completing the async context
    	Object channel = getPayload(invokedObject, paramValues);
		// A null channel skips cleanup, but the base completion below still runs.
		if(channel != null){
			transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(channel);
		}else{
			logger.debug("Unable to clear the stashed URI as channel is null.");
		}
		// Completion runs before the controller check, so an inactive controller only suppresses
		// reporting.
		super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
		if(!transactionMonitor.getConfigChannel().isControllerCommunicationActive()){
			logger.trace("Returning due to failure in retrieving configChannel for reporting error");
			return;
		}
		// Requires at least two arguments, with the second holding the error; a shorter array
		// would throw ArrayIndexOutOfBoundsException.
		if (paramValues[1] != null) {
			transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(paramValues[1], null));
			// A non-Throwable value is still reported through ErrorObjectFactory, but the span
			// error receives null.
			transactionMonitor.getErrorMonitor().reportSpanError(paramValues[1] instanceof  Throwable ? (Throwable)paramValues[1] : null, transactionMonitor.getCurrentTransaction());
		} else {
			logger.debug("Not reporting the error as exception is null.");
		}
    }

    @Override
	public boolean shouldCallOnMethodEnd() {
    	// Always true, so every intercepted call reaches onMethodEndTracked.
    	return true;
    }
    
	@Override
	protected Object getPayload(Object invokedObject, Object[] paramValues) {
		// Expects the first argument to be the ChannelHandlerContext, from which the helper
		// extracts the channel used as the correlation key.
		if (paramValues[0] != null) {
			return nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
		} else {
			logger.debug("ChannelHandlerContext object is null.");
		}
		return null;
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
