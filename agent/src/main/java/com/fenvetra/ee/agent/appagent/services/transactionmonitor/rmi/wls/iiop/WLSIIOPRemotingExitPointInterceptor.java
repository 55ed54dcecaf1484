/*
 * Configures an RMI-type exit point for calls made over IIOP by overriding the base interceptor's
 * hooks with fixed answers. It reports metrics, supplies no backend resolver, is not a transaction
 * correlator, and asks for no host resolution at method begin or end. Both context-propagation
 * hooks throw UnsupportedOperationException. The snapshot hook reads the first call parameter and
 * the invoked object's class name and prints them to the console. The service-context id declared
 * here is the one the server correlation interceptor in this package uses to find the inbound
 * header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.wls.iiop;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Exit point interceptor for WLS Remoting (RMI over IIOP).
 * 
 */
public class WLSIIOPRemotingExitPointInterceptor extends ATransactionExitPointInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.WLSRMIRemotingExitPointInterceptor");
    private static final String NAME = "com.fenvetra.WLSRMIRemotingExitPointInterceptor";
    private static final String DESCRIPTION = "exit.wls.iiop.Remoting";

    /**
     * Service-context id that WLSIIOPServerCorrelationInterceptor wraps in an Object[] to look up
     * the inbound correlation context. It is package-private so that class can read it, and both
     * sides must agree on this value.
     */
    static final int IIOP_SERVICE_CONTEXT_ID = 777;

    // WLS connection details
    private RMIServerInfo info = null;
    private boolean isDebug = logger.isDebugEnabled();

    
    /*
     * (non-Javadoc)
     * @see
     * com.fenvetra.
     * ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#isMetricsReporter()
     */
    @Override
    protected boolean isMetricsReporter() {
        // Returning true marks this exit point as a metrics reporter for the base interceptor.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#getBackendResolver
     * (com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment,
     * com.fenvetra
     * .ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore)
     */
    @Override
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment executionEnv,
            IRequestDataStore transactionContext) {
        // No backend resolver is supplied for this exit point, so callers of this hook in the base
        // class receive null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#
     * propagateTransactionContext
     * (com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment
     * ,
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.
     * nonboot.spi.ICurrentTransactionContext)
     */
    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment executionEnv,
            ICurrentTransactionContext currentContext) {
        // Propagating the transaction context is not supported for this exit point, and any call
        // ends in UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#propagateTraceContext
     * (com.fenvetra
     * .ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment
     * , com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext)
     */
    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment executionEnv, TraceContext currentTraceContext) {
        // Trace-context propagation is likewise unsupported, and a call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#getExitPointType()
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        // IIOP remoting calls are classified under the general RMI exit point type rather than a
        // type of their own.
        return TransactionExitPointType.RMI;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#addBackendCallDetailsForSnapshot
     * (com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment,
     * com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall)
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment executionEnv,
            SnapshotExitCall exitCallDetail) {
        // Reads the first parameter without a length check, so an empty parameter array raises
        // ArrayIndexOutOfBoundsException here.
        Object param1 = executionEnv.getParamValues()[0];
        Console.out().println("Operation >>>>>>" + param1);
        // Dereferences the invoked object, so a null invoked object throws NullPointerException
        // before anything is recorded.
        Console.out().println(" CORBA obj >>>" + executionEnv.getInvokedObject().getClass().getName());
        String host = executionEnv.getInvokedObject().getClass().getName();
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#isHostResolverOnMethodBegin()
     */
    @Override
    protected boolean isHostResolverOnMethodBegin() {
        // With this flag and the method-end flag both false, no host resolution is requested at
        // either end of the call.
        return false;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#isHostResolverOnMethodEnd()
     */
    @Override
    protected boolean isHostResolverOnMethodEnd() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor#isTransactionCorrelator()
     */
    @Override
    protected boolean isTransactionCorrelator() {
        // False, so this interceptor does not take part in transaction correlation; the
        // propagation hooks above are not used for that.
        return false;
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
