/*
 * Intercepts the Axis2 HTTP worker's service method to pick up incoming tracing and correlation
 * headers. On method begin it reads headers from the first argument through reflective getter
 * chains and hands them to the transaction monitor. The value it returns comes back as state on
 * method end, where a non-null state triggers removal of the request context. Only a successful
 * correlation setup produces that state, so a call that only sets up trace context is not cleaned
 * up here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axis2WorkerCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.Axis2WorkerCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Axis2WorkerCorrelationInterceptor";
    private static final String DESC = "entry.custom.Axis2WorkerCorrelation";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.Axis2WorkerCorrelationInterceptor");
    
    /**
     * A template for a reflective getter chain. For example, the traceparent constant becomes
     * "getFirstHeader(traceparent).getValue()", which ReflectionUtility evaluates against the
     * first argument: first calling getFirstHeader with that name, then calling getValue on the
     * result.
     */
    private static final String GETTER_CHAIN_HEADER = "getFirstHeader(%s).getValue()";
    private static final String GETTER_CHAIN_CORRELATION_HEADER = String.format(GETTER_CHAIN_HEADER, "singularityheader");
    private static final String GETTER_CHAIN_TRACEPARENT_HEADER = String.format(GETTER_CHAIN_HEADER, "traceparent");
    private static final String GETTER_CHAIN_TRACESTATE_HEADER = String.format(GETTER_CHAIN_HEADER, "tracestate");

    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public Axis2WorkerCorrelationInterceptor(ATEPConstructorArgs args, TraceContextConfiguration traceContextConfiguration) {
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            int transformationId) {
      // An early null return means onMethodEndTracked does nothing. This happens when there are no
      // arguments or when SOAP header correlation is disabled on the monitor.
      if (paramValues == null || paramValues.length == 0 || !txMonitor.isEnableSoapHeaderCorrelation()) {
            return null;
        }

        boolean correlationHeaderSet = false;
        Object messageContextParam = paramValues[0];
        if (messageContextParam != null) {

            // Trace context is read only when propagation is enabled. A traceparent that is not a
            // String, including null, skips this step, while tracestate is passed on even when
            // null.
            if (traceContextConfiguration.isPropagationEnabled()) {
                Object traceparent = ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageContextParam, GETTER_CHAIN_TRACEPARENT_HEADER);
                if (traceparent instanceof String) {
                    Object tracestate = ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageContextParam, GETTER_CHAIN_TRACESTATE_HEADER);
                    txMonitor.setUpTraceContext((String)traceparent, (String)tracestate);
                }
            }

            // The correlation header is read whether or not trace context was set up above.
            Object correlationHeaderString = ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageContextParam, GETTER_CHAIN_CORRELATION_HEADER);
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieved correlation header " + correlationHeaderString);
            }

            if (correlationHeaderString instanceof String) {
                // setUpCorrelation reports whether correlation was actually established. Only a
                // true result leads to a non-null state and a later cleanup.
                correlationHeaderSet = txMonitor.setUpCorrelation((String)correlationHeaderString);
            }
        }

        // A non-null state makes onMethodEndTracked remove the request context
        return correlationHeaderSet ? (byte)1 : null;
    }

    @Override
    public void onMethodEndTracked(
            Object state,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            int transformationId) {

      // Removal is tied to the begin marker, so a request context is only removed for calls where
      // this interceptor's own correlation setup succeeded.
      if (state != null) {
        txMonitor.removeRequestContext();
      }
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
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
