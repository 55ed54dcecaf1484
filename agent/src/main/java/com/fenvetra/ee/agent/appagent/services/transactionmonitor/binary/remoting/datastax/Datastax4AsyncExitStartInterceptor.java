package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts a Datastax 4 async exit call. The invoked object is the correlation payload that the end
 * interceptor later looks up.
 */
@Singleton
public class Datastax4AsyncExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.Datastax4AsyncExitStartInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Datastax4AsyncExitStartInterceptor";
    private static final String DESC = "exit.cassandra.datastax4ExitStart";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.Datastax4AsyncExitStartInterceptor");

    @Inject
    public Datastax4AsyncExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    /**
     * get the payload object for this datastax4 async call
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // Must return the same object that the end interceptor uses as its payload, or the lookup
        // there finds nothing.
        return invokedObject;
    }

    /**
     * Get the kind of exit point type in addition to the details
     *
     * @return the exit point type
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        // Must match the end interceptor's exit type.
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    /**
     * Returning true asks for call arguments to be passed on method begin.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Returns a unique positive integer ID for the interceptor. This ID should be referenced by an
     * entry in the class
     * <code>com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id</code>
     * which is an enum type enumerating over all interceptor IDs.
     *
     * @return The unique integer ID for this interceptor. Each interceptor bound to a transformation
     *         must have a unique id associated with it which will be used henceforth during
     *         binding operations.
     */
    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returns the name of the interceptor.
     *
     * @return The name of the interceptor. Interceptor names are always fully qualified Java
     *         class names (i.e. prefixed by package name) to ensure uniqueness of interceptors
     *         among several agent-based instrumentation products.
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Returns a description of the interceptor.
     *
     * @return A description of what the interceptor does.
     */
    @Override
    public String getDescription() {
        return DESC;
    }


}
