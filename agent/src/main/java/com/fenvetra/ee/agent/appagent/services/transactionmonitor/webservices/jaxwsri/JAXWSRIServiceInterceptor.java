/*
 * Handles JAX-WS RI SOAP service entry points: when the thread has no current business
 * transaction, it reads the correlation header and the traceparent/tracestate headers from the
 * message context passed as the first intercepted argument. Any values found go to the transaction
 * monitor. The correlation utility is injected, and the monitor is taken from the constructor
 * arguments. Service and operation details for the SOAP payload come from the per-instance JAX-WS
 * RI payload generator returned by getSOAPPayloadReflector. The class also fixes the interceptor
 * ID, name, description and logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is an interceptor to inspect the JAX-WS RI SOAP web service.
 *
 */
@Singleton
public class JAXWSRIServiceInterceptor extends AWebserviceEntryPointInterceptor {

    /**
     * The ID is the ordinal of the registry enum constant, so reordering that enum changes the
     * value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JAXWSRIServiceInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.JAXWSRIServiceInterceptor";

    private static final String DESCRIPTION = "entry.webservice.jax.ws.ri.Service";

    /**
     * One generator per interceptor instance, handed out on every getSOAPPayloadReflector call
     * rather than created per request.
     */
    private final JAXWSRIPayloadGenerator payloadGenerator = new JAXWSRIPayloadGenerator();

    private final JAXWSRICorrelationUtil jaxWSRICorrelationUtil;

    private final TransactionMonitor txMonitor;

    @Inject
    public JAXWSRIServiceInterceptor(ATEPConstructorArgs args, JAXWSRICorrelationUtil jaxwsriCorrelationUtil) {
        super(args);
        this.jaxWSRICorrelationUtil = jaxwsriCorrelationUtil;
        // The monitor is cached here so both header readers can pass it the values they find.
        this.txMonitor = args.getTransactionMonitor();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor#readCorrelationHeader(com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext,
     *      java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[])
     */
    @Override
    protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName,
            Object[] paramValues) {
        // A null argument array leaves nothing to read, so no correlation is set up.
        if (paramValues == null) {
            return;
        }
        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        // We only care about correlated requests if this is the entry point for the BT.
        // Otherwise we don't care and should just return from this method
        // If there is no correlation ID, that means this BT is a Current BT and this Entry
        // point is the beginning of this Current BT.
        if (context == null) {
            // The message context is expected at index 0; with an empty argument array the method
            // returns without reading a header.
            if (paramValues.length < 1) {
                return;
            }
            Object messageContext = paramValues[0];
            // The correlation value is looked up under the header name "singularityheader" in that
            // message context.
            String header = jaxWSRICorrelationUtil.readHeaderValueFromMessageContext(messageContext,
                    "singularityheader");

            logger.debugParams("Header retrieved from JAXSWSRI soap envelope : {}", new Object[]{header});

            // A null header means the request carries no correlation, and the monitor is not
            // touched.
            if (header != null) {
                txMonitor.setUpCorrelationSelfCleanup(header);
            }

        }

    }

    @Override
    protected void readTraceContextHeader(IBTContext btContext,
                                          Object invokedObject,
                                          String className,
                                          String methodName,
                                          Object[] paramValues) {

        // Both a null array and an empty one are rejected here, because index 0 is read below.
        if (paramValues == null || paramValues.length < 1) {
            return;
        }


        ICurrentTransactionContext context = btContext.getCurrentTransaction();

        // An existing transaction means this call is not the start of the BT, so incoming trace
        // context is ignored.
        if (context != null) {
            return;
        }

        Object messageContext = paramValues[0];

        // A null message context at index 0 gives no headers to read.
        if (messageContext == null) {
            return;
        }

        // Without traceparent the method returns before reading tracestate, so tracestate alone is
        // never used.
        String traceparentHeader = jaxWSRICorrelationUtil.readHeaderValueFromMessageContext(messageContext, "traceparent");
        if (traceparentHeader == null) {
            return;
        }

        // Tracestate may be null here and is passed on unchanged together with traceparent.
        String tracestateHeader = jaxWSRICorrelationUtil.readHeaderValueFromMessageContext(messageContext, "tracestate");

        txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
        return payloadGenerator;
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
        // The logger name is its own constant and does not match NAME, which uses a different
        // prefix.
        return "com.fenvetra.tm.ws.JAXWSRIServiceInterceptor";
    }

}
