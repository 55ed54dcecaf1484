/*
 * Acts as an RMI exit-point interceptor for ORMI client connections. It names the remote call from
 * the Method object passed as the fourth argument, and it finds the server from the socket it
 * reaches by reflection from the connection's transport. Host, port and the fixed protocol "ormi"
 * go into an RMIServerInfo, and the method returns null if reflection fails. The interceptor
 * reports that it is not a transaction correlator, and both of its context propagation methods
 * throw UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.oc4j;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;
import java.net.Socket;

public class ORMIInterceptor extends ARMIExitPointInterceptor  {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ORMIInterceptor");
    /**
     * This is the name of the field read reflectively from the invoked client connection to get
     * its transport object.
     */
    private static final String M_TRANSPORT = "m_transport";
    /**
     * These getters are applied as a chain, matching transport.getAddressContainer().getSocket().
     */
    private static final String[] ADDRESS_CONTAINER_DOT_SOCKET = new String[]{"getAddressContainer", "getSocket"};
    private static final String ORMI = "ormi";

    private static final String NAME = "com.fenvetra.ORMIInterceptor";
    private static final String DESC = "exit.oracle.ORMI";

    public ORMIInterceptor() {
    }

    public ORMIInterceptor(AFTEPConstructorArgs constructorArgs) {
        super(constructorArgs);
    }

    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
        // The fourth argument must be a java.lang.reflect.Method. Any other type throws
        // ClassCastException, and a null value throws NullPointerException.
        Method m = (Method) env.getParamValues()[3];
        // The result is the simple name of the declaring class, then a dot, then the method name.
        // For example, placeOrder declared on OrderBean gives "OrderBean.placeOrder".
        StringBuilder sb = new StringBuilder(32);
        sb.append(m.getDeclaringClass().getSimpleName()).append('.').append(m.getName()).toString();
        return sb.toString();
    }

    /**
     * Extract host and port information from the invoked object:
     *
     * Get m_transport field of the client connection.
     * m_transport.getAddressContainer().getSocket()
     * Host name --> socket.getInetAddress().getHostName();
     * Port --> socket.getPort()
     * Protocol --> "ormi"
     * @param env
     */
    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
        Object rmiClientConn = env.getInvokedObject();
        try {
            Object transport = ReflectionUtility.getField(rmiClientConn, M_TRANSPORT);
            Socket socket = (Socket) ReflectionUtility.invokeSimpleGetterRecursive(transport, ADDRESS_CONTAINER_DOT_SOCKET);
            // The port becomes a decimal string, so a socket on port 23791 gives "23791".
            // getHostName may do a reverse lookup of the socket's address.
            return new RMIServerInfo(socket.getInetAddress().getHostName(), Integer.toString(socket.getPort()),
                    ORMI);
        } catch (ReflectionException e) {
            // A ReflectionException is logged only when isCached() is false.
            if (!e.isCached()) {
                logger.error("Reflection error in trying to access ormi RMIClientConnection.transport.getAddressContainer().getSocket()", e);
            }
        }
        // The method returns null only when reflection fails. A ClassCastException, or a null
        // socket or transport, is not caught here.
        return null;
    }

    @Override
    protected boolean isTransactionCorrelator() {
        return false;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        // This interceptor has no transaction context propagation. Calling this method always
        // throws.
        throw new UnsupportedOperationException();      
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        // Calling this method always throws, so trace context is never propagated.
        throw new UnsupportedOperationException();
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
