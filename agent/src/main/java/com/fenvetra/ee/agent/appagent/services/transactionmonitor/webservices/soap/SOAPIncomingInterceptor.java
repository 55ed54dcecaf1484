/*
 * Entry-point interceptor that picks up correlation data carried in an incoming SOAP message
 * before the inherited POJO entry handling runs. On method begin it looks up the message pointer
 * registered for the transformation id and extracts the message object from the call. When
 * propagation is enabled, it reads traceparent and tracestate into the transaction monitor. It
 * then reads singularityheader, and only when that value is non-empty does it set up correlation
 * and delegate to the inherited handling. Every early exit returns null, and so does any caught
 * Throwable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SOAPIncomingInterceptor extends APOJOEntryPointInterceptor
{
    /**
     * This is the ordinal of the registry enum constant, so reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SOAPIncomingInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SOAPIncomingInterceptor";
    private static final String DESC = "entry.webservice.SOAPIncoming";

    /**
     * Taken once from the constructor args and used for both the trace context and the correlation
     * setup.
     */
    private final ITransactionMonitor txMonitor;

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SOAPIncomingInterceptor(ATEPConstructorArgs args, TraceContextConfiguration traceContextConfiguration)
    {
        super(args);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = traceContextConfiguration;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // The config is looked up by the transformation id of the instrumented method, so each
        // soap-incoming rule can locate its message in its own way.
        MethodInvocationDataGathererConfig soapMessageExtractConfig =
                SOAPMessageTransformationContext.getSOAPMessageExtractConfig(transformationId);

        logger.debug("SOAP Outgoing Interceptor on method begin");
        logger.debugParams("SOAP message extract config {}", new Object[]{soapMessageExtractConfig});

        // With no config there is nothing to extract; returning null skips correlation and the
        // inherited entry handling.
        if (soapMessageExtractConfig == null) return null;
        // get the SOAP message object here
        final Object soapMessage = InstrumentationPointUtil.extractObjectForMethod(invokedObject,
                className,
                methodName,
                paramValues,
                null,
                soapMessageExtractConfig);

        logger.debugParams("SOAP message extracted {}", new Object[]{soapMessage});

        // A null message ends the call the same way as a missing config.
        if (soapMessage == null) return null;

        try {
            // Trace context is set up before the transaction header is read, so it stays applied
            // even when singularityheader is absent and null is returned below.
            if (traceContextConfiguration.isPropagationEnabled()) {
                final String traceparentHeader = SOAPCorrelationUtil.readHeader(soapMessage, "traceparent");

                if (!StringOperations.isEmpty(traceparentHeader)) {
                    // tracestate is optional
                    final String tracestateHeader = SOAPCorrelationUtil.readHeader(soapMessage, "tracestate");

                    txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }

            String transactionHeader = SOAPCorrelationUtil.readHeader(soapMessage, "singularityheader");
            logger.debugParams("Read transaction header [{}]", new Object[]{transactionHeader});
            // An empty or missing transaction header skips correlation and the inherited entry
            // handling.
            if (StringOperations.isEmpty(transactionHeader))
            {
                return null;
            }

            // setUpCorrelation runs before the inherited handling, and mergeStatus combines its
            // flag with that handling's result, so the returned state records both.
            boolean ownsCrc = txMonitor.setUpCorrelation(transactionHeader);

            logger.debug("Handing off to POJO....");

            return InterceptorStateUtils.mergeStatus(
                    super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId),
                    ownsCrc);
        }
        catch (Throwable t)
        {
            // Any failure while reading headers or setting up correlation is logged and not
            // rethrown into the intercepted method.
            logger.warn("Error reading correlation info from SOAP message", t);
            return null;
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    @Override
    public String getLoggerName()
    {
        return "com.fenvetra.tm.correlation.SoapCorrelation.SOAPIncomingInterceptor";
    }

}
