/*
 * Snapshots a Throwable into immutable fields: its class names, message, toString text and a stack
 * capped at a set number of frames, with the cause chain wrapped the same way. The cap is read
 * from StackTraceGenerator when the public constructor runs and is reused for every cause. equals
 * and hashCode compare the class name, toString text, frames and cause, leaving the message and
 * simple name out.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.NoStackTraceThrowable;
import com.fenvetra.ee.agent.util.exception.ExceptionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

public class LightweightThrowable
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.LightweightThrowable");

    private final String fullyQualifiedName;
    private final String simpleName;
    private final LightweightThrowable cause;
    private final StackTraceElement[] trace;
    private final String throwableToString;
    private final String message;
    public LightweightThrowable(Throwable t) {
        // A later change to the line limit does not affect snapshots already taken.
        this(t, StackTraceGenerator.getInstance().getStackTraceLineLimit());
    }

    private LightweightThrowable(Throwable t, int stackDepth) {
        // Every NoStackTraceThrowable gets the same placeholder names, whatever its real class.
        if (t instanceof NoStackTraceThrowable) {
            fullyQualifiedName = "no.stack.trace.available.NotAThrowable";
            simpleName = "NotAThrowable";
        } else {
            fullyQualifiedName = ReflectionUtilityCommon.getName(t.getClass());
            simpleName = ReflectionUtilityCommon.getClassSimpleName(t.getClass());
        }


        // Preserve the cause (if any)
        Throwable cause = t.getCause();
        // Recurses down the whole cause chain, with each level capped at the same depth.
        this.cause = cause == null ? null : new LightweightThrowable(cause, stackDepth);

        // Capture the stack trace, limited to stackDepth frames
        this.trace = constructTrace(t, stackDepth);
        this.throwableToString = t.toString();
        this.message = ExceptionUtil.getExceptionMessage(this.simpleName, t);
    }



    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public LightweightThrowable getCause() {
        return cause;
    }

    public StackTraceElement[] getTrace() {
        return trace;
    }

    public String getMessage() {
        return message;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String toString() {
        return throwableToString;
    }

    /**
     * fullyQualifiedName is already set when the constructor calls this, so the log line can name
     * it. On any Exception the trace becomes an empty array, which keeps equals and hashCode
     * usable.
     */
    private StackTraceElement[] constructTrace(Throwable t, int stackDepth) {
        try {
            final StackTraceElement[] trace = ThreadUtil.getStackTraceOptimized(t, stackDepth, logger);
            return trace;
        } catch (Exception e) {
            logger.error("Error getting stack trace  for " + fullyQualifiedName);
            return new StackTraceElement[0];
        }
    }

    /**
     * Message and simple name are not compared, so two throwables of one class with equal toString
     * text, frames and causes are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LightweightThrowable that = (LightweightThrowable) o;

        if (cause != null ? !cause.equals(that.cause) : that.cause != null) return false;
        if (!fullyQualifiedName.equals(that.fullyQualifiedName)) return false;
        if (!throwableToString.equals(that.throwableToString)) return false;
        if (!CollectionHelper.arrayEquals(trace, that.trace)) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal snapshots hash alike.
     */
    public int hashCode() {
        int result;
        result = fullyQualifiedName.hashCode();
        result = 31 * result + (cause != null ? cause.hashCode() : 0);
        result = 31 * result + CollectionHelper.getJavaAlgorithmArrayHashCode(trace);
        result = 31 * result + throwableToString.hashCode();
        return result;
    }
}
