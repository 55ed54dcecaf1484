package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * Error object carrying a captured throwable and its stack trace.
 */
public interface IThrowableErrorObject extends IErrorObject {

    /**
     * Returns the StackTraceErrorObject
     *
     * @return the StackTraceErrorObject
     */
    public StackTraceErrorObject getStackTraceErrorObject();

    /**
     * Returns the Throwable held by this object
     *
     * @return the Throwable held by this object
     */
    public LightweightThrowable getThrowable();

    public String getMessagesForStackTrace();

    public void setStackTraceErrorObject(StackTraceErrorObject stackTraceErrorObject);

    /**
     * Flags that stack trace processing stopped at a limit, so consumers know the trace may be
     * partial.
     */
    public void setStackTraceProcessLimitReached(boolean stackTraceProcessLimitReached);

    public boolean isStackTraceProcessLimitReached();

}
