/*
 * Controller request naming the log files to tail during a logs session, each paired with its own
 * regular expression, sent as a transient operation config.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Log files to tail during a logs session.
 */
public class TailLogsOnNodeParameters extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; toString prints either a null or an empty array through Arrays.toString.
     */
    private TailLogsOnNodeParametersFileNameAndRegex[] logFilesToTail;

    public TailLogsOnNodeParameters() {
    }

    public TailLogsOnNodeParametersFileNameAndRegex[] getLogFilesToTail() {
        return logFilesToTail;
    }

    public void setLogFilesToTail(TailLogsOnNodeParametersFileNameAndRegex[] logFilesToTail) {
        this.logFilesToTail = logFilesToTail;
    }

    @Override
    public String toString() {
        return "TailLogsOnNodeParameters{" + "logFilesToTail=" + java.util.Arrays.toString(logFilesToTail) + "}";
    }
}
