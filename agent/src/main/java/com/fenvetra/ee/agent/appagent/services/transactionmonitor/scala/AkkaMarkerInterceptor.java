package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * This interceptor marks the current thread while the intercepted method handles one of the unknown field numbers
 * (see {@link ScalaConstants}); the mark is cleared again when the method ends and can be queried with
 * {@link #isMarked()}.
 */
public class AkkaMarkerInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * ID assigned to this interceptor
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaMarkerInterceptor.ordinal();

    /**
     * The logical name of this interceptor
     */
    private static final String NAME = "com.fenvetra.AkkaMarkerInterceptor";

    /**
     * The description of this interceptor
     */
    private static final String DESCRIPTION = "scala.akka.marker";

    /**
     * The logger
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + "scala.AkkaMarkerInterceptor");

    /**
     * Marking is enabled within current thread or not
     */
    private static final ThreadLocal<Boolean> GATE = new ThreadLocal<Boolean>() {
        // Every thread starts unmarked, so isMarked() never returns null and never needs a null
        // check.
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };


    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Assumes the first parameter is a non-null Integer; a null or missing argument or another
        // type throws here, because shouldPassParamsToOnMethodBegin returns true and nothing
        // checks it.
        markIfNecessary(paramValues[0]);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The mark is cleared unconditionally, including when the method throws, so it never
        // outlives the intercepted call; nested calls share one flag, though, and the inner end
        // clears the outer mark.
        unMark();
    }

    /**
     * Marks the current thread if the field number (the tag shifted right by 3 bits) is one of the unknown field
     * numbers.
     *
     * @param arg0 field tag
     */
    private void markIfNecessary(Object arg0) {
        // The unsigned shift drops the low 3 bits that hold the wire type, leaving the field
        // number; for example, tag 0x52 (82) gives 82 >>> 3 = 10.
        int argVal = ((Integer)arg0) >>> 3;

        // Reads the trace level once so the check is not repeated on either branch.
        boolean trace = logger.isTraceEnabled();
        if (argVal == ScalaConstants.UNKNOWN_FIELD_NUMBER || argVal == ScalaConstants.UNKNOWN_FIELD_METRICS_NUMBER) {
            if (trace) {
                logger.trace("MARKED for " + argVal);
            }
            GATE.set(Boolean.TRUE);
        } else {
            if (trace) {
                logger.trace("Not marking for " + argVal);
            }
        }
    }

    /**
     * Clears the mark for the current thread
     */
    private void unMark() {
        // Sets FALSE rather than calling remove(), so the thread-local entry stays on pooled
        // threads.
        GATE.set(Boolean.FALSE);
    }

    /**
     * @return true if the current thread is marked
     */
    static boolean isMarked() {
        return GATE.get();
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
        return ID;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
