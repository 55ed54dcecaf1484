/*
 * Signals the start of each outgoing Thrift message. On begin of the intercepted method it calls
 * ThriftBinaryProtocolClientCorrelationInterceptor.markNewMessageWriteBegin and logs at debug
 * level, and it does nothing at method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class ThriftMessageWriteBeginInterceptor extends
		AFastTrackedMethodInterceptor {

	private static final String NAME = "com.fenvetra.ThriftMessageWriteBeginInterceptor";

	private static final String DESC = "exit.thrift.ThriftMessageWriteBegin";

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.thrift.ThriftMessageWriteBeginInterceptor");
	
	private static final int ID = FastInterceptorClassRegistry.Id.ThriftMessageWriteBeginInterceptor
			.ordinal();

	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		// Called on begin, before the intercepted method body runs, so the mark is in place before
		// that message is written.
		ThriftBinaryProtocolClientCorrelationInterceptor
				.markNewMessageWriteBegin();
		if (logger.isDebugEnabled()) {
			logger
					.debug("New thrift message about to be written out; marked this event");
		}
		return null;
	}

	/**
	 * Nothing to do at end, because all the work happens on begin.
	 */
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
	}

	public int getInterceptorId() {
		return ID;
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESC;
	}

}
