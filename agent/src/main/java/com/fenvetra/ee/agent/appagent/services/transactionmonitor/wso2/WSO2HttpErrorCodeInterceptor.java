/*
 * Supplies the shared HTTP error-code interceptor with two WSO2-specific reflective lookups. The
 * first is the status code, read from the first intercepted argument. The second is the Netty HTTP
 * request, reached from the intercepted object through a chain of two getters. Neither lookup
 * throws: a missing status code becomes -1 and a missing request becomes null, each with a debug
 * log.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2HttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
    private static final String INTERCEPTOR = "WSO2HttpErrorCodeInterceptor";
    private static final String NAME = "com.fenvetra.WSO2HttpErrorCodeInterceptor";
    private static final String DESC = "entry.wso2.http.WSO2HttpErrorCodeInterceptor";
    /**
     * Derived from the enum constant's ordinal, so reordering constants in that registry enum
     * changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Wso2HttpErrorCodeInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.wso2." +INTERCEPTOR);
    /**
     * Constructor used for dagger injection
     */
    @Inject
    public WSO2HttpErrorCodeInterceptor(WSO2HttpURIExtractor uriExtractor,
                                        HTTPErrorCodeReporter httpErrorCodeReporter) {
        super(uriExtractor, httpErrorCodeReporter);
    }
    @Override
    protected int getErrorCode(Object invokedObject, Object[] paramValues) {
        Object code = null;
        try {
            // Requires paramValues to hold at least one element; getHttpStatusCode is invoked on
            // the first one by reflection.
            code = ReflectionUtility.invokeSimpleGetter(paramValues[0], "getHttpStatusCode");
        } catch (ReflectionException e) {
            // A cached reflection failure skips this log and return, leaving code null, so the
            // null check below still yields -1 with its own message.
            if (!e.isCached()) {
                logger.debug("Status code cannot be fetched from response", e);
                return -1;
            }
        }
        if (code == null) {
            logger.debug("Status code is null in response");
            return -1;
        }
        // The getter's result is unboxed as an Integer, so a status of 404 is returned as 404.
        return (Integer) code;
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        // The dotted string chains two getters: getInboundRequestMsg on invokedObject, then
        // getNettyHttpRequest on that result.
        Object httpRequest = ReflectionUtility.
                invokeSimpleGetterRecursiveWithString(invokedObject,
                        "getInboundRequestMsg.getNettyHttpRequest");
        // Null is still returned after the log, so whatever consumes getRequest must tolerate a
        // missing request.
        if (httpRequest == null){
            logger.debug("Failed to get http request from invokedObject");
        }
        return httpRequest;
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
