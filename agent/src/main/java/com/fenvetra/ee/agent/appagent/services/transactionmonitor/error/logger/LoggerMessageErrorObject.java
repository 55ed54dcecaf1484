package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * This class is used to hold error messages logged through a logger.
 */
public class LoggerMessageErrorObject extends StringError {

    public static final String LOGGER_MESSAGE_PREFIX = "Logger message:";
    /**
     * Log file context with the error message
     */
    private String logContext;

    private int errorNumber = 0;

    /**
     * The message serves as both the error text and its name.
     */
    public LoggerMessageErrorObject(String context, String message, String errorKey, int errorNumber) {
        super(message);

        this.key = errorKey;
        this.name = message;
        this.logContext = context;
        this.errorNumber = errorNumber;
    }

    public ErrorType getType() {
        return ErrorType.LOGGER_MESSAGE;
    }

    /**
     * Returns the log context associated with this error object.
     * @return log context
     */
    public String getLogContext() {
        return logContext;
    }


    @Override
    public String getKeyForEventDetail() {
        // Numbers each detail entry, for example "2. context".
        return errorNumber + ". " + logContext;
    }

    @Override
    public String getSummary() {
        // Built lazily and cached, so later changes to name or context are not reflected.
        if (summary == null) {
            summary = new StringBuilder(128)
                    .append(logContext).append(" : ")
                    .append(name)
                    .toString();
        }
        return summary;
    }
}
