/*
 * Tags the logging context of Log4j, SLF4J and Log4j 2 with a request GUID when a request starts,
 * and removes the tag when it ends. Each framework's MDC-style class is called by reflection
 * through LogGuidInjectionReflector. Each framework has its own LogGuidInjector naming the class,
 * the put and remove methods, and the reflector cache slot it uses. A framework whose tagging
 * fails more than MAX_FRAMEWORK_FAIL_COUNT times is skipped by both onStart and onEnd until reset
 * clears the counters and skip flags.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class LogGuidInjectionManager {

    /**
     * These are slots in the reflector's shared class and method caches. Each injector below needs
     * a distinct slot so that cached classes of different frameworks do not overwrite each other.
     */
    public static final int LOG4J_CACHE_INDEX = 0;
    public static final int SLF4J_CACHE_INDEX = 1;
    public static final int LOG4J2_CACHE_INDEX = 2;

    /************** LOG4J **************/

    private static final String LOG4J_MDC_CLASS_NAME = "org.apache.log4j.MDC";
    private static final String LOG4J_MDC_PUT_METHOD_NAME = "put";
    /**
     * Log4j's put takes an Object value, while SLF4J and Log4j 2 take a String. The signature
     * therefore differs so that the reflective lookup matches the right method.
     */
    private static final Class[] LOG4J_MDC_PUT_METHOD_ARG_TYPES = {String.class, Object.class};

    private static final String LOG4J_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] LOG4J_MDC_REMOVE_METHOD_ARG_TYPES = {String.class};

    /**
     * All three injectors store under DEFAULT_MDC_KEY, not under the key passed to the
     * constructor.
     */
    private final LogGuidInjector log4jInjector = new LogGuidInjector(
            LogGuidInjectionConstants.DEFAULT_MDC_KEY,
            LOG4J_MDC_CLASS_NAME,
            LOG4J_MDC_PUT_METHOD_NAME,
            LOG4J_MDC_PUT_METHOD_ARG_TYPES,
            LOG4J_MDC_REMOVE_METHOD_NAME,
            LOG4J_MDC_REMOVE_METHOD_ARG_TYPES,
            0
    );

    /************** SLF4J **************/

    private static final String SLF4J_MDC_CLASS_NAME = "org.slf4j.MDC";
    private static final String SLF4J_MDC_PUT_METHOD_NAME = "put";
    private static final Class[] SLF4J_MDC_PUT_METHOD_ARG_TYPES = {String.class, String.class};
    private static final String SLF4J_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] SLF4J_MDC_REMOVE_METHOD_ARG_TYPES = {String.class};

    private final LogGuidInjector slf4jInjector = new LogGuidInjector(
            LogGuidInjectionConstants.DEFAULT_MDC_KEY,
            SLF4J_MDC_CLASS_NAME,
            SLF4J_MDC_PUT_METHOD_NAME,
            SLF4J_MDC_PUT_METHOD_ARG_TYPES,
            SLF4J_MDC_REMOVE_METHOD_NAME,
            SLF4J_MDC_REMOVE_METHOD_ARG_TYPES,
            SLF4J_CACHE_INDEX
    );

    /************** LOG4J2 **************/

    private static final String LOG4J2_MDC_CLASS_NAME = "org.apache.logging.log4j.ThreadContext";
    private static final String LOG4J2_MDC_PUT_METHOD_NAME = "put";
    private static final Class[] LOG4J2_MDC_PUT_METHOD_ARG_TYPES = {String.class, String.class};
    private static final String LOG4J2_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] LOG4J2_MDC_REMOVE_METHOD_ARG_TYPES = {String.class};

    private final LogGuidInjector log4j2Injector = new LogGuidInjector(
            LogGuidInjectionConstants.DEFAULT_MDC_KEY,
            LOG4J2_MDC_CLASS_NAME,
            LOG4J2_MDC_PUT_METHOD_NAME,
            LOG4J2_MDC_PUT_METHOD_ARG_TYPES,
            LOG4J2_MDC_REMOVE_METHOD_NAME,
            LOG4J2_MDC_REMOVE_METHOD_ARG_TYPES,
            LOG4J2_CACHE_INDEX
    );

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogGuidInjectionManager");

    /**
     * These counters count only tagging failures. A successful tag does not lower a count, so
     * failures spread over many requests add up toward the limit.
     */
    private final AtomicInteger log4jFailCount = new AtomicInteger(0);
    private final AtomicInteger slf4jFailCount = new AtomicInteger(0);
    private final AtomicInteger log4j2FailCount = new AtomicInteger(0);

    /**
     * Once a skip flag is set, its framework is neither tagged nor untagged.
     */
    private boolean skipLog4j = false;
    private boolean skipSlf4j = false;
    private boolean skipLog4j2 = false;

    /**
     * Only getKey returns this key; the injectors above never read it.
     */
    private final String key;

    public LogGuidInjectionManager(String key) {
        this.key = key;
    }

    public void onStart(String guid) {

        // Log4j Tag
        if (!skipLog4j) {
            // The GUID is wrapped in DEFAULT_FORMAT_STRING before it is stored. For example, "abc"
            // becomes "AD_REQUEST_GUID[abc]" on a non-.NET agent.
            boolean result = LogGuidInjectionReflector.safeTag(log4jInjector, String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            if (!result) {
                // With a limit of 5, the sixth failure sets the skip flag, because incrementAndGet
                // must return more than 5. The count in the log message is read again from the
                // counter.
                if (log4jFailCount.incrementAndGet() > LogGuidInjectionConstants.MAX_FRAMEWORK_FAIL_COUNT) {
                    logger.info("No longer attempting to inject BT guid for log4j after " + log4jFailCount + " failures.");
                    skipLog4j = true;
                }
            }
        }

        if (!skipSlf4j) {
            // SLF4J Tag
            boolean result = LogGuidInjectionReflector.safeTag(slf4jInjector, String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            if (!result) {
                if (slf4jFailCount.incrementAndGet() > LogGuidInjectionConstants.MAX_FRAMEWORK_FAIL_COUNT) {
                    logger.info("No longer attempting to inject BT guid for slf4j after " + slf4jFailCount + " failures.");
                    skipSlf4j = true;
                }
            }
        }

        if (!skipLog4j2) {
            // Log4j2 Tag
            boolean result = LogGuidInjectionReflector.safeTag(log4j2Injector, String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            if (!result) {
                if (log4j2FailCount.incrementAndGet() > LogGuidInjectionConstants.MAX_FRAMEWORK_FAIL_COUNT) {
                    logger.info("No longer attempting to inject BT guid for log4j2 after " + log4j2FailCount + " failures.");
                    skipLog4j2 = true;
                }
            }
        }
    }

    /**
     * Untag results are ignored and never count toward the failure limit.
     */
    public void onEnd() {
        // Log4j UnTag
        if (!skipLog4j) {
            LogGuidInjectionReflector.safeUnTag(log4jInjector);
        }

        // SLF4J UnTag
        if (!skipSlf4j) {
            LogGuidInjectionReflector.safeUnTag(slf4jInjector);
        }

        // Log4j2 UnTag
        if (!skipLog4j2) {
            LogGuidInjectionReflector.safeUnTag(log4j2Injector);
        }
    }

    /**
     * Re-enables all three frameworks and gives each a fresh allowance of failures.
     */
    public void reset() {
        log4jFailCount.set(0);
        slf4jFailCount.set(0);
        log4j2FailCount.set(0);
        skipLog4j = false;
        skipSlf4j = false;
        skipLog4j2 = false;
    }

    public String getKey() {
        return key;
    }
}
