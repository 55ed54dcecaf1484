/*
 * Fixed limits, names and message templates for log capture. Each log kind has a per-set size and
 * a total of five sets, and the totals are also given in bytes. The other values are file and
 * directory names, banner and status-message format strings, a timestamp pattern and a default
 * capture length in minutes.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface LogCaptureConstants extends CommonConstants {

    public static final int MAX_SIZE_PER_AGENT_LOG_SET = 25;
    /**
     * 5 × 25 = 125, so agent logs are capped at 125 MB.
     */
    public static final int MAX_SIZE_FOR_AGENT_LOGS_IN_MB = 5 * MAX_SIZE_PER_AGENT_LOG_SET;

    public static final int MAX_SIZE_PER_BCT_LOG_SET = 42;
    /**
     * 5 × 42 = 210 for BCT logs.
     */
    public static final int MAX_SIZE_FOR_BCT_LOGS = 5 * MAX_SIZE_PER_BCT_LOG_SET;

    /**
     * REST and BT sets reuse the agent per-set value, so both totals are also 125.
     */
    public static final int MAX_SIZE_PER_REST_LOG_SET = MAX_SIZE_PER_AGENT_LOG_SET;
    public static final int MAX_SIZE_FOR_REST_LOGS = 5 * MAX_SIZE_PER_REST_LOG_SET;

    public static final int MAX_SIZE_PER_BT_LOG_SET = MAX_SIZE_PER_AGENT_LOG_SET;
    public static final int MAX_SIZE_FOR_BT_LOGS = 5 * MAX_SIZE_PER_BT_LOG_SET;

    public static final int MAX_SIZE = 590;


    /**
     * This uses int arithmetic: the largest, BCT, is 210 × 1,048,576 = 220,200,960, within int
     * range. Bigger totals would need long.
     */
    public static final int MAX_SIZE_FOR_AGENT_LOGS_IN_BYTES = MAX_SIZE_FOR_AGENT_LOGS_IN_MB * 1024 * 1024;
    public static final int MAX_SIZE_FOR_BCT_LOGS_IN_BYTES = MAX_SIZE_FOR_BCT_LOGS * 1024 * 1024;
    public static final int MAX_SIZE_FOR_BT_LOGS_IN_BYTES = MAX_SIZE_FOR_BT_LOGS * 1024 * 1024;
    public static final int MAX_SIZE_FOR_REST_LOGS_IN_BYTES = MAX_SIZE_FOR_REST_LOGS * 1024 * 1024;

    public static final String TRANSACTIONS_XML_FILENAME = "transactions.xml";
    public static final String LOG4J_XML_FILENAME = "log4j.xml";
    public static final String CUSTOM_ACTIVITY_CORRELATION_FILENAME = "custom-activity-correlation.xml";
    public static final String DEFAULT_TRANSACTIONS_XML_FILENAME = "default-" + TRANSACTIONS_XML_FILENAME;
    public static final String BCIRULES_XML_FILENAME = "bcirules.xml";
    public static final String CONF_DIR = "conf";
    public static final String LOGGING_DIR = "logging";
    public static final String HOTSPOT_PREFIX = "hotspot";
    public static final String MISCELLANEOUS_FILES = "=========================== MISCELLANEOUS FILES ======================================================";
    /**
     * %s is filled with String.format.
     */
    public static final String FILE_STATS_LINE_BREAK = "====================== FILE STATS [%s] ================================================================";
    public static final String LOG_FILE_DATE_FORMAT = "yyyy_MM_dd__HH_mm_ss";
    /**
     * Takes the logger name, log level and duration in minutes, in that order.
     */
    public static final String LOG_CAPTURE_STARTED = "Capture log operation started for logger [%s], logLevel [%s], for [%d] mins.";

    /**
     * Minutes.
     */
    public static final int DEFAULT_DURATION_IN_MINS = 5;
}
