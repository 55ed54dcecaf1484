/*
 * Gathers an application's error detection settings in one mutable bean. These cover lists of
 * exceptions, loggers and message patterns to ignore, switches for log capture and for each
 * logging framework, stack trace limits, and lists of redirect pages, HTTP code ranges and custom
 * logger definitions. Every array field starts null and is stored and returned by reference, never
 * copied. The class keeps Object's equals and hashCode, so two instances match only when they are
 * the same object.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Error detection settings of an application: which exceptions and logged messages to ignore, which loggers to watch, error pages and HTTP codes, and stack trace limits.
 */
public class ErrorConfiguration implements SingularitySerializable {

    /**
     * Fixed at 1, so serialized configurations stay readable only while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until set, so readers of this list and the other array fields must handle null as well
     * as empty.
     */
    private String[] ignoreExceptions;
    private StringMatch[] ignoreExceptionMsgPatterns;
    private String[] ignoreLoggerNames;
    private StringMatch[] ignoreLoggerMsgPatterns;
    /**
     * Starts true, like markTransactionAsErrorOnErrorMessageLog, so a new configuration has both
     * switched on.
     */
    private boolean captureLoggerErrorAndFatalMessages = true;
    private boolean markTransactionAsErrorOnErrorMessageLog = true;
    /**
     * This flag and the next two start false, so by default none of the Java logging, Log4J or
     * SLF4J disable switches is set.
     */
    private boolean disableJavaLogging;
    private boolean disableLog4JLogging;
    private boolean disableSLF4JLogging;
    /**
     * The defaults are 5 frames here and 30 lines for stackTraceLineLimit. The setters accept any
     * int, including zero or negatives, without a check.
     */
    private int maxFramesInRootCause = 5;
    private int stackTraceLineLimit = 30;
    private ErrorRedirectPage[] errorRedirectPages;
    private HttpErrorReturnCode[] httpErrorReturnCodes;
    /**
     * The field and both accessors share the spelling customerLoggerDefinitions, so a rename has
     * to change all three together.
     */
    private CustomLoggerDefinition[] customerLoggerDefinitions;

    public ErrorConfiguration() {
    }

    public String[] getIgnoreExceptions() {
        return ignoreExceptions;
    }

    public void setIgnoreExceptions(String[] ignoreExceptions) {
        // Keeps the caller's array itself, so later edits to that array show through this
        // configuration.
        this.ignoreExceptions = ignoreExceptions;
    }

    public StringMatch[] getIgnoreExceptionMsgPatterns() {
        return ignoreExceptionMsgPatterns;
    }

    public void setIgnoreExceptionMsgPatterns(StringMatch[] ignoreExceptionMsgPatterns) {
        this.ignoreExceptionMsgPatterns = ignoreExceptionMsgPatterns;
    }

    public String[] getIgnoreLoggerNames() {
        return ignoreLoggerNames;
    }

    public void setIgnoreLoggerNames(String[] ignoreLoggerNames) {
        this.ignoreLoggerNames = ignoreLoggerNames;
    }

    public StringMatch[] getIgnoreLoggerMsgPatterns() {
        return ignoreLoggerMsgPatterns;
    }

    public void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns) {
        this.ignoreLoggerMsgPatterns = ignoreLoggerMsgPatterns;
    }

    public boolean isCaptureLoggerErrorAndFatalMessages() {
        return captureLoggerErrorAndFatalMessages;
    }

    public void setCaptureLoggerErrorAndFatalMessages(boolean captureLoggerErrorAndFatalMessages) {
        this.captureLoggerErrorAndFatalMessages = captureLoggerErrorAndFatalMessages;
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return markTransactionAsErrorOnErrorMessageLog;
    }

    public void setMarkTransactionAsErrorOnErrorMessageLog(boolean markTransactionAsErrorOnErrorMessageLog) {
        this.markTransactionAsErrorOnErrorMessageLog = markTransactionAsErrorOnErrorMessageLog;
    }

    public boolean isDisableJavaLogging() {
        return disableJavaLogging;
    }

    public void setDisableJavaLogging(boolean disableJavaLogging) {
        this.disableJavaLogging = disableJavaLogging;
    }

    public boolean isDisableLog4JLogging() {
        return disableLog4JLogging;
    }

    public void setDisableLog4JLogging(boolean disableLog4JLogging) {
        this.disableLog4JLogging = disableLog4JLogging;
    }

    public boolean isDisableSLF4JLogging() {
        return disableSLF4JLogging;
    }

    public void setDisableSLF4JLogging(boolean disableSLF4JLogging) {
        this.disableSLF4JLogging = disableSLF4JLogging;
    }

    public int getMaxFramesInRootCause() {
        return maxFramesInRootCause;
    }

    public void setMaxFramesInRootCause(int maxFramesInRootCause) {
        this.maxFramesInRootCause = maxFramesInRootCause;
    }

    public int getStackTraceLineLimit() {
        return stackTraceLineLimit;
    }

    public void setStackTraceLineLimit(int stackTraceLineLimit) {
        this.stackTraceLineLimit = stackTraceLineLimit;
    }

    public ErrorRedirectPage[] getErrorRedirectPages() {
        return errorRedirectPages;
    }

    public void setErrorRedirectPages(ErrorRedirectPage[] errorRedirectPages) {
        this.errorRedirectPages = errorRedirectPages;
    }

    public HttpErrorReturnCode[] getHttpErrorReturnCodes() {
        return httpErrorReturnCodes;
    }

    public void setHttpErrorReturnCodes(HttpErrorReturnCode[] httpErrorReturnCodes) {
        this.httpErrorReturnCodes = httpErrorReturnCodes;
    }

    public CustomLoggerDefinition[] getCustomerLoggerDefinitions() {
        return customerLoggerDefinitions;
    }

    public void setCustomerLoggerDefinitions(CustomLoggerDefinition[] customerLoggerDefinitions) {
        this.customerLoggerDefinitions = customerLoggerDefinitions;
    }

    @Override
    public String toString() {
        // Arrays.toString renders a null array as null and otherwise calls each element's
        // toString. Redirect pages and HTTP codes therefore appear with their own field listings.
        return "ErrorConfiguration{" + "ignoreExceptions=" + java.util.Arrays.toString(ignoreExceptions) + ", ignoreExceptionMsgPatterns=" + java.util.Arrays.toString(ignoreExceptionMsgPatterns) + ", ignoreLoggerNames=" + java.util.Arrays.toString(ignoreLoggerNames) + ", ignoreLoggerMsgPatterns=" + java.util.Arrays.toString(ignoreLoggerMsgPatterns) + ", captureLoggerErrorAndFatalMessages=" + captureLoggerErrorAndFatalMessages + ", markTransactionAsErrorOnErrorMessageLog=" + markTransactionAsErrorOnErrorMessageLog + ", disableJavaLogging=" + disableJavaLogging + ", disableLog4JLogging=" + disableLog4JLogging + ", disableSLF4JLogging=" + disableSLF4JLogging + ", maxFramesInRootCause=" + maxFramesInRootCause + ", stackTraceLineLimit=" + stackTraceLineLimit + ", errorRedirectPages=" + java.util.Arrays.toString(errorRedirectPages) + ", httpErrorReturnCodes=" + java.util.Arrays.toString(httpErrorReturnCodes) + ", customerLoggerDefinitions=" + java.util.Arrays.toString(customerLoggerDefinitions) + "}";
    }
}
