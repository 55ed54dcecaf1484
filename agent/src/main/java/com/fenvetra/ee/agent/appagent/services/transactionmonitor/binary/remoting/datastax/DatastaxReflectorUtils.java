package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reflection helpers for the DataStax java driver request handlers.
 */
public class DatastaxReflectorUtils {

    /**
     * Field and getter names below are read by reflection from driver classes, so they must match
     * the driver's member names exactly.
     */
    private static final String NODE_FIELD = "node";
    private static final String DRIVER_SESSION = "session";
    private static final String INITIAL_STATEMENT_FIELD = "initialStatement";

    private static final String STMT_FIELD_GETTER = "initialRequest.statement";
    private static final String PREPARE_HANDLER_NODE_GETTER = "initialCallback.node";
    /**
     * Applied in order: the node's getEndPoint() result is then asked to resolve(), giving the
     * socket address.
     */
    private static final String[] NODE_SOCKET_ADDRESS = { "getEndPoint", "resolve" };


    /** Default returning string value of the statement in exit call detail,
     * in case real statement detail could not be found out due to some error. */
    protected static final String DEFAULT_SEC_DETAIL_STRING = "Unknown statement detail";

    /**
     * Producing socket address from the given node object, if it is not null.
     *
     * @param nodeObject node object from one of distributed cluster nodes.
     * @return Socket address of requested node object.
     * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException
     */
    protected static Object getSockAddress(Object nodeObject) throws ReflectionException {
        // A null node yields null rather than an exception, so callers must handle a null address.
        if (nodeObject != null) {
            return ReflectionUtility.invokeSimpleGetterRecursive(nodeObject, NODE_SOCKET_ADDRESS);
        } else {
            return null;
        }
    }

    /**
     * Post processing of requested method to get specific node from distributed cluster.
     * For CqlRequestHandler the node is taken from the paramValues of the invoked method
     * rather than from the request handler itself.
     *
     * @param requestHandler        Driver request handler which should be processed.
     * @param paramValues           paramValues of invoked method.
     * @param presumedMethodBeginTo method of interept point.
     * @return node object from one of distributed cluster node.
     * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException
     */
    protected static Object getNodeObject(Object requestHandler, Object[] paramValues, String presumedMethodBeginTo) throws ReflectionException {
        // Matched by exact class name, so a subclass of CqlRequestHandler takes the other branch.
        if ("com.datastax.oss.driver.internal.core.cql.CqlRequestHandler".equals(requestHandler.getClass().getName())) {
            // For setFinalError the node is the third argument; for the other intercepted methods
            // it is read from the callback passed as the fourth argument.
            if ("setFinalError".equals(presumedMethodBeginTo) && paramValues != null && paramValues.length >= 3) {
                return paramValues[2];
            } else if (paramValues != null && paramValues.length >= 4) {
                Object responseCallback = paramValues[3];
                return ReflectionUtility.getField(responseCallback, NODE_FIELD);
            } else {
                // Too few or no arguments gives null rather than an index error.
                return null;
            }
        } else {
            // Any other handler class is expected to carry the node on its initial callback.
            return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(requestHandler, PREPARE_HANDLER_NODE_GETTER);
        }
    }

    /**
     * Reseaching real statement detail object in interapted class.
     * It is located differently depending on the request handler class.
     *
     * @param invokedObject  object which could contain real statement detail string.
     * @param requestHandler Driver request handler which should be processed.
     * @return real statement detail object if any.
     * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException
     */
    protected static Object getRequestObject(Object invokedObject, Object requestHandler) throws ReflectionException {
        // Same exact class-name test as getNodeObject; both methods must agree on which handler
        // layout applies.
        if ("com.datastax.oss.driver.internal.core.cql.CqlRequestHandler".equals(requestHandler.getClass().getName())) {
            return ReflectionUtility.getField(requestHandler, INITIAL_STATEMENT_FIELD);
        } else {
            //Backend statement detail could not be found directly from requestHandler object, so a getter chain is used
            return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(requestHandler, STMT_FIELD_GETTER);
        }
    }

    /**
     * Getting value of session object of requested request handler.
     *
     * @param requestHandler Driver request handler which should be processed.
     * @return value of session object.
     * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException if issues occured during reflection.
     */
    protected static Object getSessionObject(Object requestHandler) throws ReflectionException {
        // Throws ReflectionException if the handler class has no field named "session".
        return ReflectionUtility.getField(requestHandler, DRIVER_SESSION);
    }

    /**
     * Returns the request handler for the intercepted call, which is the invoked object itself.
     *
     * @param invokedObject intercepted object.
     * @param paramValues Values of invoked method.
     * @return request handler object.
     */
    protected static Object getRequestHandler(Object invokedObject, Object[] paramValues) {
        return invokedObject;
    }

    /**
     * Extracting the thrown exception from the parameter values of the invoked method.
     *
     * @param invokedObject object which should responsible for retrieval of proper error
     * @param paramValues   value of invoked method.
     * @return thrown throwable object.
     */
    protected static Throwable extractThrowable(Object invokedObject, Object[] paramValues) {
        // The handler is the invoked object itself, so paramValues plays no part in choosing it.
        Object requestHandler = getRequestHandler(invokedObject, paramValues);
        //The throwable sits at a different parameter index depending on the request handler class
        if ("com.datastax.oss.driver.internal.core.cql.CqlRequestHandler".equals(requestHandler.getClass().getName())) {
            // The instanceof check also rejects a null argument, so a missing error gives null
            // instead of a cast failure.
            if (paramValues != null && paramValues.length >= 2 && paramValues[1] instanceof Throwable) {
                return (Throwable) paramValues[1];
            }
        } else {
            if (paramValues != null && paramValues.length >= 1 && paramValues[0] instanceof Throwable) {
                return (Throwable) paramValues[0];
            }
        }
        // Reached when the expected argument is absent or not a Throwable.
        return null;
    }

}
