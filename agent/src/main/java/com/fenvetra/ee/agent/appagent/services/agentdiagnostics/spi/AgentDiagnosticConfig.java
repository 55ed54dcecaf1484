/*
 * Process-wide static switches and settings for agent diagnostics: thread dumps, the shutdown
 * hook, call tracing and the memory monitor. Each setting except the calculator type sits in an
 * atomic holder, so getters and setters called from different threads need no locking. Most values
 * start as false or zero. The exceptions are dumpAllThreads, which starts true, and the calculator
 * type, which starts null. Several setters log the new value at info level before storing it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Agent Diagnostic Configurations. Used for diagnosing any agent issues.
 *
 */
public class AgentDiagnosticConfig {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.AgentDiagnosticConfig");

    private static AtomicBoolean threadDumpEnabled = new AtomicBoolean(false);
    /**
     * The only flag that starts enabled: dumps cover all threads unless this is cleared.
     */
    private static AtomicBoolean dumpAllThreads = new AtomicBoolean(true);
    private static AtomicBoolean shutdownHookEnabled = new AtomicBoolean(false);
    /**
     * Zero until set; the setter accepts any long without checking it.
     */
    private static AtomicLong threadDumpInterval = new AtomicLong(0);
    private static AtomicLong timerDumpInterval = new AtomicLong(0);
    private static AtomicBoolean memoryMonitorEnabled = new AtomicBoolean(false);
    private static AtomicBoolean memoryMonitorObjectLoggingEnabled = new AtomicBoolean(false);

    private static AtomicBoolean memoryMonitorObjectContentLoggingEnabled = new AtomicBoolean(false);
    /**
     * SizeReporter uses this as a modulus on its run counter, so it must be set to a positive
     * value before the monitor is enabled. Otherwise every reporting run fails.
     */
    private static AtomicInteger memoryMonitorInterval = new AtomicInteger(0);
    private static AtomicInteger memoryMonitorMaxDepth = new AtomicInteger(0);
    private static AtomicInteger memoryMonitorTotalObjects = new AtomicInteger(0);
    private static AtomicBoolean callTracerEnabled = new AtomicBoolean(false);
    /**
     * A plain static field, unlike the other settings; null until setMemoryCalculatorType runs.
     */
    private static String memoryCalculatorType;

    public static boolean isCallTracerEnabled() {
        return callTracerEnabled.get();
    }

    public static void setCallTracerEnabled(boolean enabled) {
        // The change is logged before it is stored, so the log shows every attempt, even when the
        // value does not change.
        logger.info("Setting Call Trace Enabled " + enabled);
        callTracerEnabled.set(enabled);
    }

    public static boolean isThreadDumpEnabled() {
        return threadDumpEnabled.get();
    }

    public static void setThreadDumpEnabled(boolean enabled) {
        logger.info("Setting Thread Dump Enabled " + enabled);
        threadDumpEnabled.set(enabled);
    }

    /**
     * SizeReporter reads this on every run, so turning it off stops reporting from the next run
     * on.
     */
    public static void setMemoryMonitorEnabled(boolean enabled) {
        logger.info("Setting Memory Monitor Enabled " + enabled);
        memoryMonitorEnabled.set(enabled);
    }

    public static void setMemoryMonitorObjectLoggingEnabled(boolean enabled) {
        logger.info("Setting Memory Monitor Object Logging Enabled " + enabled);
        memoryMonitorObjectLoggingEnabled.set(enabled);
    }

    public static void setMemoryMonitorObjectContentLoggingEnabled(boolean enabled) {
        logger.info("Setting Memory Monitor Object Conetnt Logging Enabled " + enabled);
        memoryMonitorObjectContentLoggingEnabled.set(enabled);
    }

    public static boolean isDumpAllThreads() {
        return dumpAllThreads.get();
    }

    /**
     * Unlike most setters, this one and the interval setters store the value without logging it.
     */
    public static void setDumpAllThreads(boolean dumpAllThreads) {
        AgentDiagnosticConfig.dumpAllThreads.set(dumpAllThreads);
    }

    public static boolean isShutdownHookEnabled() {
        return shutdownHookEnabled.get();
    }

    public static void setShutdownHookEnabled(boolean enabled) {
        logger.info("Setting Shutdown hook Enabled " + enabled);
        shutdownHookEnabled.set(enabled);
    }

    public static long getThreadDumpInterval() {
        return threadDumpInterval.get();
    }

    public static void setThreadDumpInterval(long threadDumpInterval) {
        AgentDiagnosticConfig.threadDumpInterval.set(threadDumpInterval);
    }

    public static long getTimerDumpInterval() {
        return timerDumpInterval.get();
    }

    public static void setTimerDumpInterval(long timerDumpInterval) {
        AgentDiagnosticConfig.timerDumpInterval.set(timerDumpInterval);
    }

    public static boolean isMemoryMonitorEnabled() {
        return memoryMonitorEnabled.get();
    }

    public static boolean isMemoryMonitorObjectLoggingEnabled() {
        return memoryMonitorObjectLoggingEnabled.get();
    }

    public static boolean isMemoryMonitorObjectContentLoggingEnabled() {
        return memoryMonitorObjectContentLoggingEnabled.get();
    }

    public static int getMemoryMonitorInterval() {
        return memoryMonitorInterval.get();
    }

    /**
     * No range check is made here; callers must pass a positive count, because zero makes
     * SizeReporter's modulo fail.
     */
    public static void setMemoryMonitorInterval(int memoryMonitorInterval) {
        AgentDiagnosticConfig.memoryMonitorInterval.set(memoryMonitorInterval);
    }

    public static int getMemoryMonitorMaxDepth() {
        return memoryMonitorMaxDepth.get();
    }

    /**
     * Stored as given; any limits on depth are left to whatever reads it.
     */
    public static void setMemoryMonitorMaxDepth(int maxDepth) {
        logger.info("Memory Monitor max stack depth set to " + maxDepth);
        AgentDiagnosticConfig.memoryMonitorMaxDepth.set(maxDepth);
    }

    public static String getMemoryCalculatorType() {
        return memoryCalculatorType;
    }

    public static void setMemoryCalculatorType(String memoryCalculatorType) {
        AgentDiagnosticConfig.memoryCalculatorType = memoryCalculatorType;
    }

    public static void setMemoryMonitorTotalObjects(int totalObjects) {
        logger.info("Memory Monitor total objects set to " + totalObjects);
        AgentDiagnosticConfig.memoryMonitorTotalObjects.set(totalObjects);
    }

    public static int getMemoryMonitorTotalObjects() {
        return memoryMonitorTotalObjects.get();
    }
}
