/*
 * Starts an asynchronous HTTP exit call made through Vert.x, building on
 * AAsyncExitPointStartInterceptor. It reports a fixed name and description, an id taken from the
 * interceptor registry, and the HTTP exit point type. As payload it supplies the request object
 * that VertxHttpReflectorUtils extracts from the invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncVertxHttpExitPointStartInterceptor extends AAsyncExitPointStartInterceptor {
    private static final String NAME = "com.fenvetra.AsyncVertxHttpExitPointStartInterceptor";
    private static final String DESCRIPTION = "exit.AsyncVertxHttpExitPointStartInterceptor";
    private static final int ID;
    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

    @Inject
    public AsyncVertxHttpExitPointStartInterceptor(ATEPConstructorArgs args, VertxHttpReflectorUtils vertxHttpReflectorUtils) {
        super(args);
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getInterceptorId() {
        return ID;
    }

    /**
     * The invoked object and its class name are handed to the utils to get the request; parameters
     * and return value are not used.
     */
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        String classname = ReflectionUtility.getClassName(invokedObject);
        return this.vertxHttpReflectorUtils.getRequestObject(this.logger, invokedObject, classname);
    }

    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    static {
        // Runs at class load, before any getInterceptorId call can read ID; the ordinal changes if
        // constants in that enum are reordered.
        ID = FastInterceptorClassRegistry.Id.AsyncVertxHttpExitPointStartInterceptor.ordinal();
    }
}
