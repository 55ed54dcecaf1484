/*
 * Reads an appender's name and replaces its output pattern by reflection, for Log4j 1, Logback and
 * Log4j2, selected by a framework index. Parallel tables map each index to the method names to
 * call, and swapPattern follows a different call chain per framework, handing Log4j2 off to
 * Log4j2AppenderReflector. The safe wrappers are the entry points used by the interceptor; they
 * turn a ReflectionException into a log entry and a null or false result.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class LogAppenderReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.loganalyticsLogAppenderReflector");
    
    /**
     * Each table is indexed by the framework index: entry 0 is Log4j 1, 1 is Logback and 2 is
     * Log4j2. swapPattern's Log4j2 case reads only the layout-getter table.
     */
    private static final String[] getNameMethodNames = {LogAppenderConstants.LOG4J_APPENDER_GET_NAME_METHOD, LogAppenderConstants.LOGBACK_APPENDER_GET_NAME_METHOD, LogAppenderConstants.LOG4J2_APPENDER_GET_NAME_METHOD};
    private static final String[] getLayoutMethodNames = {LogAppenderConstants.LOG4J_APPENDER_GET_LAYOUT_METHOD, LogAppenderConstants.LOGBACK_APPENDER_GET_LAYOUT_METHOD, LogAppenderConstants.LOG4J2_APPENDER_GET_LAYOUT_METHOD};
    private static final String[] setPatternMethodNames = {LogAppenderConstants.LOG4J_LAYOUT_SET_CONVERSION_PATTERN_METHOD, LogAppenderConstants.LOGBACK_LAYOUT_SET_PATTERN_METHOD, ""};
    private static final Class[] LOG4J_LAYOUT_SET_CONVERSION_PATTERN_ARG_TYPES = {String.class};
    private static final Class[] LOGBACK_LAYOUT_SET_PATTERN_ARG_TYPES = {String.class};
    private static final Class[][] setPatternMethodArgTypes = {LOG4J_LAYOUT_SET_CONVERSION_PATTERN_ARG_TYPES, LOGBACK_LAYOUT_SET_PATTERN_ARG_TYPES, null};
	private static final String[] getPatternMethodNames = {LogAppenderConstants.LOG4J_LAYOUT_GET_CONVERSION_PATTERN_METHOD, LogAppenderConstants.LOGBACK_LAYOUT_GET_PATTERN_METHOD, null};
    
    /**
     * Returns null when the reflective call throws ReflectionException, logging at error level
     * unless the exception reports it was cached, in which case it logs at debug.
     */
    public static String safeGetName(Object appender, int frameworkIndex) {
        String name = null;
        try {
            name = getName(appender, frameworkIndex);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
              logger.error("Hit ReflectionException when getting name for log appender: " + e.getStackTrace());
            } else {
              logger.debug("Hit ReflectionException when getting name for log appender: " + e.getStackTrace());
            }
        }
        
        return name;
    }
    
    /**
     * True only when swapPattern returns without throwing ReflectionException, which includes a
     * null pattern, an unknown index and a Logback appender with no encoder, none of which change
     * anything.
     */
    public static boolean safeSwapPattern(String pattern, Object appender, int frameworkIndex) {
        boolean succeeded = false;
        
        try {
            swapPattern(pattern, appender, frameworkIndex);
            succeeded = true;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
              logger.error("Hit ReflectionException when swapping pattern for log appender: " + e.getStackTrace());
            } else {
              logger.debug("Hit ReflectionException when swapping pattern for log appender: " + e.getStackTrace());
            }
        }
        
        return succeeded;
    }
    
    public static String getName(Object appender, int frameworkIndex) throws ReflectionException {
        return (String) ReflectionUtility.invokeMethod(appender, getNameMethodNames[frameworkIndex]);
    }
    
    
    
    /**
     * Local variables declared in one case, such as layout in the first, are in scope for the
     * whole switch block, which is why later cases assign layout without declaring it.
     */
    public static void swapPattern(String pattern, Object appender, int frameworkIndex) throws ReflectionException {
        if (pattern != null) {
            Object[] patternArg;
            switch (frameworkIndex) {
                case LogAppenderConstants.LOG4J_REFLECTION_INDEX:
                    Object layout = ReflectionUtility.invokeMethod(appender, getLayoutMethodNames[frameworkIndex]);
                    ReflectionUtility.invokeMethod(layout, setPatternMethodNames[frameworkIndex], setPatternMethodArgTypes[frameworkIndex], new Object[]{pattern});
                    break;
                case LogAppenderConstants.LOGBACK_REFLECTION_INDEX:
                    patternArg = new Object[]{pattern};
                    // Yes Syslog is a bit different than everything else
                    if (appender.getClass().getName().equals(LogAppenderConstants.LOGBACK_SYSLOG_APPENDER_CLASS)) {
						ReflectionUtility.invokeMethod(appender, LogAppenderConstants.LOGBACK_SYSLOG_SET_SUFFIX_PATTERN, setPatternMethodArgTypes[frameworkIndex], patternArg);
                    } else {
                        Object encoder = ReflectionUtility.invokeMethod(appender, LogAppenderConstants.LOGBACK_APPENDER_GET_ENCODER_METHOD);
						if (encoder != null) {
							layout = ReflectionUtility.invokeMethod(encoder, getLayoutMethodNames[frameworkIndex]);
							ReflectionUtility.invokeMethod(layout, setPatternMethodNames[frameworkIndex], setPatternMethodArgTypes[frameworkIndex], patternArg);
							// pattern layout encoders take the pattern themselves; other encoders need their layout restarted
							if (AgentReflectionUtility.extendsFromClass(encoder.getClass(), LogAppenderConstants.LOGBACK_PATTERN_LAYOUT_ENCODER_BASE_CLASS)) {
								ReflectionUtility.invokeMethod(encoder, setPatternMethodNames[frameworkIndex], setPatternMethodArgTypes[frameworkIndex], patternArg);
							} else {
								ReflectionUtility.invokeMethod(layout, LogAppenderConstants.LOGBACK_LAYOUT_START_METHOD);
							}
							// The encoder is started last so it starts from the pattern already
							// set on its layout.
							ReflectionUtility.invokeMethod(encoder, LogAppenderConstants.LOGBACK_ENCODER_START_METHOD);
						}
                    }
                    break;
                case LogAppenderConstants.LOG4J2_REFLECTION_INDEX:
                    layout = ReflectionUtility.invokeMethod(appender, getLayoutMethodNames[frameworkIndex]);
                    Log4j2AppenderReflector.swapLog4j2Pattern(pattern, layout);
                    break;
                default:
                	// An unknown index is only logged and no exception is thrown, so
                	// safeSwapPattern still returns true, for example for index 3.
                	logger.warn("Received unknown framework index in swapPattern: " + frameworkIndex);
                	break;
            }
        }
    }
}
