/*
 * On entry to the intercepted method, takes the request held by AkkaHttpIntrospector and registers
 * it with TransactionMonitor's cross-thread correlation tracking, keyed by the invoked object. It
 * then clears the stored request. onMethodBeginTracked returns no state, and onMethodEndTracked
 * does nothing, so all the work happens at method begin.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class does the required act of STASHING the akka Request Object. It uses the stash from ThreadLocal
 * and stash against invokedObject(HostConnection).
 */
@Singleton
public class AkkaHttpStashInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AkkaHttpStashInterceptor");
    private static final String INTERCEPTOR = "AkkaHttpStashInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpStashInterceptor.ordinal();
    private static final String DESC = "entry.scala.akka.http." + INTERCEPTOR;

    /**
     * This is the only instance field. It is taken once from the constructor arguments and reused
     * for every intercepted call.
     */
    private final TransactionMonitor txMonitor;

    @Inject
    public AkkaHttpStashInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId){
        // If no request is stored, nothing is tracked or cleared, and the debug line below logs
        // null.
        Object request = AkkaHttpIntrospector.getAkkaRequest();
        if(request != null){
            this.txMonitor.trackObjectAcrossThreadsCorrelationInfo(invokedObject, request);
            // The request is cleared only after it has been handed to the transaction monitor. A
            // later call therefore sees no request until a new one is stored.
            AkkaHttpIntrospector.cleanupAkkaRequest();
        }

        logger.debugParams("Request Object stashed is = {}",request);
        // This null is the state that reaches onMethodEndTracked, which ignores it.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId){
    }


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
}
