/*
 * Tracks custom external calls that are described by a marker object. A caller opens a call with
 * beginExternalCall and closes it with endExternalCall using the same marker; both route into the
 * parent's tracked begin and end with class "ExternalCall", method "invoke", a shared empty
 * parameter array and transformation id -1. The overrides tell the parent to resolve the backend
 * and correlate when the call begins, not when it ends. Backend identity goes through a
 * CustomExternalCallHostResolver built from the two delegates, and the correlation header is
 * written back onto the marker. The exit point type comes from the current marker of the API
 * delegate, else the external call delegate, falling back to CUSTOM.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationEntryHeaderType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.NoStackTraceThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class  CustomExternalCallExitInterceptor extends AFastTransactionExitPointInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomExternalCallExitInterceptor");
    private static final String NAME = "com.fenvetra.CustomExternalCallExitInterceptor";
    private static final String DESCRIPTION = "exit.custom.external.Call";

    /**
     * Zero-length and shared by every begin and end, so it carries no per-call data; in the
     * overrides, parameters of the same name hide it.
     */
    private static final Object[] paramValues = new Object[0];

    private ApiTransactionDelegate apiTransactionDelegate;
    private CustomExternalCallDelegate externalCallDelegate;

    /**
     * One resolver per interceptor, built in the constructor and returned for every call by
     * getBackendResolver.
     */
    protected CustomExternalCallHostResolver backendResolver;

    @Inject
    public CustomExternalCallExitInterceptor(
            ApiTransactionDelegate apiTransactionDelegate,
            CustomExternalCallDelegate externalCallDelegate){
        this.apiTransactionDelegate = apiTransactionDelegate;
        this.externalCallDelegate = externalCallDelegate;
        this.backendResolver = new CustomExternalCallHostResolver(apiTransactionDelegate, externalCallDelegate);
    }

    /**
     * endExternalCall does not take this returned value back; it reads the transaction state from
     * the marker instead.
     */
    public Object beginExternalCall(CustomExternalCallMarker externalCallMarker) {
        return super.onMethodBeginTracked(externalCallMarker, "ExternalCall", "invoke", paramValues, -1);
    }
    public void endExternalCall(CustomExternalCallMarker externalCallMarker, boolean error, String errorDetail) {
        // A false error flag leaves the exception null, which reports the call as a success. A
        // true flag reports a NoStackTraceThrowable built from errorDetail.
        Throwable thrownException = null;

        if(error) {
            thrownException = new NoStackTraceThrowable(errorDetail);
        }

        // A null marker passes a null state and a null invoked object. The return value is always
        // null, and class, method and id -1 match those used at begin.
        onMethodEndTracked(externalCallMarker == null ? null : externalCallMarker.getTransactionState(), externalCallMarker, "ExternalCall", "invoke", paramValues, thrownException, null, -1);
    }
    
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
	        AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
	        Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    	
    	// The exit call records only the interceptor; the other arguments are ignored.
    	return new CurrentExitCall(aFastTransactionExitPointInterceptor);
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Backend identity is resolved when the call begins rather than at its end.
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException,
            Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver is returned regardless of arguments.
        return backendResolver;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation runs at method begin only, as the next override turns it off at end.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // Cast before the null check, so an invoked object that is not a marker throws
        // ClassCastException here.
        CustomExternalCallMarker marker = (CustomExternalCallMarker)invokedObject;
        
        if (marker == null) {
            logger.debugParams("marker is null, so won't propagate the transaction for class={} and method={}.", new Object[]{className, methodName});
            return;
        }
        
        // Without a transaction context the marker still receives a header, the disabling one,
        // rather than none.
        if(context == null) {
            marker.setTransactionHeader(TransactionCorrelator.getDisablingCorrelationHeader());
            return;
        }
        
        // Synchronous markers keep duplicate chains, while asynchronous ones skip them:
        // isSynchronous() false gives skipDupChains true.
        boolean skipDupChains = !marker.isSynchronous();
        // Component id and exit component come from the context's current exit call, the counter
        // is the context's correlated exit call counter, the header type is STRING, and the config
        // channel comes from the global transaction monitor; the other two flags are false.
        String txnHeader = TransactionCorrelator.getCorrelationHeader(context,
                                                                      getExitPointType(),
                                                                      getExitPointName(),
                                                                      context.getCurrentExitCall().getComponentID(),
                                                                      context.getCorrelatedExitCallCounter(),
                                                                      skipDupChains,
                                                                      false,
                                                                      context.getCurrentExitCall().getExitComponent(),
                                                                      false,
                                                                      CorrelationEntryHeaderType.STRING,
                                                                      TransactionMonitoringService.getTransactionMonitor().getConfigChannel());
        
        marker.setTransactionHeader(txnHeader);
    }

    /**
     * Left empty, so no trace context is propagated.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        CustomExternalCallMarker marker = (CustomExternalCallMarker)invokedObject;
        
        // With a null marker the snapshot detail string is left unset.
        if (marker != null) {
            exitCallDetail.setDetailString(marker.getInvokedServiceDisplayName());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // The API delegate's marker takes priority, and the external call delegate is consulted
        // only when it has none.
        CustomExternalCallMarker marker = apiTransactionDelegate.getCurrentExternalCallMarker();
        if (marker == null) {
            marker = externalCallDelegate.getCurrentExternalCallMarker();
        }
        // If neither delegate has a marker the type falls back to CUSTOM; otherwise the marker's
        // own type is used.
        TransactionExitPointType type = marker == null ? TransactionExitPointType.CUSTOM : marker.getExitPointType();
        return type;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getInterceptorId() {
        // Always returns 0.
        return 0;
    }

}
