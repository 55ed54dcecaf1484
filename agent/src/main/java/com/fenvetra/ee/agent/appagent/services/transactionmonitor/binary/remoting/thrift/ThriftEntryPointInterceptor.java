/*
 * Entry-point interceptor for Thrift service calls, built on BinaryRemotingEntryPointInterceptor.
 * It reports a correlation header as found only when this thread's flag was set through
 * markRequestContextSetup, which ThriftBinaryProtocolServerCorrelationInterceptor calls after
 * decoding a header. It accepts a current request context only if that interceptor tagged it as
 * the affinity object. After the superclass finishes at method end, the context created for the
 * header is removed and the flag is reset, so each request on a thread starts from false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.controller.api.constants.CallType;

public class ThriftEntryPointInterceptor extends
		BinaryRemotingEntryPointInterceptor {

	private static final int ID = FastInterceptorClassRegistry.Id.ThriftEntryPointInterceptor
			.ordinal();

	private static final String NAME = "com.fenvetra.ThriftEntryPointInterceptor";

	/**
	 * This per-thread flag is shared by isCorrelationHeaderFound, which reads it, and
	 * onMethodEndTracked, which acts on it and resets it.
	 */
	private static final RequestContextStatus STATUS = new RequestContextStatus();

	public int getInterceptorId() {
		return ID;
	}

	// Per-thread flag: set when a request context was created from a read correlation header
	private static class RequestContextStatus {

		private final ThreadLocal<Boolean> flag = new ThreadLocal<Boolean>() {

			@Override
			protected Boolean initialValue() {
				return Boolean.FALSE;
			}

		};

		boolean wasRequestContextSetup() {
			return flag.get();
		}

		void markRequestContextSetup() {
			flag.set(Boolean.TRUE);
		}

		void clear() {
			flag.set(Boolean.FALSE);
		}

	}

	@Override
	protected boolean isCorrelationHeaderFound(Object invokedObject,
			String className, String methodName, Object[] paramValues) {
		// Reads the flag without clearing it, because onMethodEndTracked still needs it to decide
		// whether to remove the request context.
		return STATUS.wasRequestContextSetup();
	}

	@Override
	protected boolean isTransactionDetectionEnabled() {
		return true;
	}

	@Override
	protected void addDisplayNameForSnapshot(IBTContext btContext,
			String className, IMatchPointPayload payload) {
		ITransactionSnapshotService snapshotService = TransactionMonitoringService
				.getTransactionMonitor().getSnapshotService();
		// Registers a snapshot display name such as "Thrift Service - com.example.Calc", with '$'
		// kept as is, before the superclass adds its own details.
		snapshotService.addClassMapping(className, CallType.THRIFT,
				"Thrift Service - " + className);
		super.addDisplayNameForSnapshot(btContext, className, payload);
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
		try {
			super.onMethodEndTracked(state, invokedObject, className,
					methodName, paramValues, thrownException, returnValue,
					transformationId);
		} finally {
			if (STATUS.wasRequestContextSetup()) {
				TransactionMonitoringService.getTransactionMonitor()
						.removeRequestContext();
				if (logger.isDebugEnabled()) {
					logger
							.debug("Removed request context, because a thrift correlation header was read and we had created a request context to set it");
				}
			}
			// The flag is cleared in every case, also when no context was set up.
			STATUS.clear();
		}
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return "entry.thrift.Identifier";
	}

	/**
	 * Static, so the server correlation interceptor can set the flag without holding a reference
	 * to this interceptor.
	 */
	public static void markRequestContextSetup() {
		STATUS.markRequestContextSetup();
	}

	@Override
	public boolean isCRCUsable(ICurrentRequestContext crc, int transformationId) {
		Object affinityObject = crc.getAffinityObject();
		// Only contexts tagged by ThriftBinaryProtocolServerCorrelationInterceptor count. A
		// context with no affinity object, or with any other object, is not usable here.
		return affinityObject != null
				&& (affinityObject instanceof ThriftBinaryProtocolServerCorrelationInterceptor);
	}

	@Override
	public String getLoggerName() {
		return "com.fenvetra.tm.thrift.ThriftEntryPointInterceptor";
	}

}
