/*
 * Log4J exception interception for loggers reached through commons logging. It reuses the Log4J
 * exception logic and changes how the logger name is read. It also gives the interceptor its own
 * name, description and registry id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Log4J exception interceptor for loggers used through commons logging.
 *
 */
public class CommonsLog4jLoggerExceptionInterceptor extends Log4jLoggerExceptionInterceptor {
    /**
     * Module name...
     */
    private static final String NAME = "com.fenvetra.CommonsLog4jLoggerExceptionInterceptor";

    private static final String DESC = "logger.Commons Log4J-Exception";

    /**
     * Module ID....
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CommonsLog4jLoggerExceptionInterceptor.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.CommonsLog4jLoggerExceptionInterceptor");

    /**
     * Reads the name of the commons logging logger.
     */
    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        // The invoked object is a commons logging wrapper, so the name is read through the cached
        // method-chain-or-field lookup. A null result becomes UNKNOWN_LOGGER in
        // ALoggerInterceptor.
        return ALoggerInterceptorHelper.getCommonsLoggerName(invokedObject);
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // Message extraction is the parent Log4J logic unchanged.
        return super.getMessage(invokedObject, methodName, paramValues, transformationId);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
