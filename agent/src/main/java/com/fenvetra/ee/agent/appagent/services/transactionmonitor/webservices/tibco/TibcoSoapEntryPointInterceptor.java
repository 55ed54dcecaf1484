/*
 * Entry-point interceptor for TIBCO SOAP calls. Before handing over to the generic web-service
 * entry logic, it reads correlation and trace-context headers from the call's second argument by
 * reflection. onMethodBeginTracked may first set up trace context from the traceparent and
 * tracestate headers, then reads singularityheader and sets up correlation with it. Whether this
 * call owns the correlation is then merged into the status the superclass returns. The static
 * disableHeaderRead flag is shared by all instances, and nothing in this class resets it once set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TibcoSoapEntryPointInterceptor extends AWebserviceEntryPointInterceptor {

    /**
     * The ordinal of this interceptor's registry enum entry, so its value follows that enum's
     * order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.TibcoSoapEntryPointInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.TibcoSoapEntryPointInterceptor";
    private static final String DESCRIPTION = "entry.webservice.tibco.soap";

    private final TibcoPayloadGenerator payloadGenerator;

    // Set once the header property map cannot be reached by reflection, so reflection is not tried again
    private static boolean disableHeaderRead = false;

    private final TransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public TibcoSoapEntryPointInterceptor(ATEPConstructorArgs args,
                                          TibcoPayloadGenerator tibcoPayloadGenerator,
                                          TraceContextConfiguration traceContextConfiguration) {
        // Only the transaction monitor is taken from args and kept; nothing else from args is
        // stored here.
        this.txMonitor = args.getTransactionMonitor();
        payloadGenerator = tibcoPayloadGenerator;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String methodClassName, String methodName, Object[] methodArgs, int transformationId) {
        // Stays false on every path that skips setUpCorrelation, so the merged status reports
        // ownership only when that call returned true.
        boolean ownsCrc = false;
        // Both conditions are checked on every call; once disableHeaderRead is set, neither
        // correlation nor trace-context headers are read again.
        if (txMonitor.isEnableSoapHeaderCorrelation() && !disableHeaderRead) {
            // The SOAP message is the second argument; with fewer than two arguments all header
            // handling is skipped, but super still runs.
            if(methodArgs != null && methodArgs.length > 1) {
                if (traceContextConfiguration.isPropagationEnabled()) {
                    String traceParent = getTraceparentHeader(methodArgs[1]);
                    // tracestate is read only when a traceparent was found, so a tracestate header
                    // on its own is ignored.
                    if (traceParent != null) {
                        String traceState = getTracestateHeader(methodArgs[1]);
                        txMonitor.setUpTraceContext(traceParent, traceState);
                    }
                }
                // The correlation header is read whether or not trace propagation is enabled.
                String headerValue = getSingularityHeader(methodArgs[1]);

                logger.debugParams("Setting correlation header value {}", new Object[]{headerValue});

                // A missing header is told apart from a reflection failure by checking that the
                // property map itself can be reached; only a failure stops later header reads.
                if (headerValue == null) {
                    if (ReflectionUtility.invokeSimpleGetterRecursiveWithString(methodArgs[1],
                            "mTransportContext.getRequestMessage()._props") == null) {
                        // reflection is only tried once; stop after a failed lookup
                        disableHeaderRead = true;
                        logger.error("Reflection exception when looking for correlation header in Soap Message");
                    }
                } else {
                    // The boolean result records whether this call took on the correlation; it
                    // becomes the ownsCrc merged below.
                    ownsCrc = txMonitor.setUpCorrelation(headerValue);
                }
            }
        }

        // Runs on every path, including when header reading is disabled or no header was found.
        Object ret = super.onMethodBeginTracked(invokedObject, methodClassName, methodName, methodArgs, transformationId);
        // Carries the ownership flag inside the state object this hook returns.
        return InterceptorStateUtils.mergeStatus(ret, ownsCrc);
    }

    private String getSingularityHeader(Object tibcoJmsSoapMessage){
        return getHeader(tibcoJmsSoapMessage, "singularityheader");
    }

    private String getTraceparentHeader(Object tibcoJmsSoapMessage){
        return getHeader(tibcoJmsSoapMessage, "traceparent");
    }

    private String getTracestateHeader(Object tibcoJmsSoapMessage){
        return getHeader(tibcoJmsSoapMessage, "tracestate");
    }

    private String getHeader(Object tibcoJmsSoapMessage, Object headerName){
        // The header name is pasted into the getter path unquoted; for example, "traceparent"
        // yields "mTransportContext.getRequestMessage()._props.get(traceparent)". The cast expects
        // a String or null, and any other stored type throws ClassCastException.
        String path = "mTransportContext.getRequestMessage()._props.get(" + headerName + ")";
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(tibcoJmsSoapMessage, path);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
        // Hands the generic entry logic the injected TibcoPayloadGenerator, which pairs the
        // invoked object with the second argument.
        return payloadGenerator;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
