/*
 * Reports HTTP error codes for Micronaut responses by supplying the two parameter-based lookups
 * the inherited AHttpErrorCodeInterceptor needs: the status code from the first argument and the
 * request from the second. The code is read reflectively through the getter names getStatus and
 * getCode, and the request is unwrapped by MicronautHttpRequestReflector. Missing parameters yield
 * -1 or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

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
public class MicronautHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautHttpErrorCodeInterceptor.ordinal();
    private static final String NAME = "MicronautHttpErrorCodeInterceptor";
    private static final String DESC = "netty.micronaut.MicronautHttpErrorCodeInterceptor";
    /**
     * A static logger under the same Micronaut prefix as the entry interceptor's logger name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut." + NAME);
    private final MicronautHttpRequestReflector requestReflector;

    @Inject
    public MicronautHttpErrorCodeInterceptor(MicronautHttpRequestReflector requestReflector,
                                             MicronautHttpURIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter) {
        // The URI extractor and reporter go only to the superclass; this class keeps just the
        // request reflector.
        super(uriExtractor, httpErrorCodeReporter);
        this.requestReflector = requestReflector;
    }

    @Override
    public int getErrorCode(Object invokedObject, Object[] paramValues) {
        // The response is the first parameter
        if (paramValues != null && paramValues.length >= 1) {
            Object response = paramValues[0];
            // Stays -1 when the reflective call throws ReflectionException, so a failed read looks
            // the same to callers as missing parameters.
            int code = -1;
            try {
                // The reflective result is cast to int, so it must be an Integer to unbox; e.g. a
                // value of 404 is returned as 404.
                code = (int) ReflectionUtility.invokeSimpleGetterRecursive(response, "getStatus", "getCode");
            } catch (ReflectionException e) {
                // Logs the failure only when isCached() on the exception is false.
                if (!e.isCached()) {
                    logger.error("Failed to get http code from response");
                }
            }
            return code;
        }
        return -1;
    }

    @Override
    protected Object getRequest(Object invokedObject, Object[] paramValues) {
        // The request wrapper is the second parameter
        if (paramValues != null && paramValues.length >= 2) {
            Object requestReference = paramValues[1];
            // The second parameter is a wrapper, so the reflector extracts the actual request; a
            // null result is logged and returned as null.
            Object request = requestReflector.getRequestFromWrapper(requestReference);
            if (request == null) {
                logger.debug("Failed to report as request is null");
                return null;
            }
            return request;
        }
        logger.debug("Failed to get request from parameter values");
        return null;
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
        return DESC;
    }
}
