/*
 * Decides whether a call to a configured custom receiver method should start a transaction. It
 * takes the method environment from the payload and asks CustomReceiverMatcher for the matching
 * marker. It then reads the argument at the marker's correlation index and looks up a correlation
 * header for that argument object in CustomCorrelationMap. Only when a header is found does it
 * call setUpCorrelationSelfCleanup with that header and then defer to the parent's
 * acceptTransaction. Every other outcome returns false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

public class CustomReceiverInterceptor extends APOJOEntryPointInterceptor {

	/**
	 * Taken from the registry enum's ordinal and returned by getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CustomReceiverInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.CustomReceiverInterceptor";
	private static final String DESCRIPTION = "entry.custom.CorrelationReceiver";
	
	public int getInterceptorId() {
		return ID;
	}

	@Override
	protected boolean acceptTransaction(IMatchPointPayload matchPointPayload, int transformationId, boolean isPendingBT, OtelParams otelParams) {
		
		boolean isDebug = logger.isDebugEnabled();
		boolean isTrace = logger.isTraceEnabled();
		
		// Requires the payload to be a BasicMatchPointPayload, since only that type carries the
		// method environment.
		MethodExecutionEnvironment env = ((BasicMatchPointPayload)matchPointPayload).getMethodEnv();
		
		if (isTrace) {
			logger.trace("In acceptTransaction with env :" + env);
		}
		
		CustomReceiverMarkerData data = CustomReceiverMatcher.matchReceiverCall(env);
		
		if (data != null) {
			
			if (isDebug) {
				logger.debug("Matched marker data : " + data);
			}
			
			try {
				String correlationParamIndex = data.getCorrelationParamIndex();
				// The index is kept as text in the marker and parsed here. For example, "1"
				// selects the second argument. A null or non-numeric value throws
				// NumberFormatException, which the catch below logs before the method returns
				// false.
				int index = Integer.parseInt(correlationParamIndex);
				
				
				// Guards against a configured index past the argument list: with two arguments,
				// index 2 returns false. A negative index instead throws and is caught below.
				if (env.getParamValues().length <= index) {
					return false;
				}
				
				Object correlationParam = env.getParamValues()[index];
				
				if (isTrace) {
					logger.trace("Matching with correlation object :" + correlationParam);
				}
				
				if (correlationParam == null) {
					return false;
				}
				
				String header = CustomCorrelationMap.getCorrelationHeaderForObject(correlationParam);
				
				if (isTrace) {
					logger.trace("Got correlation header from map "+header);
				}
				
				if (header ==null) {
				    return false;
				}
				
				// Correlation is set up with the header before the parent decides on the
				// transaction.
				TransactionMonitoringService.getTransactionMonitor().setUpCorrelationSelfCleanup(header);
				return super.acceptTransaction(matchPointPayload, transformationId, isPendingBT, otelParams);
			} catch (Throwable e) {
				logger.warn("Error correlating cutom match point data", e);
			}
			
		}
		
		return false;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getLoggerName() {
		return "com.fenvetra.tm.custom." + "CustomReceiverInterceptor";
	}

}
