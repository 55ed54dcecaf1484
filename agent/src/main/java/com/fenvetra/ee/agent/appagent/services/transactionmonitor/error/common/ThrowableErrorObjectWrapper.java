/*
 * Exposes stack-trace and throwable data of a wrapped error object through IThrowableErrorObject,
 * whatever that object's real type is. Each method checks whether the wrapped errorObject, held by
 * the ErrorObjectWrapper superclass, implements IThrowableErrorObject and forwards the call if it
 * does. Otherwise the getters fall back to null or false and the setters do nothing, so callers
 * can treat every error object the same way.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public class ThrowableErrorObjectWrapper extends ErrorObjectWrapper implements IThrowableErrorObject {

    /**
     * Package-private, so instances are created from within this package; the wrapped object goes
     * to the superclass, which holds it as errorObject.
     */
    ThrowableErrorObjectWrapper(IErrorObject errorObject) {
        super(errorObject);
    }

    public StackTraceErrorObject getStackTraceErrorObject() {
        if (errorObject instanceof IThrowableErrorObject) {
            return ((IThrowableErrorObject) errorObject).getStackTraceErrorObject();
        } else {
            return null;
        }
    }

    public LightweightThrowable getThrowable() {
        if (errorObject instanceof IThrowableErrorObject) {
            return ((IThrowableErrorObject) errorObject).getThrowable();
        } else {
            return null;
        }
    }

    public String getMessagesForStackTrace() {
        if (errorObject instanceof IThrowableErrorObject) {
            return ((IThrowableErrorObject) errorObject).getMessagesForStackTrace();
        } else {
            return null;
        }
    }

    public void setStackTraceErrorObject(StackTraceErrorObject steo) {
        if (errorObject instanceof IThrowableErrorObject) {
            ((IThrowableErrorObject) errorObject).setStackTraceErrorObject(steo);
        }
    }

    public void setStackTraceProcessLimitReached(boolean stackTraceLimitReached) {
        if (errorObject instanceof IThrowableErrorObject) {
            ((IThrowableErrorObject) errorObject).setStackTraceProcessLimitReached(stackTraceLimitReached);

        }
    }

    public boolean isStackTraceProcessLimitReached() {
        if (errorObject instanceof IThrowableErrorObject) {
            return ((IThrowableErrorObject) errorObject).isStackTraceProcessLimitReached();
        }
        // An error object that is not throwable-based is reported as never having hit the
        // stack-trace processing limit.
        return false;
    }
}
