/*
 * Reports the HTTP status code of Spring WebFlux responses running on Undertow. When a tracked
 * method begins, only objects whose runtime class is exactly the Undertow response class reach the
 * base interceptor, and any other object is dropped. getErrorCode reads the response's statusCode
 * field by reflection and returns 200 when the field is null or cannot be read, so a status is
 * always produced.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor responsible for extracting http response code from the Response object in undertow webflux
 */
@Singleton
public class UndertowHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {

    /**
     * Ordinal of this interceptor's entry in the registry enum, so reordering that enum changes
     * the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowHttpErrorCodeInterceptor.ordinal();
    private static final String INTERCEPTOR = "UndertowHttpErrorCodeInterceptor";
    /**
     * Resolves to "com.fenvetra.reactor.undertow.UndertowHttpErrorCodeInterceptor"; DESC is the
     * same string with a "diag.tx." prefix.
     */
    private static final String NAME =
            "com.fenvetra.reactor.undertow" + "." + INTERCEPTOR;
    private static final String DESC =
            "diag.tx." + "com.fenvetra.reactor.undertow" + "." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + INTERCEPTOR);

    @Inject
    public UndertowHttpErrorCodeInterceptor(
            UndertowURIExtractor uriExtractor,
            HTTPErrorCodeReporter httpErrorCodeReporter) {
        // Both collaborators go to the base interceptor; this class keeps no state of its own.
        super(uriExtractor, httpErrorCodeReporter);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Exact name comparison, not instanceof: a subclass or proxy of the response does not
        // match, and a null object is rejected before getClass could throw.
        if(invokedObject == null || !invokedObject.getClass().getName().equals(UndertowConstants.RESPONSE_CLASS)){
            logger.trace("Returning as either response is null or response is not an instance of UndertowServerHttpResponse.");
            // Returning null here skips the base class's begin handling entirely for this call.
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        try {
            Object statusCode = ReflectionUtility.getField(invokedObject, UndertowConstants.STATUS_CODE_FIELD, true);
            if(statusCode != null) {
                // For example, a field holding 404 returns 404.
                return (Integer) statusCode;
            }
        } catch (ReflectionException re) {
            // Logs at debug only when isCached() is false; in either case the method goes on to
            // return 200.
            if(!re.isCached()) {
                logger.debug("Error retrieving status code from the response.", re);
            }
        }
        // Reached on a null field or a reflection failure, so these cases report 200 instead of
        // throwing.
        return UndertowConstants.HTTP_OK;
    }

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
