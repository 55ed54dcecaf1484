/*
 * Turns one ErrorConfiguration into on/off switches for every logger interceptor family and
 * records the deciding flags in public static fields. Each framework has an exception interceptor
 * that follows only its own disable flag. Its message interceptor is also switched off when
 * capture of error and fatal log messages is off, and the two Logback formatted interceptors
 * follow the SLF4J flag in the same way. Each decision is logged through ErrorMonitor's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.JDKLoggerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4j2LoggerExceptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4j2LoggerMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jLoggerExceptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jLoggerMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LogbackFormattedMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LogbackFormattedMessageMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.SLF4JLoggerExceptionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.SLF4JLoggerMessageInterceptor;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;

public class ErrorMonitorHelper {

    /**
     * Public and static, and written within this code only by setDisableLoggerInterceptors, so
     * they hold the most recent configuration's values and are all false before the first one.
     */
    public static boolean isJDKLoggingDisabled;
    public static boolean isLog4JLoggingDisabled;
    public static boolean isCaptureLoggerErrorAndFatalMessagesDisabled;
    public static boolean isSLF4JLoggingDisabled;

    /**
     * Package-private and called from ErrorMonitor.applyLoggerConfiguration each time a changed
     * configuration is applied.
     */
    static void setDisableLoggerInterceptors(ErrorConfiguration errorConfig) {
        isJDKLoggingDisabled = errorConfig.isDisableJavaLogging();
        isLog4JLoggingDisabled = errorConfig.isDisableLog4JLogging();
        isSLF4JLoggingDisabled = errorConfig.isDisableSLF4JLogging();
        // Inverted so that true always means off, which lets each message interceptor's switch be
        // a single OR of two flags.
        isCaptureLoggerErrorAndFatalMessagesDisabled = !errorConfig.isCaptureLoggerErrorAndFatalMessages();

        // The JDK interceptor is set from the Java logging flag alone.
        JDKLoggerInterceptor.setDisabled(isJDKLoggingDisabled);
        ErrorMonitor.logger.info("JDK Exception Logger disabled set to " + isJDKLoggingDisabled);
        ErrorMonitor.logger.info("JDK Message Logger disabled set to " + (isJDKLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled));

        SLF4JLoggerExceptionInterceptor.setDisabled(isSLF4JLoggingDisabled);
        // Example: SLF4J logging on but error and fatal capture off gives false for the exception
        // interceptor and true, meaning disabled, for the message interceptor.
        SLF4JLoggerMessageInterceptor.setDisabled(isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled);
        ErrorMonitor.logger.info("SLF4J Exception Logger disabled set to " + isSLF4JLoggingDisabled);
        ErrorMonitor.logger.info("SLF4J Message Logger disabled set to " + (isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled));

        /*
            The Logback formatted message interceptors follow the SLF4J setting.
         */
        LogbackFormattedMessageInterceptor.setDisabled(isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled);
        LogbackFormattedMessageMarkerInterceptor.setDisabled(isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled);
        ErrorMonitor.logger.info("Logback Formatted Message Logger disabled set to " + (isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled));
        ErrorMonitor.logger.info("Logback Formatted Message Marker disabled set to " + (isSLF4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled));

        // The Log4j 2 and Log4j interceptors share the single Log4j flag.
        Log4j2LoggerExceptionInterceptor.setDisabled(isLog4JLoggingDisabled);
        Log4j2LoggerMessageInterceptor.setDisabled(isLog4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled);

        Log4jLoggerExceptionInterceptor.setDisabled(isLog4JLoggingDisabled);
        Log4jLoggerMessageInterceptor.setDisabled(isLog4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled);
        ErrorMonitor.logger.info("Log4j Exception Logger disabled set to " + isLog4JLoggingDisabled);
        ErrorMonitor.logger.info("Log4j Message Logger disabled set to " + (isLog4JLoggingDisabled || isCaptureLoggerErrorAndFatalMessagesDisabled));

        ErrorMonitor.logger.info("Capture of error and fatal logger error messages disabled set to " + isCaptureLoggerErrorAndFatalMessagesDisabled);
    }
}
