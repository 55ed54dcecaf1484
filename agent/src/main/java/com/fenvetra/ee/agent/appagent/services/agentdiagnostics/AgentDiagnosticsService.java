/*
 * Runs the agent's diagnostics service: on configure it reads the service properties, picks a
 * diagnostic text logger, sets up the JVM shutdown hook and builds the periodic thread-dump task,
 * and on start it schedules that task and applies call-trace rules. It also registers itself and
 * helper objects as listeners, so later property changes re-run the same setup methods to
 * reschedule tasks, toggle the hook or re-apply rules. Flags are held in the static
 * AgentDiagnosticConfig, which the scheduled tasks read on each run. setServiceContext must be
 * called before configure, and configure before start, because each step uses fields the previous
 * one set.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorTimer;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.collections.OldCollectionTracker;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.instrumentation.InstrumentationLogger;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.logger.DiagnosticFileLogger;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.logger.DiagnosticLog4jLogger;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory.AgentMemoryTracker;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory.MemoryMonitor;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.shutdown.JVMShutdownHook;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.AgentDiagnosticConfig;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.CollectionTrackingInfo;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentDiagnosticsService;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.profiler.ThreadProfileController;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.timing.TimerDumpLogger;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.timing.TimerDumpTask;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.calltracer.trace.CallTraceInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.rule.bci.MethodRuleApplier;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

public class AgentDiagnosticsService implements
        IAgentDiagnosticsService,
        IServicePropertyListener {

    private final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.diagnostics.AgentDiagnosticsService");//NO I18N

    /**
     * Default thread-dump period in seconds, used when thread-dump-interval cannot be parsed; it
     * is both the first delay and the fixed delay between runs.
     */
    public static final long DIAGNOSTICS_TASK_INTERVAL = 300L;

    /**
     * Default timer-dump period in seconds, used when no usable dumpInterval value is given in
     * debug-time-interceptors.
     */
    public static final long DEFAULT_TIMER_DUMP_INTERVAL = 300L;

    private DiagnosticsTask diagnosticsTask;
    /**
     * Handle for the scheduled diagnostics task; it is set in start() or on an interval change,
     * and setupDiagnosticTask cancels it before replacing the task.
     */
    private IAgentScheduledFuture diagnosticsTaskFuture;
    private TimerDumpTask timerDumpTask;
    private IAgentScheduledFuture timerDumpTaskFuture;

    private IDiagnosticLogger diagnosticLogger;
    private final OldCollectionTracker collectionTracker = new OldCollectionTracker();
    private IConfigurationChannel configChannel;
    /**
     * Kept so the same Thread object can be passed to removeShutdownHook later; null means no hook
     * is registered by this service.
     */
    private Thread shutdownHookThread;
    private MemoryMonitor memoryMonitor;
    private InstrumentationLogger instrumentationLogger;
    private MethodRuleApplier callTraceRuleApplier;
    private Map<String, String> diagServiceProps;
    private ThreadProfileController threadProfileController;
    private AgentMemoryTracker agentMemoryTracker;

    private IAgentServiceContext serviceContext;

    private IServiceConfig serviceConfig;

    /**
     * Tokens matched against each colon-separated part of debug-time-interceptors; DUMP_NOW must
     * match a whole part, ignoring case, while the others are prefixes ending in '=' with the
     * value after them.
     */
    static final class TimerConstants {
        final static String DUMP_NOW = "dumpNow";
        final static String DUMP_INTERVAL = "dumpInterval=";
        final static String DUMP_TO_DATA_FILE = "dumpToDataFile=";
        final static String ENABLE = "enable=";
    }


    public void setServiceContext(IServiceContext serviceContext) {
        // The cast requires the context to be an IAgentServiceContext, or a ClassCastException is
        // thrown here.
        this.serviceContext = (IAgentServiceContext)serviceContext;
        this.configChannel = serviceContext.getKernel().getConfigManager().getIConfigChannel();
    }

    public void configure(IServiceConfig serviceConfig) throws ConfigException {
        // Every Throwable below is caught and logged, so a failure part-way leaves later fields
        // unset and no ConfigException reaches the caller.
        try
        {
            this.serviceConfig = serviceConfig;
            diagServiceProps = this.serviceConfig.getConfigProperties();

            memoryMonitor = new MemoryMonitor(serviceContext, diagServiceProps);

            AgentDiagnosticConfig.setThreadDumpEnabled(Boolean.parseBoolean(diagServiceProps.get("enable-thread-dump")));
            // The logger must be chosen before setupDiagnosticTask, because DiagnosticsTask keeps
            // the logger it gets when it is built.
            setupLogger(diagServiceProps.get("thread-dump-logger"));

            setupShutdownHook(diagServiceProps.get("enable-shutdown-hook"));
            // On this first call the task is only built; it is scheduled in start().
            setupDiagnosticTask(diagServiceProps.get("thread-dump-interval"));

            // Timer properties are parsed only when InterceptorTimer.ENABLED is set; otherwise
            // debug-time-interceptors is ignored here and no timer dump task is built during
            // configure.
            if (InterceptorTimer.ENABLED) {
                parseTimerNodeProperty(diagServiceProps.get("debug-time-interceptors"));
            }

            IBCIEngineService bciEngine = (IBCIEngineService) this.serviceContext.getService(IBCIEngineService.class);
            
            callTraceRuleApplier = new MethodRuleApplier(bciEngine, CallTraceInterceptor.class);
            instrumentationLogger = new InstrumentationLogger(this.serviceContext.getInstrumentation());
            this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener("AgentDiagnosticsService", "find-class", instrumentationLogger);


            // These names match the branches in servicePropertyChanged; a name left off this list
            // would not reach that method through this registration.
            String[] diagnosticsProps = {"enable-thread-dump", "dump-all-threads", "thread-dump-interval",
                "enable-shutdown-hook", "call-tracer-methods", "debug-time-interceptors"};
            this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(
                            "AgentDiagnosticsService", diagnosticsProps, this);

            threadProfileController = new ThreadProfileController(this.serviceContext.getKernel().getLogsDir());
            String[] threadProfileProps = {"thread-profiler", "thread-profile-millis", "thread-ignore-list-prefix"};
            this.serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener("AgentDiagnosticsService", threadProfileProps, threadProfileController);
            // Seeds the controller with two of its three configured values; thread-profiler itself
            // is not passed here.
            threadProfileController.servicePropertyChanged("AgentDiagnosticsService", "thread-ignore-list-prefix", diagServiceProps.get("thread-ignore-list-prefix"));
            threadProfileController.servicePropertyChanged("AgentDiagnosticsService", "thread-profile-millis", diagServiceProps.get("thread-profile-millis"));

            agentMemoryTracker = new AgentMemoryTracker(bciEngine, this.serviceContext);
            // The memory tracker starts enabled; hotDisable and hotEnable switch it afterwards.
            agentMemoryTracker.hotEnable();
        }
                catch (Throwable t) {
            logger.error("Error in configuring Agent Diagnostics service", t);//NO I18N
        }

    }


    /**
     * Synchronized so a property change and configure cannot both add a hook. At most one hook
     * thread is kept: enabling twice logs and returns, and disabling with no hook logs and
     * returns.
     */
    private synchronized void setupShutdownHook(String val) {
        AgentDiagnosticConfig.setShutdownHookEnabled(Boolean.parseBoolean(val));

        if (AgentDiagnosticConfig.isShutdownHookEnabled()) {
            if (shutdownHookThread != null) {
                // No need for more than one
                logger.info("Shutdown hook already enabled for JVM, returning");//NO I18N
                return;
            }
            logger.info("Adding shutdown hook for JVM ");//NO I18N
            JVMShutdownHook jvmShutdownHook = new JVMShutdownHook(serviceContext);
            shutdownHookThread = new Thread(jvmShutdownHook, "Acmetrics Shutdown Hook");
            // Registers the hook thread with the JVM so that it runs at JVM exit.
            Runtime.getRuntime().addShutdownHook(shutdownHookThread);
        } else {
            if (shutdownHookThread == null) {
                logger.info("JVM Shutdown hook is disabled");//NO I18N
                return;
            }

            logger.info("Removing shutdown hook for JVM");//NO I18N
            Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
            shutdownHookThread = null;
        }
    }

    /**
     * The interval is stored in seconds, falling back to 300 when the text cannot be parsed. Later
     * calls cancel the old future without interrupting a run in progress, build a new task and
     * schedule it at once, so the new interval applies to the next run. For example, changing
     * thread-dump-interval to 60 gives runs 60 seconds apart.
     */
    private synchronized void setupDiagnosticTask(String value) {
        AgentDiagnosticConfig.setThreadDumpInterval(StringOperations.safeParseLong(value, DIAGNOSTICS_TASK_INTERVAL));
        if (diagnosticsTask == null) {
            diagnosticsTask = new DiagnosticsTask(collectionTracker, diagnosticLogger);
        } else {
            logger.info("Canceling current diagnostics task, setting up with new interval [" +//NO I18N
                    AgentDiagnosticConfig.getThreadDumpInterval() + "]");//NO I18N
            diagnosticsTaskFuture.cancel(false);
            diagnosticsTask = new DiagnosticsTask(collectionTracker, diagnosticLogger);
            this.diagnosticsTaskFuture = this.serviceContext.getAgentScheduler().scheduleWithFixedDelay(diagnosticsTask, AgentDiagnosticConfig.getThreadDumpInterval(), AgentDiagnosticConfig.getThreadDumpInterval(), AgentTimeUnit.SECONDS);
        }

    }

    /**
     * Unlike setupDiagnosticTask, this always schedules, including on the first call, so whatever
     * code builds the timer task also starts it. An existing future is cancelled first so that
     * only one timer dump task stays scheduled.
     */
    private synchronized void setupTimerDumpTask(String value) {
        AgentDiagnosticConfig.setTimerDumpInterval(StringOperations.safeParseLong(value, DEFAULT_TIMER_DUMP_INTERVAL));
        if (timerDumpTask == null) {
            timerDumpTask = new TimerDumpTask(diagnosticLogger);
        } else {
            logger.info("Canceling current timer task, setting up with new interval [" +//NO I18N
                    AgentDiagnosticConfig.getTimerDumpInterval() + "]");//NO I18N
            timerDumpTaskFuture.cancel(false);
            timerDumpTask = new TimerDumpTask(diagnosticLogger);
        }

        this.timerDumpTaskFuture = this.serviceContext.getAgentScheduler().scheduleWithFixedDelay(timerDumpTask, AgentDiagnosticConfig.getTimerDumpInterval(),
                AgentDiagnosticConfig.getTimerDumpInterval(), AgentTimeUnit.SECONDS);
    }

    /**
     * Any value other than exactly "file" selects the Log4j-based logger, including null or a
     * different case such as "File".
     */
    private void setupLogger(String val) {
        if ("file".equals(val)) {//NO I18N
            logger.info("Setting up Thread dump logger to file based logger thread-dump.log");
            diagnosticLogger = new DiagnosticFileLogger(serviceContext.getKernel().getLogsDir(), "thread-dump.log");
        } else {
            logger.info("Setting up Thread dump logger to Log4j based logger context com.fenvetra.diagnostics.ThreadDumpLogger");
            diagnosticLogger = new DiagnosticLog4jLogger();
        }
    }

    public void start() throws ServiceStartException {
        try
        {
            logger.info("Starting up Agent Diagnostic Logger, setting up Thread dump frequency to [" + AgentDiagnosticConfig.getThreadDumpInterval() + "] seconds");
            // Uses the task built in configure with the interval stored there or by a later
            // change; if configure failed before that point, the resulting error is caught and
            // logged below.
            this.diagnosticsTaskFuture = this.serviceContext.getAgentScheduler().
                    scheduleWithFixedDelay(diagnosticsTask,
                            AgentDiagnosticConfig.getThreadDumpInterval(),
                            AgentDiagnosticConfig.getThreadDumpInterval(),
                            AgentTimeUnit.SECONDS);
            memoryMonitor.start();
            // Call-trace rules are applied at start, not at configure, using the configured
            // call-tracer-methods value.
            setupCallTraceRules(diagServiceProps.get("call-tracer-methods"));
        } catch (Throwable e) {
            logger.warn("Error starting up diagnostics service", e);
        }

    }

    public void allServicesStarted() {
    }

    public void stop() throws ServiceStopException {
    }


    private void setupCallTraceRules(String traceMethods) {
        try {
            callTraceRuleApplier.applyRules(traceMethods);
        } catch (UnableToRetransformException e) {
            // A retransform failure is reported through the exception's own sendError and does not
            // stop start().
            e.sendError(logger, this.getClass().getSimpleName() + ".setupCallTraceRules()");
        }
    }

    public void registerMap(CollectionTrackingInfo mapInfo, Map map) {
        // The map is handed to the shared collection tracker, which is the same one each
        // DiagnosticsTask receives.
        collectionTracker.addMapToTrack(mapInfo, map);
    }

    public void clearMemoryForCaches() {
        // clearCaches returns a text report, which is written through the current diagnostic
        // logger.
        String output = collectionTracker.clearCaches();
        diagnosticLogger.print(output);
    }



    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // Property names not tested below are logged and then ignored; dump-all-threads and
        // enable-thread-dump only change flags that the task reads on its next run.
        logger.info("Updating Agent diagnostics service property " + propertyName + ", " + newPropertyValue);//NO I18N
        if (propertyName.equals("enable-thread-dump")) {//NO I18N
            AgentDiagnosticConfig.setThreadDumpEnabled(Boolean.parseBoolean(newPropertyValue));
        } else if (propertyName.equals("dump-all-threads")) {//NO I18N
            AgentDiagnosticConfig.setDumpAllThreads(Boolean.parseBoolean(newPropertyValue));
        } else if (propertyName.equals("enable-shutdown-hook")) {//NO I18N
            setupShutdownHook(newPropertyValue);
        } else if (propertyName.equals("thread-dump-interval")) {//NO I18N
            setupDiagnosticTask(newPropertyValue);
        } else if (propertyName.equals("call-tracer-methods")) {//NO I18N
            setupCallTraceRules(newPropertyValue);
        } else if ("debug-time-interceptors".equals(propertyName)) {//NO I18N
            parseTimerNodeProperty(newPropertyValue);
        }

    }

    /**
     * The value is split on ':' and each part is handled in order. For example
     * "dumpInterval=60:dumpNow" reschedules the timer dump every 60 seconds, then logs the current
     * times unless premain is still running. A null value is logged and the earlier settings are
     * kept.
     */
    private void parseTimerNodeProperty(String newValue) {
        if (newValue != null) {
            String[] args = newValue.split(":");

            for (String arg : args) {

                if (arg.startsWith(TimerConstants.DUMP_INTERVAL)) {
                    // Because the part starts with the prefix, indexOf returns 0 and the substring
                    // is the text after '='.
                    String interval = arg.substring(arg.indexOf(TimerConstants.DUMP_INTERVAL)
                            + TimerConstants.DUMP_INTERVAL.length());
                    setupTimerDumpTask(interval);
                } else if (TimerConstants.DUMP_NOW.equalsIgnoreCase(arg)) {
                    if (AgentProperties.getInstance().isInPreMain()) {
                        // Interceptor times are not dumped while preMain is still running.
                    } else {
                        logger.info(dumpTimesFromInterceptor());
                    }
                } else if (arg.startsWith(TimerConstants.ENABLE)) {
                    String value = arg.substring(arg.indexOf(TimerConstants.ENABLE)
                            + TimerConstants.ENABLE.length());
                    // A value that does not parse as a boolean counts as false and disables the
                    // timer.
                    boolean enable = StringOperations.safeParseBoolean(value, false);
                    if (!enable) {
                        logger.info("timer disabled");
                        // Disabling clears the collected timer data, turns off runtime timing and
                        // cancels the dump task; if no task exists, only the log line is written.
                        if(timerDumpTask != null) {
                            InterceptorTimer.clearData();
                            InterceptorTimer.setRuntimeEnabled(false);
                            this.timerDumpTaskFuture.cancel(false);
                            timerDumpTask = null;
                        }
                        // Returns from the whole method, so any parts after an enable=false part
                        // are not processed.
                        return;
                    }
                    logger.info("timer enabled");
                    // Enabling builds a task only when none exists; the interval is the text after
                    // dumpInterval= if that text occurs in this same part, otherwise null is
                    // passed.
                    if(timerDumpTask == null) {
                        int index = arg.indexOf(TimerConstants.DUMP_INTERVAL);
                        String interval = null;
                        if(index != -1) {
                            interval = arg.substring(index + TimerConstants.DUMP_INTERVAL.length());
                        }
                        setupTimerDumpTask(interval);
                    }
                } else if (arg.startsWith(TimerConstants.DUMP_TO_DATA_FILE)) {
                    // startsWith already guarantees index 0, so this branch always sets the flag
                    // from the text after '='; values that do not parse as booleans count as
                    // false.
                    int index = arg.indexOf(TimerConstants.DUMP_TO_DATA_FILE);

                    if( index != -1 ) {
                        String value = arg.substring(index + TimerConstants.DUMP_TO_DATA_FILE.length());
                        TimerDumpLogger.setDumpToDataFile(StringOperations.safeParseBoolean(value, false));
                    }
                }
            }
        } else {
            logger.error("NULL Property set for debug-time-interceptors. Sticking with the earlier configuration");//NO I18N
        }
    }

    public static String dumpTimesFromInterceptor() {
        // Each call builds a new TimerDumpLogger and returns its report text; the static form lets
        // callers use it without a service instance.
        return new TimerDumpLogger().dumpTimerValues();
    }

    public String getName()
    {
        return "AgentDiagnosticsService";
    }

    public void hotDisable() {
        // Both hot toggles use the tracker built in configure, so they must not be called before
        // configure has reached that point.
        agentMemoryTracker.hotDisable();
    }

    public void hotEnable() {
        agentMemoryTracker.hotEnable();
    }
}
