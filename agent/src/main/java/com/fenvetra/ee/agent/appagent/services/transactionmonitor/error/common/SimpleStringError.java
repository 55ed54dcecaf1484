package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

/**
 * A {@link StringError} where the {@link #getSummary()} simply returns the original error message
 * supplied during the creation of this object.
 */
public class SimpleStringError extends StringError {

    /**
     * The raw message serves as key, name and summary, so two errors with the same text share one
     * error key.
     */
    public SimpleStringError(String errorMessage) {
        super(errorMessage);
        key = errorMessage;
        name = errorMessage;
    }

    @Override
    public ErrorType getType() {
        return ErrorType.SIMPLE_STRING;
    }

    @Override
    public String getSummary() {
        return name;
    }
}
