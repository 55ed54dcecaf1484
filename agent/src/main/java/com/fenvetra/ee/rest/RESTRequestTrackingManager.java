/*
 * Collects per-class counts, times and byte totals for REST requests, and writes a periodic
 * summary to a stats log file. Callers report each send, read or write through the static report
 * methods, which add into a tracker created on first use for that class. While tracking is
 * enabled, a single-thread scheduler runs a reporter every configured number of seconds, and each
 * report drains the counters so it covers only the interval since the previous run. The log file
 * is opened once, only after tracking is enabled and a log directory is set, in whichever order
 * those two setters are called.
 */
package com.fenvetra.ee.rest;

import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.exceptionop.ExceptionOperations;
import com.fenvetra.ee.util.io.IOStreamFactory;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.scheduler.ExecutorFactory;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.File;
import java.io.PrintStream;

public class RESTRequestTrackingManager {

    /**
     * Volatile so that reporting threads and the scheduled reporter see changes made by the
     * setter.
     */
    private static volatile boolean restRequestTrackingEnabledField = false;
    private static String logDir = null;
    /**
     * Report period in seconds, 60 by default; it is used for both the first delay and the repeat
     * interval.
     */
    private static IAgentAtomicInteger statsReportFrequencyInSeconds = new AgentAtomicIntegerImpl(60);

    /**
     * Trackers are added per reporting class and never removed; their counters are zeroed on each
     * report instead.
     */
    private static ADConcurrentHashMap<Class, RESTRequestTracker> trackers = new ADConcurrentHashMap<Class, RESTRequestTracker>();
    /**
     * Stays 0 until the first report, which is why the first report omits the elapsed-time line.
     */
    private static long lastStatsReportTime;

    private static IAgentScheduledExecutorService scheduler = null;
    private static final String statsLogFileName = "rest-call-stats.log";
    /**
     * Created at most once; after it exists, later log directory changes have no effect on it.
     */
    private static PrintStream statsLogger;

    private RESTRequestTrackingManager() {
    }

    public static boolean restRequestTrackingEnabled(){
        return restRequestTrackingEnabledField;
    }
    /**
     * Enabling opens the log file if possible and starts a new scheduler; disabling shuts down the
     * current scheduler. Calling it again with true replaces the running scheduler, which restarts
     * the period.
     */
    public static void setRestRequestTrackingEnabled(boolean restRequestTrackingEnabled) {
        RESTRequestTrackingManager.restRequestTrackingEnabledField = restRequestTrackingEnabled;
        setupLogger();
        resetTimer();
    }

    public static String getLogDir() {
        return logDir;
    }

    public static void setLogDir(String logDir) {
        RESTRequestTrackingManager.logDir = logDir;
        setupLogger();
    }

    /**
     * Opens the log only when all three conditions hold, so it can be called from either setter
     * without opening the file twice.
     */
    private static void setupLogger() {
        if (restRequestTrackingEnabledField && statsLogger == null && logDir != null) {
            statsLogger = startLogger(logDir, statsLogFileName, "REST stats");
        }
    }

    public static IAgentAtomicInteger getStatsReportFrequencyInSeconds() {
        return statsReportFrequencyInSeconds;
    }

    /**
     * A new value is applied only while tracking is enabled; while disabled, the value is
     * discarded and the old period stays in effect.
     */
    public static void setStatsReportFrequencyInSeconds(int statsReportFrequencyInSeconds) {
        resetFrequencyFlag(statsReportFrequencyInSeconds);
    }

    /**
     * The send-request and read-request paths each count one invocation, while the paired response
     * paths only add time and bytes. This keeps one request/response pair from being counted
     * twice. Times are expected in nanoseconds, because the report divides by 1,000,000 to show
     * milliseconds.
     */
    public static void reportSendRequest(Class clazz, long startTime, long endTime, int byteCount) {
        RESTRequestTracker tracker = getTracker(clazz);
        tracker.invocationCount.incrementAndGet();
        tracker.sendRequestTime.addAndGet(endTime - startTime);
        tracker.requestBytesCount.addAndGet(byteCount);
    }

    public static void reportReadResponse(Class clazz, long startTime, long endTime, int byteCount) {
        RESTRequestTracker tracker = getTracker(clazz);
        tracker.readResponseTime.addAndGet(endTime - startTime);
        tracker.responseBytesCount.addAndGet(byteCount);
    }

    public static void reportReadRequest(Class clazz, long startTime, long endTime, int byteCount) {
        RESTRequestTracker tracker = getTracker(clazz);
        tracker.invocationCount.incrementAndGet();
        tracker.readRequestTime.addAndGet(endTime - startTime);
        tracker.requestBytesCount.addAndGet(byteCount);
    }

    public static void reportWriteResponse(Class clazz, long startTime, long endTime, int byteCount) {
        RESTRequestTracker tracker = getTracker(clazz);
        tracker.writeResponseTime.addAndGet(endTime - startTime);
        tracker.responseBytesCount.addAndGet(byteCount);
    }

    /**
     * Creates and stores a tracker the first time a class reports, so later reports for that class
     * add to the same counters.
     */
    private static RESTRequestTracker getTracker(Class clazz) {
        RESTRequestTracker tracker = trackers.get(clazz);
        if (tracker == null) {
            tracker = new RESTRequestTracker();
            trackers.put(clazz, tracker);
        }
        return tracker;
    }


    /**
     * Running totals for one class, accumulated between two reports and then reset to zero.
     */
    private static final class RESTRequestTracker {
        IAgentAtomicInteger invocationCount = new AgentAtomicIntegerImpl();
        IAgentAtomicLong sendRequestTime = new AgentAtomicLongImpl();
        IAgentAtomicLong readResponseTime = new AgentAtomicLongImpl();
        IAgentAtomicLong readRequestTime = new AgentAtomicLongImpl();
        IAgentAtomicLong writeResponseTime = new AgentAtomicLongImpl();
        IAgentAtomicInteger requestBytesCount = new AgentAtomicIntegerImpl();
        IAgentAtomicInteger responseBytesCount = new AgentAtomicIntegerImpl();
    }

    /**
     * Always stops an existing scheduler first, so at most one reporter is scheduled. The
     * scheduler gets a logger writing to the stats stream only when that stream already exists;
     * otherwise it gets null.
     */
    private static void resetTimer() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        if (restRequestTrackingEnabledField) {
            ILogger logger = statsLogger != null ? new SysOutLogger(ReflectionUtilityCommon.getClassSimpleName(RESTRequestTrackingManager.class), statsLogger) : null;
            scheduler = ExecutorFactory.newScheduledThreadPool(1, logger);
            scheduler.scheduleAtFixedRate(new StatsReporter(),
                    statsReportFrequencyInSeconds.get(),
                    statsReportFrequencyInSeconds.get(),
                    AgentTimeUnit.SECONDS);
        }
    }

    static class StatsReporter implements IAgentRunnable {
        public void run() {
            resetAndReportStats();
        }
    }

    /**
     * Builds one text block for all trackers and resets each counter with getAndSet(0), so counts
     * made during the report are not lost. They land in the next interval instead. When tracking
     * is disabled, counters are left untouched until a later enabled run.
     */
    private static void resetAndReportStats() {
        if (!restRequestTrackingEnabledField) {
            return;
        }

        StringBuilder report = new StringBuilder(2000);

        long currentTime = ClockUtils.getCurrentTime();
        report.append("\n###############################################################");
        report.append("\nReport Time: ").append(ClockUtilsHelper.getDateFromLong(currentTime));
        if (lastStatsReportTime > 0) {
            // The elapsed time is divided by 1000 to give seconds, so the clock values are treated
            // as milliseconds.
            report.append("\nTime since last report: ").append((currentTime - lastStatsReportTime) / 1000).append(" seconds");
        }
        lastStatsReportTime = currentTime;

        ADIterator<Class> it = trackers.keySetIterator();
        while (it.hasNext()) {
            Class clazz = it.next();
            RESTRequestTracker tracker = trackers.get(clazz);

            // Values are read into floats so the averages below use floating-point division; the
            // invocation count is cast back to int for display.
            float invocationCount = tracker.invocationCount.getAndSet(0);
            float sendRequestTime = tracker.sendRequestTime.getAndSet(0);
            float readResponseTime = tracker.readResponseTime.getAndSet(0);
            float readRequestTime = tracker.readRequestTime.getAndSet(0);
            float writeResponseTime = tracker.writeResponseTime.getAndSet(0);

            int requestBytes = tracker.requestBytesCount.getAndSet(0);
            int responseBytes = tracker.responseBytesCount.getAndSet(0);
            // All counters are already zeroed at this point, so a tracker with no invocations is
            // skipped silently, along with any bytes it recorded.
            if (invocationCount == 0) {
                continue;
            }
            report.append("\n").append(ReflectionUtilityCommon.getClassSimpleName(clazz)).append(", Invocations=").append((int) invocationCount);

            if (sendRequestTime != 0) {
                // Each average is total nanoseconds divided by invocations, then by one million:
                // 8,000,000 ns over 4 invocations gives 2.0 ms. Averages and byte totals are
                // printed only when non-zero, so a client-side class shows send and read-response
                // figures but not the server-side ones.
                float avgSendRequestOverhead = (sendRequestTime / invocationCount) / (1000 * 1000); //convert from nano to milli
                report.append(", Avg SendRequest Time=").append(avgSendRequestOverhead).append(" ms");
            }

            if (readResponseTime != 0) {
                float avgReadResponseOverhead = (readResponseTime / invocationCount) / (1000 * 1000); //convert from nano to milli
                report.append(", Avg ReadResponse Time=").append(avgReadResponseOverhead).append(" ms");
            }

            if (readRequestTime != 0) {
                float avgReadRequestOverhead = (readRequestTime / invocationCount) / (1000 * 1000); //convert from nano to milli
                report.append(", Avg ReadRequest Time=").append(avgReadRequestOverhead).append(" ms");
            }

            if (writeResponseTime != 0) {
                float avgWriteResponseOverhead = (writeResponseTime / invocationCount) / (1000 * 1000); //convert from nano to milli
                report.append(", Avg WriteResponse Time=").append(avgWriteResponseOverhead).append(" ms");
            }

            if (requestBytes > 0) {
                report.append(", Request Bytes=").append(requestBytes).append(" bytes");
            }

            if (responseBytes > 0) {
                report.append(", Response Bytes=").append(responseBytes).append(" bytes");
            }
        }

        // The report text is built even without a log stream but is written only when one exists.
        // It uses print, not println, because each report begins with its own newline.
        if (statsLogger != null) {
            statsLogger.print(report);
        }
    }

    /**
     * Always returns a usable stream. If the directory is not writable, or opening the file
     * throws, it prints a notice to standard output and returns a stream over a null output sink,
     * so later writes are discarded. Either way a start banner is written to the returned stream.
     */
    static private PrintStream startLogger(String logDir, String logFileName, String description) {
        PrintStream logger;
        try {
            File logFile = new File(logDir, logFileName);
            // check if we can write to the log dir and if we can then create a
            // new file otherwise return a null stream
            if (new File(logDir).canWrite()) {
                logger = IOStreamFactory.createPrintStream(IOStreamFactory.createFileOutputStream(logFile, false), true);
            } else {
                System.out.println("Singularity Agent: Error occurred while creating file [" + logFile.getAbsolutePath() + "] to log "+description+".");
                System.out.println("Singularity Agent: Please check for permissions in the " + logDir + " directory.");
                System.out.println("Singularity Agent: "+description+" will not be logged, does not affect core agent functionality");
                logger = IOStreamFactory.createPrintStream(IOStreamFactory.createNullOutputStream());
            }
        } catch (Exception e) {
            ExceptionOperations.printStackTrace(e);
            // no way to recover as we are not able to create a new log file
            System.out.println("Singularity Agent: Error occurred while creating file [" + logFileName + "] to log "+description+".");
            System.out.println("Singularity Agent: Please check for permissions in the " + logDir + " directory.");
            System.out.println("Singularity Agent: "+description+" will not be logged, does not affect core agent functionality");
            logger = IOStreamFactory.createPrintStream(IOStreamFactory.createNullOutputStream());
        }

        logger.println("#############################################################");
        logger.println("Starting "+description+" Logging at " + ClockUtilsHelper.getDateFromLong(ClockUtils.getCurrentTime()));
        logger.println("#############################################################");
        return logger;
    }

    /**
     * Restarts the scheduler only when tracking is enabled and the value actually changes. Setting
     * the same period again leaves the running schedule and its timing as they are.
     */
    private static void resetFrequencyFlag(int frequency) {
        if (restRequestTrackingEnabledField) {
            // set the flag and reset the timer
            if (statsReportFrequencyInSeconds.get() != frequency) {
                statsReportFrequencyInSeconds.set(frequency);
                // now setup the timer task to schedule tasks for the new flag
                resetTimer();
            }
        }
    }
}
