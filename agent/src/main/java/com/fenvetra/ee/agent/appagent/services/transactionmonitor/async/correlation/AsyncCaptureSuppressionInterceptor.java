/*
 * Suppresses async capture for the length of an intercepted method by keeping a nesting counter on
 * the thread's business transaction context. The begin hook increments the counter and the end
 * hook decrements it. Because shouldCallOnMethodEnd returns true, every begin is paired with an
 * end, and nested suppressed methods stack until the outermost one ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncCaptureSuppressionInterceptor extends AFastTrackedMethodInterceptor {
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncCaptureSuppressionInterceptor");
    private static final String NAME = "com.fenvetra.AsyncCaptureSuppressionInterceptor";
    private static final String DESC = "async.handoff.AsyncCaptureSuppressionTracker";
    /**
     * The ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering
     * that enum changes the id returned.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncCaptureSuppressionInterceptor.ordinal();

    private final ThreadLocalManager threadLocalManager;

    @Inject
    public AsyncCaptureSuppressionInterceptor(ThreadLocalManager threadLocalManager) {
        this.threadLocalManager = threadLocalManager;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (logger.isTraceEnabled()) {
            logger.trace("Suppressing async capture at " + className + "." + methodName);
        }
        // Extract-or-create means a context exists even when no transaction was active; the end
        // hook fetches it the same way, so the counter balances only when begin and end run on the
        // same thread.
        IBTContext threadContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        threadContext.incrementSuppressionNesting();
        // No state is needed, because the end hook reads the counter from the thread context
        // rather than from the returned state.
        return null;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // the end hook undoes the nesting increment made at method begin
        return true;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (logger.isTraceEnabled()) {
            logger.trace("Ending async capture suppression at " + className + "." + methodName);
        }
        IBTContext threadContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        // Undoes exactly one begin increment; with two nested suppressed methods the count goes 0,
        // 1, 2, 1, 0.
        threadContext.decrementSuppressionNesting();
    }

    public int getPriority() {
        return 8050;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
