/*
 * Starts tracking an Axon command on the receiving side by reading headers from the first
 * intercepted argument. onMethodBeginTracked checks the Axon entry switch and may install the
 * incoming trace context. It then installs correlation from the correlation header, and only after
 * that lets the POJO entry logic begin the transaction. Subclasses supply the version-specific
 * readers for the correlation, traceparent and tracestate headers, plus the logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Entry interceptor for Axon command messages.
 * Reads the correlation and trace context headers from the first parameter.
 *
 */
abstract class AAxonEntryInterceptor extends APOJOEntryPointInterceptor {

	private final ITransactionMonitor transactionMonitor;
    private final AxonConfiguration axonConfiguration;
	private final TraceContextConfiguration traceContextConfiguration;

	public AAxonEntryInterceptor(ATEPConstructorArgs args, AxonConfiguration configuration) {
        super(args);
        this.transactionMonitor = args.getTransactionMonitor();
        this.axonConfiguration = configuration;
        this.traceContextConfiguration = args.getTraceContextConfiguration();
    }

  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className,
      String methodName, Object[] paramValues, int transformationId) {
        // With entry detection switched off, no header is read and no transaction is begun.
        if (!axonConfiguration.isEntryEnabled()) {
            return null;
        }

		// All headers come from paramValues[0]; a null or empty array is only logged at debug
		// level and yields null.
		if(paramValues != null && paramValues.length >= 1) {

			// Trace context is installed before correlation, whether or not a correlation header
			// exists. Tracestate is read only once a traceparent was found, and it is passed on
			// even if null.
			if (traceContextConfiguration.isPropagationEnabled()) {
				final String traceparentHeader = getTraceparentHeader(paramValues[0], logger);
				if (traceparentHeader != null) {
					final String tracestateHeader = getTracestateHeader(paramValues[0], logger);
					transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
				}
			}

			String header = getCorrelationHeader(paramValues[0], logger);
			logger.traceParams("Header read at AxonEntry = {}", header);
			// A missing correlation header returns null without calling the superclass, so no
			// entry point is started for this call.
			if (header != null) {
				// The flag from setUpCorrelation is folded into the superclass state by
				// mergeStatus, so the one returned object carries both results.
				boolean ownsCRC = transactionMonitor.setUpCorrelation(header);
				return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName,
						paramValues, transformationId), ownsCRC);
			}
			return null;
		} else {
			logger.debug("Could not retrieve the parameter for Axon Entry");
		}
		return null;
	}

  @Override
  protected boolean isCorrelationHeaderFound(Object invokedObject,
      String className, String methodName, Object[] paramValues) {
		if(paramValues != null && paramValues.length >= 1) {
			String correlationHeader = getCorrelationHeader(paramValues[0], logger);
			// A header counts as found only when StringOperations.isEmpty rejects it.
			return !StringOperations.isEmpty(correlationHeader);

		} else {
			logger.debug("Could not retrieve the parameter for Axon Entry");
		}
		return false;
	}

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
		// Add Message Class Name
        ITransactionSnapshotService snapshotService = transactionMonitor.getSnapshotService();
		// The class name is registered as a MESSAGE mapping to itself before the superclass adds
		// its display name.
		snapshotService.addClassMapping(className, CallType.MESSAGE, className);
		super.addDisplayNameForSnapshot(btContext, className, payload);
	}

	@Override
	public String getLoggerName() {
		return getAxonLoggerName();
	}

	abstract String getCorrelationHeader(Object commandMessage, IADLogger logger);

	abstract String getTraceparentHeader(Object commandMessage, IADLogger logger);

	abstract String getTracestateHeader(Object commandMessage, IADLogger logger);

	abstract String getAxonLoggerName();

}
