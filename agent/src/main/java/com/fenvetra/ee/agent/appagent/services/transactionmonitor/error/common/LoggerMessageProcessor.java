/*
 * Counts logger messages per named category, registers seen categories with the controller, and
 * periodically reports their counts and queued error objects. Static counters are incremented
 * through incrementLoggerMessageCounter from any thread, and the constructor schedules run every 5
 * seconds. When controller communication is active, each run does three steps in order. It
 * registers categories that were seen but have no controller ID, reports and zeroes the counters
 * of registered categories, and drains the bounded queue filled by queue, reporting each error
 * object with a positive ID. The maps are static and shared by every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs as the scheduled task and also reacts to transaction monitor hot disable and enable.
 */
@Singleton
public class LoggerMessageProcessor implements IAgentRunnable, IBTDataLifecycleListener {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.LoggerMessageProcessor");
    public static final String LOG4J_LOGGER_ERROR_MESSAGE_ADD = "Log4J Error Messages";
    public static final String LOG4J_LOGGER_FATAL_MESSAGE_ADD = "Log4J Fatal Messages";
    public static final String JDK_LOGGER_SEVERE_MESSAGE_ADD = "JDK Severe Messages";
    public static final String JDK_LOGGER_WARNING_MESSAGE_ADD = "JDK Warning Messages";
    public static final String DOTNET_LOGGER_ERROR_MESSAGE_ADD = ".NET Logger Error Messages";
    public static final String DOTNET_LOGGER_FATAL_MESSAGE_ADD = ".NET Logger Fatal Messages";
    public static final String CUSTOM_LOGGER_ERROR_MESSAGE_ADD = "Custom Error Messages";
    public static final String PHP_ERROR_MESSAGE_ADD = "PHP Errors";
    public static final String PHP_WARNING_MESSAGE_ADD = "PHP Warnings";
    public static final String PHP_NOTICE_MESSAGE_ADD = "PHP Notices";
    public static final String NATIVE_ERROR_MESSAGE_ADD = "C++ Errors";
    public static final String NATIVE_WARNING_MESSAGE_ADD = "C++ Warnings";
    public static final String NATIVE_NOTICE_MESSAGE_ADD = "C++ Notices";
    public static final String NATIVE_WEB_ERROR_MESSAGE_ADD = "Web Server Errors";
    public static final String NATIVE_WEB_WARNING_MESSAGE_ADD = "Web Server Warnings";
    public static final String NATIVE_WEB_NOTICE_MESSAGE_ADD = "Web Server Notices";
    public static final String ERROR_MESSAGE_ADD = "Errors";
    public static final String WARNING_MESSAGE_ADD = "Warnings";
    public static final String NOTICE_MESSAGE_ADD = "Notices";
    public static final String PYTHON_ERROR_MESSAGE_ADD = "Python Error Messages";
    public static final String PYTHON_WARNING_MESSAGE_ADD = "Python Warning Messages";
    public static final String PYTHON_INFO_MESSAGE_ADD = "Python Info Messages";
    public static final String PYTHON_HTTP_ERROR_ADD = "Python HTTP Error Codes";
    public static final String SLF4J_LOGGER_ERROR_MESSAGE_ADD = "SLF4J Error Messages";
    public static final String LOGBACK_LOGGER_ERROR_MESSAGE_ADD = "Logback Error Messages";

    /**
     * The 22 category names that run may register; the constructor also maps each one to a
     * StringErrorKey in the ErrorProcessor.
     */
    private static final String[] errorMessageADDs = new String[]{
        LOG4J_LOGGER_ERROR_MESSAGE_ADD,
        LOG4J_LOGGER_FATAL_MESSAGE_ADD,
        JDK_LOGGER_SEVERE_MESSAGE_ADD,
        JDK_LOGGER_WARNING_MESSAGE_ADD,
        DOTNET_LOGGER_ERROR_MESSAGE_ADD,
        DOTNET_LOGGER_FATAL_MESSAGE_ADD,
        CUSTOM_LOGGER_ERROR_MESSAGE_ADD,
        PHP_ERROR_MESSAGE_ADD,
        PHP_WARNING_MESSAGE_ADD,
        PHP_NOTICE_MESSAGE_ADD,
        SLF4J_LOGGER_ERROR_MESSAGE_ADD,
        PYTHON_ERROR_MESSAGE_ADD,
        PYTHON_WARNING_MESSAGE_ADD,
        PYTHON_INFO_MESSAGE_ADD,
        PYTHON_HTTP_ERROR_ADD,
        NATIVE_ERROR_MESSAGE_ADD,
        NATIVE_WARNING_MESSAGE_ADD,
        NATIVE_NOTICE_MESSAGE_ADD,
        NATIVE_WEB_ERROR_MESSAGE_ADD,
        NATIVE_WEB_WARNING_MESSAGE_ADD,
        NATIVE_WEB_NOTICE_MESSAGE_ADD,
        LOGBACK_LOGGER_ERROR_MESSAGE_ADD
    };

    /**
     * Maps each category name to whether a message has been counted for it. Every listed name
     * starts false and turns true on its first counted message, which makes it eligible for
     * registration.
     */
    private static final ADConcurrentHashMap<String, ADBoolean> registerLoggerMap = new ADConcurrentHashMap<String, ADBoolean>();
    /**
     * Maps each category name to the ID the controller returned for it; reportMetrics reports only
     * the names in this map.
     */
    static ADConcurrentHashMap<String, ADLong> registeredLoggerMessagesFromController;
    /**
     * Maps each category name to the number of messages counted since its last report.
     */
    static ADConcurrentHashMap<String, IAgentAtomicInteger> addToCounterMap;

    private IAgentScheduledFuture future;
    private final ADDRegistrationChannel addRegistrationChannel;
    private final ErrorProcessor errorProcessor;
    /**
     * Holds up to 500 error objects between runs; queue fills it, and run or hot disable empties
     * it.
     */
    private final BoundedConcurrentLinkedQueue<IErrorObject> errorLogsToProcessQueue;

    static {
        for (String errorMsg : errorMessageADDs) {
            registerLoggerMap.put(errorMsg, new ADBoolean(false));
        }
        registeredLoggerMessagesFromController = new ADConcurrentHashMap<String, ADLong>();
        addToCounterMap = new ADConcurrentHashMap<String, IAgentAtomicInteger>();
    }

    @Inject
    public LoggerMessageProcessor(ADDRegistrationChannel addRegistrationChannel, ErrorProcessor errorProcessor, IAgentSchedulerManager schedulerManager) {
        this.addRegistrationChannel = addRegistrationChannel;
        this.errorProcessor = errorProcessor;

        for (int i = 0; i < errorMessageADDs.length; i++) {
            String errorMessageADD = errorMessageADDs[i];
            this.errorProcessor.addKeyToErrorMapping(errorMessageADD, new StringErrorKey(errorMessageADD));
        }

        // The first run is 5 seconds after construction and later runs keep a 5 second delay. Each
        // constructed instance schedules its own task.
        future = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(this, 5, 5, AgentTimeUnit.SECONDS);
        errorLogsToProcessQueue = new BoundedConcurrentLinkedQueue<IErrorObject>(500, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "TransactionMonitoringService", "LoggerMessageProcessor-errorLogsToProcessQueue-limit");
        logger.info("LoggerMessageProcessor is scheduled to run: " + future);
    }

    /**
     * Returns the live shared map, not a copy.
     */
    public static ADConcurrentHashMap<String, IAgentAtomicInteger> getAddToCounterMap() {
        return addToCounterMap;
    }

    public static ADConcurrentHashMap<String, ADBoolean> getRegisterLoggerMap() {
        return registerLoggerMap;
    }

    /**
     * Every failure is caught and logged, so no exception leaves the scheduled call; the debug
     * timing is written in finally.
     */
    @Override
    public void run() {
        long startTime = 0l;
        try {
            // While the controller is unreachable, nothing is registered, reported or drained, so
            // counts and queued objects wait for a later run.
            if (!addRegistrationChannel.isControllerCommunicationActive()) {
                return;
            }

            if (logger.isDebugEnabled()) {
                startTime = ClockUtils.getCurrentTime();
            }

            // Do ADD Registration
            if (registeredLoggerMessagesFromController.size() != errorMessageADDs.length) {
                // Registration is skipped once the ID map holds as many entries as there are
                // listed names, e.g. all 22.
                ArrayList<ApplicationDiagnosticData> loggerMessageADDs = new ArrayList<ApplicationDiagnosticData>();
                for (String errorMsg : errorMessageADDs) {
                    // A name is sent only if it has no ID yet and at least one message was counted
                    // for it, so unused categories are never registered. Counted names outside
                    // errorMessageADDs are never sent from here.
                    if (!registeredLoggerMessagesFromController.containsKey(errorMsg) && registerLoggerMap.get(errorMsg).get()) {
                        loggerMessageADDs.add(ADDs.createAppDiagnosticData(errorMsg, errorMsg, errorMsg, ApplicationDiagnosticDataType.ERROR));
                    }
                }
                if (loggerMessageADDs.size() > 0) {
                    // send registration message to controller and get updated registered values
                    ADDRegistrationResponse output = addRegistrationChannel.registerWithController(loggerMessageADDs, logger);
                    // Only the IDs in the verified response are stored; names left out keep a true
                    // flag and no ID, so they are sent again on the next run.
                    Map<String, Long> registeredAdds = output.getVerifiedRegisteredADDs();
                    if (registeredAdds != null) {
                        for (String key : registeredAdds.keySet()) {
                            registeredLoggerMessagesFromController.put(key, new ADLong(registeredAdds.get(key)));
                        }
                        // Update ErrorObjects with IDs
                        errorProcessor.updateErrorKeyFromControllerToLocalMap(registeredAdds);
                    }
                }
            }

            // Report and reset the message counters of registered ADDs
            reportMetrics();

            // The size is read once to size the list, and an empty queue ends the run here.
            int size = CollectionHelper.queueSize(errorLogsToProcessQueue);
            if (size == 0) {
                return;
            }

            List<IErrorObject> errorObjectsToProcess = new ArrayList<IErrorObject>(size);
            errorLogsToProcessQueue.drainTo(errorObjectsToProcess);

            reportMetricsForRegisteredErrors(errorObjectsToProcess);
        } catch (Throwable e) {
            logger.error("Error in Processing logger messages", e);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("Total Time taken in processing error messages = " + (ClockUtils.getCurrentTime() - startTime));
            }
        }
    }

    private void reportMetricsForRegisteredErrors(List<IErrorObject> errorObjectsToProcess) {
        for (IErrorObject errorObject : errorObjectsToProcess) {
            long errorId = errorObject.getId();
            // Objects whose ID is zero or negative are dropped without being reported.
            if (errorId > 0) {
                errorProcessor.reportBTErrorMetricForRegisteredError(errorObject);
            }
        }
    }

    /**
     * putIfAbsent settles a race between threads adding the first counter for a key: the losing
     * thread uses the winner's counter, so no increment is lost.
     */
    private static void incrementMessageCounter(String messageAddKey, int count) {
        IAgentAtomicInteger counter = addToCounterMap.get(messageAddKey);
        if (counter == null) {
            IAgentAtomicInteger newValue = new AgentAtomicIntegerImpl(0);
            counter = addToCounterMap.putIfAbsent(messageAddKey, newValue);
            if (counter == null) {
                counter = newValue;
            }
        }
        counter.getAndAdd(count);
    }

    public static void incrementLoggerMessageCounter(String loggerMessageADD, int count) {
        if (StringOperations.isEmpty(loggerMessageADD)) {
            return;
        }
        // Marks any non-empty name as seen, including names outside errorMessageADDs, by putting a
        // fresh ADBoolean in place of the old one.
        registerLoggerMap.put(loggerMessageADD, new ADBoolean(true));
        incrementMessageCounter(loggerMessageADD, count);
    }

    public static void incrementLoggerMessageCounter(String loggerMessageADD) {
        incrementLoggerMessageCounter(loggerMessageADD, 1);
    }

    /**
     * Counts one message in the .NET error category.
     */
    public static void incrementDotNetLoggerErrorMessageCounter() {
        incrementLoggerMessageCounter(DOTNET_LOGGER_ERROR_MESSAGE_ADD);
    }

    public static void incrementDotNetLoggerFatalMessageCounter() {
        incrementLoggerMessageCounter(DOTNET_LOGGER_FATAL_MESSAGE_ADD);
    }

    /**
     * For each registered category, reports its controller ID together with the count since the
     * last report. getAndSet(0) reads and resets the counter in one step, so a counter at 7
     * reports 7 and increments made meanwhile go to the next report.
     */
    private void reportMetrics() {
        ApplicationMetricReporter reporter = TransactionMonitoringService.getTransactionMonitor().getApplicationMetricReporter();
        ADIterator<String> it = registeredLoggerMessagesFromController.keySetIterator();
        while (it.hasNext()) {
            String key = it.next();
            reporter.reportError(registeredLoggerMessagesFromController.get(key).get(), addToCounterMap.get(key).getAndSet(0));
        }
    }

    /**
     * Returns the queue's offer result; the queue was built with a bound of 500 entries.
     */
    public boolean queue(IErrorObject errorObject) {
        return errorLogsToProcessQueue.offer(errorObject);
    }

    /**
     * Drops every waiting error object and passes the disable to the registration channel; the
     * static counters and registered IDs are kept.
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        errorLogsToProcessQueue.clear();
        this.addRegistrationChannel.hotDisable();
    }

    /**
     * Nothing is restored on enable, and the scheduled task is not cancelled by hot disable, so it
     * keeps running throughout.
     */
    @Override
    public void onTransactionMonitorHotEnable() {
    }
}
