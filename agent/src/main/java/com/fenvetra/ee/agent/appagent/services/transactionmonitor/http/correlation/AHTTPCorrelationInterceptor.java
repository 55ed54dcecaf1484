/*
 * Base for HTTP exit-point interceptors, filling in the HTTP-specific hooks of
 * AFastTransactionExitPointInterceptor. At method begin it asks the subclass for an HTTPHost,
 * wraps it in an HTTPCurrentExitCall, and propagates correlation there rather than at method end.
 * That same exit call later supplies the span name, the http.url span attribute and the scrubbed
 * snapshot detail. Backend resolution goes to the HTTPBackendResolver singleton, while subclasses
 * decide how to read the host and how to write headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

public abstract class AHTTPCorrelationInterceptor extends AFastTransactionExitPointInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.AHTTPCorrelationInterceptor");

    /**
     * Used only to scrub the display URL placed in snapshot details.
     */
    private final SensitiveDataScrubber sensitiveDataScrubber;

    /**
     * This constructor uses the parent's no-argument constructor; the other one passes cfg to the
     * parent.
     */
    public AHTTPCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    public AHTTPCorrelationInterceptor(AFTEPConstructorArgs cfg, SensitiveDataScrubber sensitiveDataScrubber) {
        super(cfg);
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }


    /**
     * Subclasses extract scheme, host, port and path from the intercepted call. Returning null
     * means no exit call is created.
     */
    @Override
    protected abstract HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues);

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // Non-HTTP exit calls get an empty name and a debug message. For host "orders" and port
        // 8080 the name is "http:orders_8080".
        String spanName = "";
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            spanName = "http:" + httpHost.getHost() + "_" + httpHost.getPort();
        } else {
            logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
        }
        return spanName;
    }

    /**
     * This function attaches "http.url" OTEL span attribute to the OTEL span.
     * @param currentExitCall Current Exit call, object of type HTTPCurrentExitCall
     * @return The OTEL Span Attribute list, with the http.url attribute added to it.
     */
    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        // Returns an empty list for non-HTTP exit calls; otherwise the list holds one http.url
        // attribute built from the exit call's URL.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute("http.url", httpHost.getUrl()));
        }
        return attributes;
    }

    @Override
    protected abstract void propagateTransactionContext(Object invokedObject,
                                                        String className, String methodName,
                                                        Object[] paramValues, Throwable thrownException,
                                                        Object invocation,
                                                        ICurrentTransactionContext ctc,
                                                        int transformationId);

    @Override
    protected abstract void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext);

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject,
                                                    String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall exitCallDetail) {
        // The cast is unchecked, so it relies on the exit call being an HTTPCurrentExitCall, which
        // is what createCurrentExitCall produces.
        HTTPHost hostAndPort = ((HTTPCurrentExitCall) currentExitCall).getHttpHost();
        if (logger.isDebugEnabled()) {
            logger.debug("In " + getClass().getSimpleName() + " backend resolved to " + hostAndPort);
        }
        // The display URL is passed through the scrubber's scrubURL before it is stored as the
        // snapshot detail string.
        exitCallDetail.setDetailString(sensitiveDataScrubber.scrubURL(hostAndPort.getDisplayURL()));
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext currentBT,
                                                    AFastTransactionExitPointInterceptor transactionCorrelator,
                                                    Object invokedObject, String className,
                                                    String methodName, Object[] paramValues,
                                                    int transformationId) {
        HTTPHost hostPortInfo = getHostAndPortInfo(invokedObject, className, methodName, paramValues);
        // Null host info yields a null exit call instead of a partly filled one.
        return hostPortInfo == null ? null : new HTTPCurrentExitCall(this, hostPortInfo);
    }


    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
                                                     String methodName, Object[] paramValues,
                                                     Throwable thrownException, Object returnValue,
                                                     IRequestDataStore context,
                                                     CurrentExitCall exitCall) {
        // The same resolver instance is returned for every call, whatever the arguments.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * Host resolution and transaction correlation both happen at method begin.
     * isTransactionCorrelationOnMethodEnd returns false, so correlation does not run again at the
     * end.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall exitCall) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * False here; the Apache and JDK HttpClient bases in this package override it to true.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

}
