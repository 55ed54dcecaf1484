package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Version 1 binding of the shared Datastax exit interceptor, and a single instance. The invoked
 * object is itself the request handler, and the node address comes from the first call argument.
 */
@Singleton
public class Datastax1ExitPointInterceptor extends DatastaxExitPointInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.Datastax1ExitPointInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Datastax1ExitPointInterceptor";
    private static final String DESC = "exit.cassandra.datastax1";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.Datastax1ExitPointInterceptor");


    @Inject
    public Datastax1ExitPointInterceptor(final JDBCConfiguration jdbcConfiguration)
    {
        super(jdbcConfiguration);
    }

    @Override
    protected Object getRequestHandler(Object invokedObject, Object[] paramValues) {
        return invokedObject;
    }

    @Override
    protected Object getSockAddress(Object invokedObject, Object[] paramValues) throws ReflectionException {
        // With no argument, the node address is null rather than a reflection failure.
        if (paramValues != null && paramValues.length >= 1) {
            final Object sockAddress = paramValues[0];
            // The first argument is read reflectively, so any object with a getAddress method
            // works. A missing method surfaces as a ReflectionException to the caller.
            return ReflectionUtility.invokeMethod(sockAddress, "getAddress");
        } else {
            return null;
        }
        
    }

    @Override
    protected Object getRequestObject(Object requestHandler) throws ReflectionException {
        // The request object is the handler's "query" field, read by field name. Renaming that
        // field in the driver class breaks capture.
        return ReflectionUtility.getField(requestHandler, "query");
    }

    @Override
    protected Object getSpeculativeExecution(Object invokedObject, Object[] paramValues) {
        // Speculative execution is never reported for this version.
        return null;
    }

    @Override
    public int getInterceptorId ()
    {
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
    public String getName ()
    {
        return NAME;
    }

    /**
     * Returns a description of the interceptor.
     *
     * @return A description of what the interceptor does.
     */
    @Override
    public String getDescription ()
    {
        return DESC;
    }
}
