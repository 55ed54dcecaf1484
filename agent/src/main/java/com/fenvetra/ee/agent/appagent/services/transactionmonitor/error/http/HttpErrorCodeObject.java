package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * An error raised when a response carries an HTTP status code that an error code rule covers.
 * The context is the status code (as text); the key combines the rule name and the code, so each
 * code of a range rule is tracked separately.
 */
public class HttpErrorCodeObject extends StringError {
    private static final String HTTP_ERROR_PREFIX = "HTTP Error ";

    private final HttpErrorCodeConfig errorCodeConfig;
    private final String context;
    private final int errorCode;

    public HttpErrorCodeObject(HttpErrorCodeConfig errorCodeConfig, String context) {
        super(errorCodeConfig.getErrorMessage());
        this.errorCodeConfig = errorCodeConfig;
        this.context = context;
        this.name = errorCodeConfig.getErrorMessage();
        // For example, a context of " 404 " gives 404. A context of "abc", or a null context,
        // gives the rule's lower bound.
        this.errorCode = parseCode(context, errorCodeConfig.getLowerBound());
        // For example, rule message "Not Found" with context "404" gives the key "Not Found :
        // 404".
        this.key = new StringBuilder().append(name).append(" : ").append(context).toString();
    }

    /**
     * The code in the context, or the rule's lower bound when the context is not a number.
     */
    static int parseCode(String context, int fallback) {
        if (context != null) {
            try {
                return Integer.parseInt(context.trim());
            } catch (NumberFormatException e) {
                // not a plain code
            }
        }
        return fallback;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    public String getContext() {
        return context;
    }

    public HttpErrorCodeConfig getErrorCodeConfig() {
        return errorCodeConfig;
    }

    @Override
    public String getSummary() {
        // HTTP Error 500 - Internal Server Error
        if (summary == null) {
            // Built on the first call and kept in the inherited summary field. Later calls return
            // the cached string.
            summary = HTTP_ERROR_PREFIX + errorCode + " - " + name;
        }
        return summary;
    }

    @Override
    public ErrorType getType() {
        return ErrorType.HTTP_ERROR_CODE;
    }

    @Override
    public String toString() {
        return "HttpErrorCodeObject{key='" + key + "', name='" + name + "', errorCode=" + errorCode
                + ", context='" + context + "'}";
    }
}
