/*
 * Adapts another error object into the string-error hierarchy. The key comes from the wrapped
 * object's event-detail key through the base constructor, while the type, transaction flag and id
 * are read from the wrapped object on each call. The summary is rebuilt every time from the
 * wrapped object's current event summary.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Wraps another error object as a string error whose summary is the wrapped object's event summary,
 * optionally prefixed.
 */
public class StringErrorWrapper extends StringError {
    private IErrorObject errorObj;
    private String summaryPrefix;

    public StringErrorWrapper(Object cause, String summaryPrefix) {
        super(cause);
        // The cause must be an IErrorObject; any other type fails here with a ClassCastException.
        this.errorObj = (IErrorObject)cause;
        this.summaryPrefix = summaryPrefix;
    }

    @Override
    public ErrorType getType() {
        return errorObj.getType();
    }

    @Override
    public String getSummary() {
        String summary;
        // A null or empty prefix is ignored. Example: the prefix "Wrapped: " and the event summary
        // "timeout" give "Wrapped: timeout".
        if (!StringOperations.isEmpty(this.summaryPrefix)) {
            summary = this.summaryPrefix + errorObj.getEventSummary().toString();
        } else {
            summary = errorObj.getEventSummary().toString();
        }
        return summary;
    }

    @Override
    public boolean isTransactionError() {
        return errorObj.isTransactionError();
    }

    @Override
    public long getId() {
        return errorObj.getId();
    }

    public IErrorObject getErrorObj() {
        return errorObj;
    }
}
