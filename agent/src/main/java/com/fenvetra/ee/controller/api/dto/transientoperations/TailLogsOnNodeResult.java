/*
 * Reports, for one log file named by logFileName, the lines read while tailing it or a message
 * saying why it could not be read.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * New lines of a tailed log file, or why it could not be read.
 */
public class TailLogsOnNodeResult implements ITransientOperationResult {

    private String logFileName;
    /**
     * logData and errorMessage are set separately, so either, both or neither may be present, and
     * either may be null.
     */
    private String[] logData;
    private String errorMessage;

    public TailLogsOnNodeResult() {
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String[] getLogData() {
        return logData;
    }

    public void setLogData(String[] logData) {
        this.logData = logData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "TailLogsOnNodeResult{" + "logFileName=" + logFileName + ", logData=" + logData + ", errorMessage=" + errorMessage + "}";
    }
}
