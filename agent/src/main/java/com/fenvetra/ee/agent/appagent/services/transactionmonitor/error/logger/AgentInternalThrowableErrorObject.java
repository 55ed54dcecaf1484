/*
 * Wraps an AgentInternalError together with the Throwable behind it as an error object of
 * throwable type. The error's event detail goes to the parent. The error key and the throwable's
 * class name go to a ThrowableDelegate, which supplies the lightweight throwable and the stack
 * trace text. The stack trace object and the limit flag start empty and false, and are filled in
 * through the setters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

public class AgentInternalThrowableErrorObject extends AgentInternalError implements IThrowableErrorObject {
    private final ThrowableDelegate throwableDelegate;
    private StackTraceErrorObject stackTraceErrorObject;
    private boolean stackTraceLimitReached;

    public AgentInternalThrowableErrorObject(AgentInternalError agentInternalError, Throwable throwable) {
        super(agentInternalError.getEventDetail());
        // The delegate gets a null second argument, the internal error's key, and the throwable's
        // class name taken through ReflectionUtilityCommon.
        this.throwableDelegate = new ThrowableDelegate(throwable, null, agentInternalError.getErrorKey(), ReflectionUtilityCommon.getName(throwable.getClass()));
    }

    public ErrorType getType() {
        return ErrorType.THROWABLE;
    }

    /**
     * Null until setStackTraceErrorObject is called.
     */
    public StackTraceErrorObject getStackTraceErrorObject() {
        return stackTraceErrorObject;
    }

    public LightweightThrowable getThrowable() {
        return this.throwableDelegate.getLightweightThrowable();
    }

    public String getMessagesForStackTrace() {
        return throwableDelegate.getStackTraceChain();
    }

    public void setStackTraceErrorObject(StackTraceErrorObject steo) {
        stackTraceErrorObject = steo;
    }

    public void setStackTraceProcessLimitReached(boolean stackTraceLimitReached) {
        this.stackTraceLimitReached = stackTraceLimitReached;
    }

    public boolean isStackTraceProcessLimitReached() {
        return stackTraceLimitReached;
    }
}
