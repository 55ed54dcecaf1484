/*
 * Exit point for WebLogic t3 RMI client calls. It names the call from the java.lang.reflect.Method
 * argument and resolves the server from the invoked remote reference's host ID, found through
 * reflective getters. A local host address is replaced by the agent's unique host information. It
 * does not correlate transactions itself: WLSRMIClientCorrelationInterceptor writes the header,
 * and both propagation methods here throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.wls;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.net.NetworkUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Method;

public class WLSRMIClientInterceptor extends ARMIExitPointInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.WLSRMIClientInterceptor");
    private static final String DESC = "exit.weblogic.RMIClient";

    public WLSRMIClientInterceptor() {
    }

    public WLSRMIClientInterceptor(AFTEPConstructorArgs constructorArgs) {
        super(constructorArgs);
    }

    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
        // The fourth intercepted argument is the invoked Method.
        Method method = (Method) env.getParamValues()[3];
        StringBuilder sb = new StringBuilder(32);
        // A method withdraw declared on AccountBean gives "AccountBean.withdraw". The simple name
        // leaves out the package.
        return sb.append(method.getDeclaringClass().getSimpleName()).append('.').append(method.getName()).toString();
    }

    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
        try {
            Object remoteRef = env.getInvokedObject();
            //get HostID object
            Object hostId = ReflectionUtility.invokeSimpleGetter(remoteRef, "getHostID");
            String host = (String) ReflectionUtility.invokeSimpleGetter(hostId, "getHostAddress");
            // Falls back to getAddress when the host address is null or empty.
            if (StringOperations.isEmpty(host)) {
                host = (String) ReflectionUtility.invokeSimpleGetter(hostId, "getAddress");
            }
            // A localhost address is swapped for the configured unique host information, so the
            // host is not recorded as a loopback address.
            if (NetworkUtil.isLocalhost(host)) {
                host = TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getUniqueHostInformation();
            }
            // The public port is unboxed from the Integer the getter returns and turned into text.
            String port = Integer.toString((Integer) ReflectionUtility.invokeSimpleGetter(hostId, "getPublicPort"));
            // "t3" is recorded as the protocol label.
            return new RMIServerInfo(host, port, "t3");
        } catch (ReflectionException e) {
            // Logs only when the exception is not marked as cached, then returns no server info.
            if (!e.isCached()) {
                logger.error("Error in resolving wls rmi server " + env, e);
            }
            return null;
        }
    }

    @Override
    protected boolean isTransactionCorrelator() {
        // False, because the header is written separately, under context 31, by
        // WLSRMIClientCorrelationInterceptor.
        return false;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        // Throws if called, and the same holds for trace propagation below.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        return "com.fenvetra.WLSRMIClientInterceptor";
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
