/*
 * Calls CQLRemotingUtil.mark() on entry to the intercepted method whenever the current thread has
 * a transaction context, and only logs otherwise. All work happens in onMethodBeginTracked, which
 * returns null as state, while onMethodEndTracked does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * <p/>
 * This interceptor sets the data propagation marker on method begin when a
 * transaction is in progress on the current thread.
 * <p/>
 */
public class CQLRemotingMessageMarkerInterceptor extends
	AFastTrackedMethodInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.CQLRemotingMessageMarkerInterceptor
	    .ordinal();

    private static final String NAME = "com.fenvetra.CQLRemotingMessageMarkerInterceptor";

    private static final String DESC = "exit.cassandra.remoting.marker";

    private static final IADLogger logger = ADLoggerFactory
	    .getLogger("com.fenvetra.tm.thrift.cassandra.CQLRemotingMessageMarkerInterceptor");

    public Object onMethodBeginTracked(Object invokedObject, String className,
	    String methodName, Object[] paramValues, int transformationId) {
	ICurrentTransactionContext ctc = TransactionMonitoringService
		.getTransactionMonitor().getCurrentTransaction();
	if (ctc != null) {
	    if (logger.isDebugEnabled()) {
		logger.debug("Marked for class "
			+ invokedObject.getClass().getName());
	    }
	    // Marking depends only on the context being non-null; the method name and parameters are
	    // not consulted.
	    CQLRemotingUtil.mark();
	} else {
	    if (logger.isDebugEnabled()) {
		logger
			.debug("Won't mark, no ctc, cls="
				+ invokedObject.getClass().getName());
	    }
	}
	// Returns no state, and onMethodEndTracked ignores its state argument.
	return null;
    }

    /**
     * Empty; all marking is done at method begin.
     */
    public void onMethodEndTracked(Object state, Object invokedObject,
	    String className, String methodName, Object[] paramValues,
	    Throwable thrownException, Object returnValue, int transformationId) {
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
