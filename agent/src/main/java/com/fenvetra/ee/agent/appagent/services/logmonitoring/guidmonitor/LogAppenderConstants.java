/*
 * Holds the class, method and field names that the appender reflectors look up by string, plus the
 * framework indexes and config names that connect interceptors to reflector code. The names must
 * match the logging libraries' members exactly, because a mismatch only shows up at run time as a
 * failed reflective lookup.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

public interface LogAppenderConstants {
    String LOG4J_SYSLOG_APPENDER_CLASS = "org.apache.log4j.net.SyslogAppender";
    String LOG4J_FILE_APPENDER_CLASS = "org.apache.log4j.FileAppender";
    String LOG4J_CONSOLE_APPENDER_CLASS = "org.apache.log4j.ConsoleAppender";
    
    String LOG4J_APPENDER_ACTIVATE_OPTIONS = "activateOptions";
    
    /**
     * Framework indexes are positions in the name tables of LogAppenderReflector and case labels
     * in its swapPattern switch, so values 0, 1 and 2 must stay distinct and in step with the
     * table order.
     */
    int LOG4J_REFLECTION_INDEX = 0;
    
    String LOG4J_APPENDER_GET_NAME_METHOD = "getName";
    
    String LOG4J_APPENDER_GET_LAYOUT_METHOD = "getLayout";
    
    String LOG4J_LAYOUT_SET_CONVERSION_PATTERN_METHOD = "setConversionPattern";
    String LOG4J_LAYOUT_GET_CONVERSION_PATTERN_METHOD = "getConversionPattern";
    
    /**
     * Framework names are keys for getAppenderConfigForFramework; the Log4j2 interceptor also uses
     * this one.
     */
    String LOG4J_FRAMEWORK_NAME = "log4j";
    
    String LOGBACK_SYSLOG_APPENDER_CLASS = "ch.qos.logback.classic.net.SyslogAppender";
    String LOGBACK_FILE_APPENDER_CLASS = "ch.qos.logback.core.FileAppender";
    String LOGBACK_CONSOLE_APPENDER_CLASS = "ch.qos.logback.core.ConsoleAppender";
	
    String LOGBACK_APPENDER_START_METHOD = "start";
    
    int LOGBACK_REFLECTION_INDEX = 1;
    
    String LOGBACK_APPENDER_GET_NAME_METHOD = "getName";
    
    String LOGBACK_APPENDER_GET_LAYOUT_METHOD = "getLayout";
    
    String LOGBACK_LAYOUT_SET_PATTERN_METHOD = "setPattern";
    
    String LOGBACK_ENCODER_START_METHOD = "start";
    String LOGBACK_LAYOUT_START_METHOD = "start";
    
    String LOGBACK_APPENDER_GET_ENCODER_METHOD = "getEncoder";
	String LOGBACK_LAYOUT_GET_PATTERN_METHOD = "getPattern";
    String LOGBACK_FRAMEWORK_NAME = "logback";
    
    String LOGBACK_PATTERN_LAYOUT_ENCODER_BASE_CLASS = "ch.qos.logback.core.pattern.PatternLayoutEncoderBase";
    
    /**
     * Logback's syslog appender takes its pattern through this setter on the appender itself, not
     * through an encoder layout.
     */
    String LOGBACK_SYSLOG_SET_SUFFIX_PATTERN = "setSuffixPattern";
    
    String LOG4J2_FILE_APPENDER_CLASS = "org.apache.logging.log4j.core.appender.FileAppender";
    String LOG4J2_ABSTRACT_OUTPUT_STREAM_CLASS = "org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender";
    
    String LOG4J2_APPENDER_START_METHOD = "start";
    String LOG4J2_ACTIVATE_OPTIONS_METHOD = "activateOptions";
    
    int LOG4J2_REFLECTION_INDEX = 2;
    
    String LOG4J2_APPENDER_GET_NAME_METHOD = "getName";
    
    String LOG4J2_APPENDER_GET_LAYOUT_METHOD = "getLayout";

    String LOG4J2_CONFIGURATION_CLASS = "org.apache.logging.log4j.core.config.Configuration";
    String LOG4J2_CREATE_PATTERN_PARSER_METHOD = "createPatternParser";
    
    /**
     * Log4j2 layouts keep their Configuration in config for the two oldest Version shapes and in
     * configuration for the newer ones.
     */
    String LOG4J2_PATTERN_LAYOUT_CONFIG_FIELD = "config";
    String LOG4J2_ABSTRACT_LAYOUT_CONFIG_FIELD = "configuration";
    String LOG4J2_PATTERN_LAYOUT_PATTERN_FIELD = "conversionPattern";
    String LOG4J2_PATTERN_LAYOUT_FORMATTERS_FIELD = "formatters";
    /**
     * The presence of these two methods is how Log4j2AppenderReflector tells the VER_8_PLUS and
     * VER_6_TO_7 shapes apart.
     */
    String LOG4J2_PATTERN_LAYOUT_NEW_SERIALIZER_BUILDER_METHOD = "newSerializerBuilder";
    String LOG4J2_PATTERN_LAYOUT_CREATE_SERIALIZER_METHOD = "createSerializer";
    String LOG4J2_PATTERN_LAYOUT_EVENT_SERIALIZER_FIELD = "eventSerializer";
    String LOG4J2_PATTERN_LAYOUT_ALWAYS_WRITE_EXCEPTIONS_FIELD = "alwaysWriteExceptions";
    String LOG4J2_PATTERN_LAYOUT_NO_CONSOLE_NO_ANSI_FIELD = "noConsoleNoAnsi";
}
