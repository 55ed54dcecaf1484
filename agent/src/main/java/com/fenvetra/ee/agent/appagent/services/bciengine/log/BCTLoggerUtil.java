/*
 * Static entry points for logging bytecode transformation, each routed to a logger kept per
 * thread. A system property read once selects either a logger that writes each entry at once or
 * one that collects entries until flushLogger hands them to a background writer. Callers name the
 * class with provideLogger, log through print and println or the level methods, and call
 * flushLogger when done. The deferred logger clears the class name on flush, so provideLogger must
 * run again before each class's entries for a dropped batch to be reported under that class.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.log;

import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

/**
 * Responsible for logging and tracing details around byte code transformation.
 * <p/>
 * Each thread gets its own logger. By default entries are collected per thread and handed
 * over to a background thread that writes them out.
 *
 * Enable direct logging without deferral by defining the system property appdynamics.agent.bct.useDirectLogging
 */
public class BCTLoggerUtil {

    /**
     * Boolean.getBoolean is true only when the property's value equals "true", ignoring case, and
     * it is read once when the class loads.
     */
    private static final boolean DIRECT_LOGGING = Boolean.getBoolean("appdynamics.agent.bct.useDirectLogging");

    /**
     * Each thread gets its own logger, so the line buffer and the pending entries are never shared
     * between threads.
     */
    private static ThreadLocal<ABCTLogger> myLogger = new ThreadLocal<ABCTLogger>();

    // ==========================================
    // CONFIGURATION
    // ==========================================
    /**
     * Provides the agent scheduler that takes over draining the deferred log
     * once the dedicated logging thread has been idle long enough.
     *
     * @param agentScheduler
     */
    public static void useAgentScheduler(IAgentScheduledThreadPoolExecutor agentScheduler) {
        BCTLoggingThread.setAgentScheduler(agentScheduler);
    }

    public static void provideLogger(String className) {
        ABCTLogger logger = getLogger();
        // A null name becomes a fixed placeholder, so a later report about dropped entries still
        // shows some class name.
        logger.setClassName(className==null?"--no-class-name--":className);
    }

    private static ABCTLogger getLogger() {
        ABCTLogger logger = myLogger.get();
        if(logger==null) {
            // Created lazily on the first use in each thread; the logger type depends only on
            // DIRECT_LOGGING.
            logger = DIRECT_LOGGING ? new PassThroughBCTLogger() : new DeferredBCTLogger();
            myLogger.set(logger);
        }

        return logger;
    }

    public static void flushLogger() {
        // For the deferred logger this queues the collected entries for writing and clears the
        // class name; for the pass-through logger it does nothing.
        getLogger().flush();
    }

    /**
     * A per-thread flag that starts false in every thread; this class only reads it, and callers
     * set it through the public field.
     */
    public static ThreadLocal<Boolean> traceEnabledForCurrentClass = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    public static boolean isTraceEnabledForCurrentClass() {
        return traceEnabledForCurrentClass.get();
    }

    public static void printStackTrace(Throwable e) {
        println(stackTraceFor(e));
    }

    private static String stackTraceFor(Throwable t) {
        // Only the stack frames are rendered, not the throwable's message or its cause.
        StackTraceElement[] elements = t.getStackTrace();
        return ThreadUtil.getUnfilteredADStackSummary(elements);
    }

    public static void println(String s) {
        println(s, ADLevel.INFO);
    }

    public static void println(String s, ADLevel level) {
        getLogger().println(s, level);
    }

    public static void print(String s) {
        getLogger().print(s);
    }

    public static void println(String s, boolean forceAddToBuffer) {
        println(s);
    }

    public static void printlnWithPrefix(String s, ADLevel level) {
        println(s, level);
    }

    public static void excludeCustomClass(String s) {
        println(s);
    }

    public static void includeSystemClass(String s) {
        // The two prints leave the line open and the println closes it, so one entry reads like
        // "Including system class [X]".
        print("Including system class [");
        print(s);
        println("]");
    }

    public static void excludeSystemClass(String s) {
        print("Excluding system class [");
        print(s);
        println("]");
    }

    public static void error(String msg) {
        getLogger().error(msg);
    }

    public static void error(String msg, Throwable t) {
        getLogger().error(msg, t);
    }

    public static void info(String msg) {
        getLogger().info(msg);
    }

    public static void trace(String msg) {
        getLogger().trace(msg);
    }

    public static void warn(String s) {
        getLogger().warn(s);
    }

    // since there is only one logger for all threads it makes no sense to put it inside the threadlocal
    public static boolean isDebugEnabled() { return ABCTLogger.isDebugEnabled(); }
    public static boolean isInfoEnabled() { return ABCTLogger.isInfoEnabled(); }
    public static boolean isTraceEnabled() { return ABCTLogger.isTraceEnabled(); }

    public static void applyingMethodInterceptor(String className,
                                                 String methodName,
                                                 String interceptorDescription,
                                                 int transformationId) {
        println("\t\tApplying method interceptor with description " + interceptorDescription +
                 " at " + className + "." + methodName +
                 " id:" + transformationId);
    }

    public static void applyingCodeInterceptor(String className,
                                               String methodName,
                                               String interceptorName,
                                               int transformationId,
                                               int lineNumber) {
        println("\t\tApplying code interceptor " + interceptorName +
                " at " + className + "." + methodName  +
                " id:" + transformationId +
                " line:" + lineNumber);
    }

    public static void matchingMethod(String methodInfo) {
        println("\tMatching method " + methodInfo);
    }

    public static void classMatchFound(boolean b) {
        // Starts with a space so that it completes the line begun by matchingClassname, e.g.
        // "Matching class name Foo : Class match found.".
        println(b?" : Class match found.":" : No class match found.");
    }

    public static void classIdentified(String className) {
        println("Class Identified :" + className);
    }

    public static void interceptorDisabled(String interceptorName, String rule) {
        println("Interceptor disabled ["+interceptorName+"] skip rule: ["+rule+"]", true);
    }

    public static void matchingClassname(String name) {
        // Uses print, not println, so the line stays open for a following match result to be
        // appended.
        print("Matching class name " + name);
    }

    public static void matchingClassnameIdentification(String name) {
        // Unlike matchingClassname, this completes its line at once.
        println("Matching class name " + name);
    }

    public static void matchingClassBytecode() {
        // Also left open, so the result printed next joins this line.
        print("\tMatching class bytecode.");
    }

    public static void matchingRuntimeClass() {
        print("\tMatching runtime class.");
    }

    public static void excludeMethod(String methodInfo) {
        println("\tMethod excluded: " + methodInfo);
    }

    public static void methodLimitedFromTransformation(String reason) {
        println("\t    Method excluded because "+reason);
    }
}
