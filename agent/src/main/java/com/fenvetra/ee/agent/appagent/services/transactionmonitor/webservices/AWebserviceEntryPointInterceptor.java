/*
 * Base entry point interceptor for web service invocations. It builds a SOAP payload for the
 * business transaction. When SOAP header correlation is on, it first lets subclasses read the
 * trace context and correlation headers from the intercepted arguments. Subclasses supply the
 * generator that turns the intercepted call into an endpoint reflector. The payload object is
 * taken from the transaction context's cache and re-initialised with that reflector, and snapshot
 * display names are registered per class under the web service call type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Base entry point interceptor for transactions started by a web service invocation.
 */
public abstract class AWebserviceEntryPointInterceptor extends ATransactionEntryPointInterceptor {
	
	private static final String WEB_SERVICE_DESC = "Web Service - ";
	private final ITransactionMonitor txMonitor;
	private final TraceContextConfiguration traceContextConfiguration;

	/**
	 * Takes the monitor and the trace context configuration from the shared constructor arguments
	 * instead of looking them up globally.
	 */
	public AWebserviceEntryPointInterceptor(ATEPConstructorArgs args) {
		this.txMonitor = args.getTransactionMonitor();
		this.traceContextConfiguration = args.getTraceContextConfiguration();
	}

	/**
	 * Falls back to global lookups; with no injector the trace context configuration stays null,
	 * which initPayLoad treats as propagation being off.
	 */
	public AWebserviceEntryPointInterceptor(){
		this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
		ServiceComponent dagger = LifeCycleManager.getInjector();
		if (dagger == null) {
			this.traceContextConfiguration = null;
		} else {
			this.traceContextConfiguration = dagger.getTraceContextConfiguration();
		}
	}

	@Override
	public String getEntryPointType(){
		return "WEB_SERVICE";
	}

	@Override
	protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// The trace context header is read only when correlation is enabled and a configuration
		// with propagation on is present, and it is always read before the correlation header.
		if (isCorrelationEnabled()) {
			if (this.traceContextConfiguration != null && this.traceContextConfiguration.isPropagationEnabled()) {
				readTraceContextHeader(btContext, invokedObject, className, methodName, paramValues);
			}
			readCorrelationHeader(btContext, invokedObject, className, methodName, paramValues);
		}
		// Reuses the context's cached SOAPPayload instance; init swaps in the reflector for this
		// call, so values fetched lazily later describe this invocation.
		SOAPPayload payload = (SOAPPayload) btContext.getCachedPayloadInstance(SOAPPayload.class);
		return payload.init(getSOAPPayloadReflector().getReflector(invokedObject, className, methodName, paramValues));
	}

	protected boolean isCorrelationEnabled() {
		return this.txMonitor.isEnableSoapHeaderCorrelation();
	}

	/**
	 * Hook for subclasses that can pull a correlation header out of the intercepted arguments; it
	 * runs only when correlation is enabled.
	 */
	protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
		// Provide default implementation that does nothing
	}

	protected void readTraceContextHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {
		// Provide default implementation that does nothing
	}

	protected abstract ISOAPPayloadGenerator getSOAPPayloadReflector();

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payloadInstance) {
        // Registers a display name of the prefix plus the class name, so com.x.Foo is shown as
        // "Web Service - com.x.Foo".
        txMonitor.getSnapshotService().addClassMapping(className, CallType.WEB_SERVICE, WEB_SERVICE_DESC + className);
    }
}
