/*
 * Builds a rolling file appender for custom log requests with a fixed layout, file name, size
 * limit and backup count, and attaches it to a Log4j 1 style logger.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.log4j.Log4JLogger;
import com.fenvetra.util.org.apache.log4j.AppDynamicsRollingFileAppender;
import com.fenvetra.util.org.apache.log4j.PatternLayout;

public class JavaAgentLog4jHelper
{

    /**
     * Same pattern as the Log4j 2 helper, so output looks the same whichever backend is active.
     */
    private static final String CONVERSION_PATTERN = "[%t] %d{DATE} %5p %c - %m%n";
    private static final String MAX_FILE_SIZE = "5000KB";
    private static final int MAX_BACKUP_INDEX = 5;

    /**
     * A relative name, so the file lands in the process working directory.
     */
    private static final String FILE_NAME = "CustomLogRequest.log";
    private static final String APPENDER_NAME = "CustomLogRequestAppender";

    public void createAndAddAppender(Log4JLogger log4JLogger)
    {

        AppDynamicsRollingFileAppender customLogRequestAppender = new AppDynamicsRollingFileAppender();
        customLogRequestAppender.setName(APPENDER_NAME);
        PatternLayout layout = new PatternLayout();
        layout.setConversionPattern(CONVERSION_PATTERN);
        customLogRequestAppender.setLayout(layout);
        customLogRequestAppender.setFile(FILE_NAME);
        customLogRequestAppender.setMaxFileSize(MAX_FILE_SIZE);
        customLogRequestAppender.setMaxBackupIndex(MAX_BACKUP_INDEX);
        // activateOptions must follow every setter and come before the appender is attached,
        // because Log4j 1 appenders apply their file settings when it runs.
        customLogRequestAppender.activateOptions();
        log4JLogger.addAppender(customLogRequestAppender);
    }

}
