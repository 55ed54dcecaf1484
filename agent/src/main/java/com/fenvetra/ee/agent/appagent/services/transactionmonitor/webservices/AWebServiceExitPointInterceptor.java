/*
 * Provides the shared base for web service client exit points; subclasses supply how call details
 * are read and how the backend is resolved. When an exit call is created, createCurrentExitCall
 * builds a WebServiceCurrentExitCall and stores on it the invoke info from the subclass's
 * createWebserviceInvokeInfo. Later, addBackendCallDetailsForSnapshot reads that same info back to
 * fill the snapshot's detail string and Action property. Transaction correlation is switched off
 * at both method begin and method end, and the three propagation methods throw
 * UnsupportedOperationException. Host resolution runs at method begin, and the interceptor reports
 * metrics.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

public abstract class AWebServiceExitPointInterceptor extends AFastTransactionExitPointInterceptor {


    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.AWebServiceExitPointInterceptor"); //$NON-NLS-1$


    /**
     * Captured once per instance at construction, so a later change to the logger level does not
     * affect the guarded debug line.
     */
    private boolean isDebug = logger.isDebugEnabled();

    public AWebServiceExitPointInterceptor(AFTEPConstructorArgs args) {
		super(args);
	}


    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {

        if(isDebug)
        logger.debug("Adding snapshot backend details for web service client."); //$NON-NLS-1$
        // The details come from the monitor's current exit call, not from the currentExitCall
        // parameter, and the cast requires it to be a WebServiceCurrentExitCall such as
        // createCurrentExitCall builds.
        WebServiceCurrentExitCall exitCall = (WebServiceCurrentExitCall) txMonitor.getCurrentExitCall();
        IWebServiceInvokeInfo serviceInfo = exitCall.getServiceInfo();
        // Without invoke info, the snapshot is left with no detail string and no properties.
        if(serviceInfo == null)
            return;
        setSnapshotExitCallDetailString(exitCallDetail, serviceInfo);
        setSnapshotExitCallProperties(exitCallDetail, serviceInfo);
        
        // This line is not guarded by isDebug, so the parameter array is built on every call.
        logger.debugParams("Setting backend detail string for snapshot call [{}]", new Object[]{exitCallDetail.getDetailString()}); //$NON-NLS-1$

   }


    protected void setSnapshotExitCallDetailString(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        String serviceName = serviceInfo.getWebServiceName();
        if(StringOperations.isEmpty(serviceName)){
            if(StringOperations.isEmpty(serviceInfo.getServiceURL())){
                exitCallDetail.setDetailString("UnknownService.unknownOperation"); //$NON-NLS-1$
            }
            else{
                // the operation name may be missing
                if(!StringOperations.isEmpty( serviceInfo.getOperationName())){
                    exitCallDetail.setDetailString(serviceInfo.getServiceURL()+"."+serviceInfo.getOperationName()); //$NON-NLS-1$
                }
                else
                    exitCallDetail.setDetailString(serviceInfo.getServiceURL()+".unknownOperation"); //$NON-NLS-1$

            }
        }
        else{
            exitCallDetail.setDetailString(serviceName+"."+serviceInfo.getOperationName()); //$NON-NLS-1$

        }
    }


    protected void setSnapshotExitCallProperties(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        String actionName = serviceInfo.getActionName();
        // An empty or missing action leaves the snapshot's properties untouched, so no Action
        // entry appears.
        if(!StringOperations.isEmpty(actionName)){
            exitCallDetail.setProperties(new NameValuePair[]{new NameValuePair("Action", actionName)}); //$NON-NLS-1$
        }
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.WEB_SERVICE;
	}


	/**
	 * Both correlation hooks return false for every transformation id, so correlation is performed
	 * neither at method begin nor at method end.
	 */
	@Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		return false;
	}

	@Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		return false;
	}


    /**
     * The resolvers in this package read the invoke info from the exit call, and
     * createCurrentExitCall attaches that info when the call is created.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

	@Override
    protected boolean isMetricsReporter() {
		return true;
	}

    /**
     * Throws unconditionally whenever it is called.
     */
    protected void disableContextPropogation(MethodExecutionEnvironment env, ICurrentTransactionContext context) {

		throw new UnsupportedOperationException("Correlation not supported");

	}


	/**
	 * Any call that reaches the propagation methods ends in UnsupportedOperationException, in line
	 * with the correlation hooks above returning false.
	 */
	@Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
		throw new UnsupportedOperationException("Correlation not supported");

	}


    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        throw new UnsupportedOperationException("Trace context propagation is not supported");
    }


    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The exit call keeps a reference to this interceptor. The invoke info is built once here
        // from the intercepted call's arguments and reused later for snapshots and backend
        // resolution.
        WebServiceCurrentExitCall webServiceCurrentExitCall = new WebServiceCurrentExitCall(this);
        webServiceCurrentExitCall.setServiceInfo(createWebserviceInvokeInfo(invokedObject, className, methodName, paramValues));
        return webServiceCurrentExitCall;
    }

    @Override
    protected abstract IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore requestDataStore, CurrentExitCall exitCall);

    
    /**
     * Called once per exit call from createCurrentExitCall; a null result leaves snapshots without
     * backend details.
     */
    protected abstract IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues);
    

}
