package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Catches java.lang.ApplicationShutdownHooks.run() and runHooks(), which are called when the JVM exits
 * normally, and then disables bytecode instrumentation by setting a flag in the BCI engine
 * that's checked on every transformation.
 */
public class JavaShutdownInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JavaShutdownInterceptor");

    /**
     * Numeric slot in the fast interceptor registry; must match the entry the rule applier binds
     * this instance under.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ShutdownInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.JavaShutdownInterceptor";
    private static final String DESCRIPTION = "entry.JavaShutdownInterceptor";

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    /**
     * Runs on entry to the JDK shutdown hook methods. The flag stays set for the rest of the JVM's
     * life.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {

        // We don't need to save any state, just set the flag to disable
        // bytecode instrumentation when entering the method which
        // runs during JVM shutdown
        TransactionMonitoringService.getTransactionMonitor().getBciEngine().setTransformationDisabled(true);

        // No state is kept, so null is the state handed back to the engine.
        return null;
    }
    
    public void onMethodEndTracked(Object state, Object invokedObject, String className, 
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Not used by this interceptor
    }

}
