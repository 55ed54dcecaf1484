/*
 * Reports Cassandra request errors as exit-call errors. onMethodEndTracked extracts a Throwable
 * from one of two calls. For onSet with an error response, the response builds an exception for
 * the connection's address. For setFinalException, the third argument is used if it is a
 * Throwable. The superclass is called only when an exception was found. For onSet,
 * createCurrentExitCall builds the exit call from the manager reached through the invoked object's
 * outer instance and reads host and port from the connection. It also keeps the invoked object's
 * current host for rack and data-center lookups. Any other case gets an exit call without a
 * manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.net.InetSocketAddress;
import java.util.Arrays;

public class CQLErrorInterceptor extends ACQLExitPointInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.CQLErrorInterceptor
            .ordinal();
    private static final String NAME = "com.fenvetra.CQLErrorInterceptor";
    private static final String DESC = "exit.cassandra.error";
    /**
     * Parameter types for asException: a single InetSocketAddress.
     */
    private static final Class[] CLASS_ARRAY = new Class[]{InetSocketAddress.class};
    /**
     * this$0 is the synthetic reference an inner class holds to its enclosing instance; manager is
     * then read from that instance.
     */
    private static final String[] MANAGER_GETTER_CHAIN = new String[]{"this$0", "manager"};
    /**
     * Fallback chain used by getHost when the connection has no address field.
     */
    private static final String HOST_GETTER_DATASTAX3x = "endPoint.resolve()";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.CQLErrorInterceptor");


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

    @Override
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    //we must override even the empty method due to inheritance.
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            SnapshotExitCall exitCallDetail) {

    }

    //we want 1) onSet when one of the targets sent an error
    //        2) setFinalException when all attempts failed
    // we send any one of these to super.onMethodEndTracked()
    // may be both of these methods are not called. e.g. when after the last attempt no hosts were available
    @Override
    public void onMethodEndTracked(Object state,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            int transformationId) {
        // Stays null unless an error is recognised; with no exception the superclass is never
        // called, so this invocation records nothing.
        Throwable exception = null;
        if(methodName.equals("onSet")) { //we are in the onSet() method in SpeculativeExecution
            // Only error responses, matched by exact class name, are handled; other responses
            // leave exception null.
            if(paramValues.length >= 2 && paramValues[1].getClass().getName().equals("com.datastax.driver.core.Responses$Error")) {
                Object host = null;
                try {
                    // A failure here leaves host null, and the null is still passed to
                    // asException.
                    host = ReflectionUtility.getField(paramValues[0], "address");
                } catch (ReflectionException e) {
                    if(!e.isCached())
                        logger.warn("Could not retrieve host", e);
                }
                Object o = null;
                try {
                    // Arrays.asList(host).toArray() yields a one-element argument array, even when
                    // host is null.
                    o = ReflectionUtility.invokeMethod(paramValues[1],
                            "asException",
                            CLASS_ARRAY,
                            Arrays.asList(host).toArray());
                } catch (ReflectionException e) {
                    if(!e.isCached())
                        logger.warn("Could not get exception from object: " + paramValues[1], e);
                }
                // instanceof also rejects null, so a failed or non-Throwable result leaves
                // exception null.
                if(o instanceof Throwable) {
                    exception = (Throwable)o;
                }
            }
        }
        else if(methodName.equals("setFinalException")) {
            // Needs at least three arguments, with the third being a Throwable.
            if(paramValues != null && paramValues.length >= 3 && paramValues[2] instanceof Throwable)
            exception = (Throwable)paramValues[2];
        }
        // The extracted exception replaces thrownException, so the superclass sees the call as
        // failed with the driver's error.
        if(exception != null)
            super.onMethodEndTracked(state,
                    invokedObject,
                    className,
                    methodName,
                    paramValues,
                    exception,
                    returnValue,
                    transformationId);
    }

    /**
     * Reads the address field first; on ReflectionException it tries the endPoint.resolve() chain,
     * and a failure there propagates to the caller.
     */
    private Object getHost(Object connectionObj) throws ReflectionException {
        Object host = null;
        try {
            host = ReflectionUtility.getField(connectionObj, "address");
        } catch (ReflectionException e) {
            //we probably have DataStax3.x, try something else
            host = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(connectionObj, HOST_GETTER_DATASTAX3x);
        }
        return host;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if(methodName.equals("onSet")) {
            try {
                Object manager = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(invokedObject, MANAGER_GETTER_CHAIN, null);
                CQLRemotingCurrentExitCall exitCall = new CQLRemotingCurrentExitCall(this, manager);
                // For onSet the first argument is the connection whose address identifies the
                // host.
                Object host = getHost(paramValues[0]);
                // readPort is true, so an InetSocketAddress sets both host and port.
                exitCall.readSocketAddress(host, true);
                // The invoked object's current field becomes the host object later read for rack
                // and data center.
                exitCall.setHostObject(ReflectionUtility.getField(invokedObject, "current"));
                return exitCall;
            } catch (ReflectionException e) {
                if(!e.isCached())
                    logger.warn("Could not get manager or host from SpeculativeExecution", e);
            }
        }
        // Reached for setFinalException and after any reflection failure; a null manager means no
        // cluster name is looked up.
        return new CQLRemotingCurrentExitCall(this, null);
    }
}
