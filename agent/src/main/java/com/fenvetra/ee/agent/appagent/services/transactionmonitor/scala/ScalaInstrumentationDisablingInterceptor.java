/*
 * Guards a span of execution on one thread during which Scala instrumentation counts as disabled.
 * The first tracked begin on a thread stores a fresh baton in a ThreadLocal and returns it as its
 * state. Nested begins find a baton already present and return NOT_DISABLED. Only the end call
 * that carries that same baton clears it, so isDisabled reports true from the outermost begin
 * until its matching end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

public class ScalaInstrumentationDisablingInterceptor extends AFastTrackedMethodInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.ScalaInstrumentationDisablingInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ScalaInstrumentationDisablingInterceptor";
    private static final String DESC = "scala.instrumentation.disabler";

    public final static Object DISABLED = new Object() {
        public String toString() {
            return "DISABLED";
        }
    };

    /**
     * Returned by nested begins; it never equals the thread's baton, so the matching end call
     * leaves the guard in place.
     */
    public final static Object NOT_DISABLED = new Object() {
        public String toString() {
            return "NOT_DISABLED";
        }
    };

    /**
     * A null value means this thread is not inside a guarded span.
     */
    private final static ThreadLocal<Object> DISABLER = new ThreadLocal<Object>() {
        protected Object initialValue() {
            return null;
        }
    };

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        Object result = NOT_DISABLED;

        Object baton = DISABLER.get();
        if (baton == null) {
            // A new object for each outermost entry, so the identity check in onMethodEndTracked
            // pairs it with exactly this begin.
            baton = new Object();
            DISABLER.set(baton);
            result = baton;
        }
        return result;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Identity comparison: NOT_DISABLED from nested calls never matches, so only the outermost
        // end resets the thread.
        if (state == DISABLER.get()) {
            DISABLER.set(null);
        }
    }

    final static boolean isDisabled() {
        return DISABLER.get() != null;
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

    /**
     * Without end callbacks, nothing in this class would reset the ThreadLocal, and the thread
     * would stay marked as disabled.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
