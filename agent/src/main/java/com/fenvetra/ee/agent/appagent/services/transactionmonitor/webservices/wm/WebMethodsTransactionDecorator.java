/*
 * Adds correlation to outbound webMethods HTTP transport calls, which the rule applier routes here
 * for every sendRequest. Each override treats the fourth intercepted parameter as the request
 * object. Its getUrl result gives the host and port, and its setRequestHeader(String, String)
 * receives the outgoing headers. The transaction-context hook adds a header named
 * singularityheader. The trace-context hook adds traceparent and, when present, tracestate. These
 * methods are hooks called by AHTTPCorrelationInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsTransactionDecorator extends AHTTPCorrelationInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.WebMethodsTransactionDecorator.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.WebMethodsHTTPTransactionDecorator");
    private static final String NAME = "com.fenvetra.WebMethodsTransactionDecorator";
    private static final String SET_REQUEST_METHOD = "setRequestHeader";
    /**
     * Parameter types used to find setRequestHeader(String, String) on the request object by
     * reflection.
     */
    private static final Class[] STRING_STRING_CLASS_ARRAY = new Class[]{String.class, String.class};
    public static final String DESCRIPTION = "exit.http.WebMethodsCorrelation";


    private final TxCorrelator txCorrelator;

    @Inject
    public WebMethodsTransactionDecorator(TxCorrelator txCorrelator, SensitiveDataScrubber sensitiveDataScrubber){
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
    }



    /**
     * Returns null in three cases: when the fourth parameter is null, when getUrl yields anything
     * other than a URL (including null), and when any throwable occurs. A parameter array shorter
     * than four elements is one such throwable, and it is logged as a warning.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        try {
            if (paramValues[3] == null) {
                return null;
            }
            Object urlObject = ReflectionUtility.invokeSimpleGetter(paramValues[3], "getUrl");
            if (!(urlObject instanceof URL)) {
                return null;
            }
            URL url = (URL) urlObject;
            return HttpHostUtil.httpHostConstructor(url);
            
        } catch (Throwable e) {
            logger.warn("Could not correlate web methods with following parameters: " + StringOperations.objectArrayToString(paramValues), e);
            return null;
        }
    }

    /**
     * The header value comes from txCorrelator for the given context. Any failure is logged as a
     * warning and not rethrown.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object invocation,
                                               ICurrentTransactionContext context, int transformationId) {
        logger.debugParams("Web Methods HTTP correlator - Propogating transaction context {}", new Object[]{context});
        try {
            String transactionHeader = txCorrelator.getCorrelationHeader(context, false);
            // Written onto the fourth parameter, the same object getHostAndPortInfo reads the URL
            // from.
            ReflectionUtility.invokeMethod(paramValues[3], SET_REQUEST_METHOD, STRING_STRING_CLASS_ARRAY, new Object[]{"singularityheader", transactionHeader});
            logger.debugParams("Web Methods HTTP correlator - Added HTTP Header for transaction name [{}]", new Object[]{transactionHeader});
        } catch (Throwable e) {
            logger.warn("Error adding servlet header" + invokedObject, e);
        }

    }

    /**
     * Unlike propagateTransactionContext, this checks the array length and the request first,
     * returning quietly if either check fails. tracestate is added only after traceparent has been
     * set, and only if it is non-null.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {

        if (paramValues == null || paramValues.length < 4) {
            return;
        }

        Object request = paramValues[3];
        if (request == null) {
            return;
        }

        try {
            String traceparentHeader = traceContext.getTraceparent();
            if (traceparentHeader == null) {
                return;
            }

            ReflectionUtility.invokeMethod(request, SET_REQUEST_METHOD, STRING_STRING_CLASS_ARRAY, new Object[]{"traceparent", traceparentHeader});
            String tracestateHeader = traceContext.getTracestate();

            if (tracestateHeader == null) {
                return;
            }
            ReflectionUtility.invokeMethod(request, SET_REQUEST_METHOD, STRING_STRING_CLASS_ARRAY, new Object[]{"tracestate", tracestateHeader});
       } catch (ReflectionException e) {
            logger.warn("Error adding servlet header", e);
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
