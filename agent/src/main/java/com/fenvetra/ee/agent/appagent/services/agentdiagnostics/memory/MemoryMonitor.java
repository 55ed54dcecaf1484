/*
 * Sizes selected agent objects by collecting them into three identity-keyed maps, each mapping an
 * object to its metric name. One map holds objects that a class interceptor sees methods invoked
 * on, one holds objects a method interceptor sees returned, and one holds static field values
 * reported by FieldReflector. SizeReporter receives these maps and the shared
 * MemoryCalculatorFactory and is scheduled every 60 seconds. The constructor builds the
 * calculator, reads the initial properties and registers for changes; start() must then be called
 * to schedule reporting and apply the BCI rules. All three maps share one counter capped at 25
 * objects.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.AgentDiagnosticConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.rule.bci.ClassRuleApplier;
import com.fenvetra.ee.agent.util.rule.bci.MethodRuleApplier;
import com.fenvetra.ee.agent.util.rule.reflect.FieldReflector;
import com.fenvetra.ee.agent.util.rule.reflect.IFieldListener;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.memory.IMemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.calc.ObjectLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A memory monitor that uses BCI to attach to different sections of the agent and attempt to re-use
 * those objects to calculate their size.
 */
public class MemoryMonitor implements IServicePropertyListener, IFieldListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.MemoryMonitor");
    private static final String MEMORY_METRIC_PREFIX = "Object Size|";
    private static final String MEMORY_METRICS_SUFFIX = " (MB)";
    /**
     * Shared cap across the class, method and field maps; any add is refused once
     * totalObjectsTracked reaches it.
     */
    private static final int MAX_OBJECTS_TO_TRACK = 25;
    private static final int DEFAULT_INTERVAL_MINS = 10;

    /**
     * Running count across all three maps, adjusted on add and on clear, and replaced every 60
     * seconds with the sum of the map sizes by the task scheduled in the constructor.
     */
    private static AtomicInteger totalObjectsTracked = new AtomicInteger(0);

    /**
     * All class objects that need to be tracked
     */
    private static Map<Object, String> classObjectsToTrack = new AdaptableConcurrentHashMap(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * All method objects that need to be tracked
     */
    private static Map<Object, String> methodObjectsToTrack = new AdaptableConcurrentHashMap(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * All fields that are to be tracked
     */
    private Map<Object, String> fieldObjectsToTrack = new AdaptableConcurrentHashMap(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * List of exact class names that need to be filtered from being traced
     * by the method interceptor
     */
    private static Set<String> monitorClassNames = new HashSet<String>();

    /**
     * Object names for whom detailed logs need to be maintained
     */
    private static Set<String> objectNamesToLog = new HashSet<String>();

    private IServiceContext serviceContext;
    private Map<String, String> diagServiceProps;
    private ClassRuleApplier classRuleApplier;
    private MethodRuleApplier methodRuleApplier;
    private FieldReflector fieldReflector;
    private SizeReporter sizeReporter;

    private ADConcurrentHashMapTracker concurrentHashMapTracker;
    /**
     * Holds the last value received for agent-track-ad-concurrent-hash-maps; the tracker is
     * scheduled only when that property changes, not at construction.
     */
    private volatile boolean concurrentHashMapTrackerEnabled = ADConcurrentHashMapTracker.DEFAULT_ENABLED;
    private IAgentScheduledFuture concurrentHashMapTrackerFuture;

    private MemoryCalculatorFactory factory;
    private IMemoryCalculator calculator;

    /**
     * Order matters here: the calculator is created before setMaxDepth and setMaxObjects write to
     * it, and the maps exist before SizeReporter receives them. Passing this to FieldReflector
     * makes setFieldValue its callback for resolved field values.
     */
    public MemoryMonitor(IServiceContext serviceContext, Map<String, String> diagServiceProps)
    {
        this.serviceContext = serviceContext;
        this.diagServiceProps = diagServiceProps;
        IBCIEngineService bciEngine = (IBCIEngineService) serviceContext.getService(IBCIEngineService.class);

        classRuleApplier = new ClassRuleApplier(bciEngine, MemoryTrackerClassInterceptor.class);
        methodRuleApplier = new MethodRuleApplier(bciEngine, MemoryTrackerMethodInterceptor.class);
        fieldReflector = new FieldReflector(bciEngine, serviceContext.getAgentScheduler(), this);
        // The initial field names are handed over here; the field map itself is only cleared when
        // the property later changes, in setupFieldsToMonitor.
        fieldReflector.setFieldNames(diagServiceProps.get("memory-monitor-static-fields"));

        ILogger iLogger = ADLoggerFactory.getLogger("com.fenvetra.MemoryCalculator");
        ObjectLogger objectLogger = new ObjectLogger(iLogger, serviceContext.getKernel().getLogsDir());
        // The cast throws ClassCastException unless the given context is an IAgentServiceContext,
        // which supplies the Instrumentation the factory receives.
        factory = new MemoryCalculatorFactory(((IAgentServiceContext)serviceContext).getInstrumentation(), iLogger, MemoryCalculatorFactory.CalculatorType.ADVANCED);
        calculator = factory.getCalculator();

        // Set some defaults from properties configured for this property
        AgentDiagnosticConfig.setMemoryMonitorEnabled(Boolean.parseBoolean(diagServiceProps.get("memory-monitoring-enable")));
        AgentDiagnosticConfig.setMemoryCalculatorType(diagServiceProps.get("memory-calculator"));
        setMaxDepth(diagServiceProps.get("memory-monitor-max-depth"));
        setMaxObjects(diagServiceProps.get("memory-monitor-total-objects"));
        calculator.setSummaryLogger(objectLogger);
        calculator.setContentLogger(objectLogger);

        // SizeReporter receives the same map and set references that the add methods and property
        // handlers below update.
        sizeReporter = new SizeReporter(serviceContext, classObjectsToTrack,
                methodObjectsToTrack, fieldObjectsToTrack, objectNamesToLog, factory);

        concurrentHashMapTracker = new ADConcurrentHashMapTracker();

        // Sets the class filter before listener registration, and also empties
        // methodObjectsToTrack.
        parseClassNames(diagServiceProps.get("memory-monitor-class-filter"));

        String[] props = {"memory-monitoring-enable",
                "memory-monitoring-interval-in-minutes",
                "memory-monitor-max-depth",
                "memory-monitor-total-objects",
                "memory-monitor-methods",
                "memory-monitor-static-fields",
                "memory-monitor-class-filter",
                "memory-monitor-classes",
                "memory-monitor-enable-object-logging",
                "memory-monitor-objects-to-log",
                "memory-monitor-enable-object-content-logging",
                "memory-calculator",
                "agent-track-ad-concurrent-hash-maps"
                };
              
        // Registers this as listener for these names under AgentDiagnosticsService;
        // servicePropertyChanged then dispatches on the property name.
        serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener("AgentDiagnosticsService", props, this);
        
        //Schedule task to recount the total number of tracked objects
        serviceContext.getAgentScheduler().scheduleAtFixedRate(new IAgentRunnable()
                {
                    public void run()
                    {
                        // Replaces the running count with the sum of the three map sizes, so the
                        // 25-object cap is measured against what the maps actually hold; first run
                        // after 60 seconds, then every 60.
                        totalObjectsTracked.set(classObjectsToTrack.size() + methodObjectsToTrack.size() + fieldObjectsToTrack.size());
                    }
                }, 60, 60, AgentTimeUnit.SECONDS);
    }

    /**
     * Call once after construction: it schedules the size reporter, applies the method and class
     * BCI rules and loads the object-name list from the initial properties.
     */
    public void start()
    {
        setupSizeReporter();

        setupMethodsToMonitor(diagServiceProps.get("memory-monitor-methods"));
        setupClassesToMonitor(diagServiceProps.get("memory-monitor-classes"));
        setObjectNamesToLog(diagServiceProps.get("memory-monitor-objects-to-log"));

        logger.info("Memory Monitor started with enabled[" + AgentDiagnosticConfig.isMemoryMonitorEnabled() +
                "], interval[" + AgentDiagnosticConfig.getMemoryMonitorInterval() + "]");
    }

    /**
     * Sets all class names that have to be traced
     * @param clsNames class names that have to be traced
     */
    private void parseClassNames(String clsNames)
    {
        Set<String> set = new HashSet<String>();
        // Tokens are split on commas and trimmed, and empty ones (as from "a,,b" or a trailing
        // comma) are skipped; a null or empty string leaves the filter empty, which lets every
        // class pass.
        if (!StringOperations.isEmpty(clsNames))
        {
            StringTokenizer st = new StringTokenizer(clsNames, ",");
            while(st.hasMoreTokens())
            {
                String clsName = st.nextToken().trim();
                if (StringOperations.isEmpty(clsName))
                    continue;

                set.add(clsName);
            }
        }

        // The static set is cleared and refilled in place; while it is empty,
        // addObjectToMonitorFromMethods accepts every class.
        monitorClassNames.clear();
        monitorClassNames.addAll(set);
        
        // Method objects collected under the old filter are dropped; the counter is not reduced
        // here and is brought back in line by the periodic recount.
        methodObjectsToTrack.clear();
        
        logger.info("Updated monitor class names " + monitorClassNames + 
                ". Removed all tracked method objects.");
    }

    private void setObjectNamesToLog(String objectNames)
    {
        Set<String> set = new HashSet<String>();
        if (!StringOperations.isEmpty(objectNames))
        {
            StringTokenizer st = new StringTokenizer(objectNames, ",");
            while(st.hasMoreTokens())
            {
                String objectName = st.nextToken().trim();
                if (StringOperations.isEmpty(objectName))
                    continue;

                // Stored as full metric names, for example "HashMap" becomes "Object Size|HashMap
                // (MB)", the same form used for the values in the tracking maps.
                set.add(createMetricName(objectName));
            }
        }

        objectNamesToLog.clear();
        objectNamesToLog.addAll(set);
        
        logger.info("Updated object names to log " + objectNamesToLog);
    }

    private void setMaxDepth(String val)
    {
        // 500000 is the fallback passed to safeParseInteger; the result goes both to the shared
        // config and to the calculator.
        int depth = StringOperations.safeParseInteger(val, 500000);
        AgentDiagnosticConfig.setMemoryMonitorMaxDepth(depth);
        calculator.setMaxStackDepth(depth);
    }

    private void setMaxObjects(String val)
    {
        // Same fallback of 500000; the limit is written to the shared config and the calculator
        // alike.
        int maxObjects = StringOperations.safeParseInteger(val, 500000);
        AgentDiagnosticConfig.setMemoryMonitorTotalObjects(maxObjects);
        calculator.setMaxObjectsToVisit(maxObjects);
    }

    /**
     * Sets up the classes to be tracked
     * @param clsNameStr new class string to reapply tracking
     */
    private void setupClassesToMonitor(String clsNameStr)
    {
        //Apply new set of BCI rules
        try
        {
            logger.info("BCI Rules to apply for Classes[" + clsNameStr + "]");
            
            // The counter is reduced by this map's size before the clear, so the shared cap frees
            // room at once.
            if (classObjectsToTrack.size() > 0)
            {
                logger.info("Clearing all current objects from classes being tracked " +
                        classObjectsToTrack);
                totalObjectsTracked.getAndAdd(classObjectsToTrack.size() * -1);
                classObjectsToTrack.clear();
            }

            // Rules are applied after the clear, so objects captured from now on come from the new
            // class list; on an exception the warning is logged and the old objects stay cleared.
            classRuleApplier.applyRules(clsNameStr);
        }
        catch(Exception e)
        {
            logger.warn("Error in applying Memory Tracking interceptors", e);
        }
    }

    /**
     * Called by MemoryTrackerClassInterceptor with each invoked instance. Identity comparison
     * means equal but distinct objects are tracked separately, and an object already present is
     * neither re-added nor counted again.
     */
    public static void addObjectToMonitorFromClasses(Object obj)
    {
        if (classObjectsToTrack.get(obj) == null)
        {
            /**
             * Check to see if we have more than 25 objects being tracked,
             * if we have, ignore the object
             */
            if (totalObjectsTracked.get() < MAX_OBJECTS_TO_TRACK)
            {
                logger.info("Added objects to track from class interceptor [" + obj.getClass().getName() + "#" + System.identityHashCode(obj) + "]");
                // The metric name comes from the simple class name, so java.util.HashMap gives
                // "Object Size|HashMap (MB)".
                classObjectsToTrack.put(obj,
                        createMetricName(obj.getClass().getSimpleName()));
                totalObjectsTracked.incrementAndGet();
            }
        }
    }

    private void setupMethodsToMonitor(String clsNameStr)
    {
        //Apply new set of BCI rules
        try
        {
            logger.info("BCI Rules to apply for Methods[" + clsNameStr + "]");

            // Here rules are applied before the clear, and if applyRules throws, the catch skips
            // the clear and the old method objects remain.
            methodRuleApplier.applyRules(clsNameStr);

            //Clear out the map in order to take care of any changes API's that return have been changed
            logger.info("Clearing all current objects from methods being tracked " +
                    methodObjectsToTrack);
            totalObjectsTracked.getAndAdd(methodObjectsToTrack.size() * -1);
            methodObjectsToTrack.clear();
        }
        catch(Exception e)
        {
            logger.warn("Error in applying Memory Tracking interceptors", e);
        }
    }

    /**
     * Called by MemoryTrackerMethodInterceptor with a non-null method return value.
     */
    public static void addObjectToMonitorFromMethods(Object obj)
    {
        if (methodObjectsToTrack.get(obj) == null)
        {
            //Check to see if the class name of obj is filtered?
            if ((monitorClassNames.size() == 0 || monitorClassNames.contains(obj.getClass().getName())))
            {
                /**
                 * Check to see if we have more than 25 objects being tracked,
                 * if we have, ignore the object
                 */
                if (totalObjectsTracked.get() < MAX_OBJECTS_TO_TRACK)
                {
                    logger.info("Added objects to track from method interceptor [" + obj.getClass().getName() + "#" +
                            System.identityHashCode(obj) + "]");
                    methodObjectsToTrack.put(obj, createMetricName(obj.getClass().getSimpleName()));
                    totalObjectsTracked.incrementAndGet();
                }
            }
        }
    }

    private void setupFieldsToMonitor(String fldNameStr)
    {
        try
        {
            logger.info("Applying new fields " + fldNameStr);

            logger.info("Clearing all current objects from fields being tracked " +
                    fieldObjectsToTrack);
            // All field objects are dropped and the counter reduced before the new names go to
            // FieldReflector, which reports values back through setFieldValue.
            totalObjectsTracked.getAndAdd(fieldObjectsToTrack.size() * -1);
            fieldObjectsToTrack.clear();

            fieldReflector.setFieldNames(fldNameStr);
        }
        catch(Exception e)
        {
            logger.info("Error in applying field names to monitor", e);
        }
    }

    /**
     * IFieldListener callback from FieldReflector; cls is used as a class name and fld as the
     * field name, and the same 25-object cap applies.
     */
    public void setFieldValue(Object obj, String cls, String fld)
    {
        if (fieldObjectsToTrack.get(obj) == null)
        {
                /**
                 * Check to see if we have more than 25 objects being tracked,
                 * if we have, ignore the object
                 */
                if (totalObjectsTracked.get() < MAX_OBJECTS_TO_TRACK)
                {
                    logger.info("Added objects to track from fields [" + cls + "#" + fld +
                            "#" + System.identityHashCode(obj) + "]");

                    StringBuilder metricName = new StringBuilder();
                    // Keeps the part after the last dot: class com.foo.Cache with field map gives
                    // "Object Size|Cache.map (MB)"; with no dot, lastIndexOf returns -1 and the
                    // whole name is kept.
                    metricName.append(cls.substring(cls.lastIndexOf('.') + 1, cls.length())).
                            append('.').append(fld);

                    fieldObjectsToTrack.put(obj, createMetricName(metricName.toString()));
                    totalObjectsTracked.incrementAndGet();
                }
        }
    }

    private static String createMetricName(String name)
    {
        StringBuilder metricName = new StringBuilder(MEMORY_METRIC_PREFIX);
        metricName.append(name).append(MEMORY_METRICS_SUFFIX);
        return metricName.toString();
    }

    private void setupSizeReporter()
    {
        // Only the configured interval is stored here; the reporter itself is scheduled every 60
        // seconds regardless, starting after 60.
        AgentDiagnosticConfig.setMemoryMonitorInterval(StringOperations.safeParseInteger(diagServiceProps.get("memory-monitoring-interval-in-minutes"), DEFAULT_INTERVAL_MINS));

        serviceContext.getAgentScheduler().scheduleWithFixedDelay(sizeReporter,
                60, 60, AgentTimeUnit.SECONDS);     // every 60 secs
    }

    private void setupConcurrentHashMapTracker()
    {
        // The returned future is kept so that a later disable can cancel this schedule.
        concurrentHashMapTrackerFuture = serviceContext.getAgentScheduler().scheduleWithFixedDelay(concurrentHashMapTracker,
                ADConcurrentHashMapTracker.SCHEDULE_INTERVAL_SEC,
                ADConcurrentHashMapTracker.SCHEDULE_INTERVAL_SEC, AgentTimeUnit.SECONDS);
    }

    private void setCalculatorType(String newPropertyValue)
    {
        if (StringOperations.isEmpty(newPropertyValue))
            return;

        try
        {
            // valueOf needs the exact enum constant name after trimming; an unknown name throws
            // IllegalArgumentException, which is caught so the previous calculator type stays in
            // effect.
            MemoryCalculatorFactory.CalculatorType type = MemoryCalculatorFactory.CalculatorType.valueOf(newPropertyValue.trim());
            AgentDiagnosticConfig.setMemoryCalculatorType(newPropertyValue);
            factory.setCalculatorType(type);
        }
        catch(IllegalArgumentException e)
        {
            // ignore
        }
    }

    /**
     * Listens to changes in agent configuration
     * @param serviceName name of the service
     * @param propertyName name of the property
     * @param newPropertyValue new value of property
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // Each listed property name has one branch; any other name only produces this log line.
        logger.info("Updating config for " + serviceName + " prop=" + propertyName + ", val=" + newPropertyValue);
        
        if ( propertyName.equals("memory-monitoring-enable") )
        {
            AgentDiagnosticConfig.setMemoryMonitorEnabled(Boolean.parseBoolean(newPropertyValue));
        }
        else if (propertyName.equals("memory-monitoring-interval-in-minutes"))
        {
            AgentDiagnosticConfig.setMemoryMonitorInterval(
                    StringOperations.safeParseInteger(newPropertyValue, DEFAULT_INTERVAL_MINS));

        }
        else if (propertyName.equals("memory-monitor-classes"))
        {
        	setupClassesToMonitor(newPropertyValue);
        }
        else if (propertyName.equals("memory-monitor-methods"))
        {
        	setupMethodsToMonitor(newPropertyValue);
        }
        else if (propertyName.equals("memory-monitor-static-fields"))
        {
        	setupFieldsToMonitor(newPropertyValue);
        }
        else if (propertyName.equals("memory-monitor-max-depth"))
        {
            setMaxDepth(newPropertyValue);
        }
        else if (propertyName.equals("memory-monitor-class-filter"))
        {
            parseClassNames(newPropertyValue);
        }
        else if (propertyName.equals("memory-calculator"))
        {
            setCalculatorType(newPropertyValue);
        }
        else if (propertyName.equals("memory-monitor-total-objects"))
        {
            setMaxObjects(newPropertyValue);
        }
        else if (propertyName.equals("memory-monitor-objects-to-log"))
        {
            setObjectNamesToLog(newPropertyValue);
        }
        else if (propertyName.equals("memory-monitor-enable-object-logging"))
        {
            AgentDiagnosticConfig.setMemoryMonitorObjectLoggingEnabled(Boolean.parseBoolean(newPropertyValue));
            // The same flag is written to the shared config and used to switch the calculator's
            // content summary logging.
            calculator.enableContentSummaryLogging(Boolean.parseBoolean(newPropertyValue));
        }
        else if (propertyName.equals("memory-monitor-enable-object-content-logging"))
        {
            AgentDiagnosticConfig.setMemoryMonitorObjectContentLoggingEnabled(Boolean.parseBoolean(newPropertyValue));
            calculator.enableObjectDumpLogging(Boolean.parseBoolean(newPropertyValue));
        }
        else if (propertyName.equals("agent-track-ad-concurrent-hash-maps"))
        {
            // DEFAULT_ENABLED, which is true, is the fallback passed to safeParseBoolean.
            concurrentHashMapTrackerEnabled = StringOperations.safeParseBoolean(newPropertyValue, ADConcurrentHashMapTracker.DEFAULT_ENABLED);
            if (concurrentHashMapTrackerEnabled)
            {
                setupConcurrentHashMapTracker();
            }
            else if (concurrentHashMapTrackerFuture != null)
            {
                // cancel(false) lets a run already in progress finish; if the tracker was never
                // enabled, the future is null and nothing is cancelled.
                concurrentHashMapTrackerFuture.cancel(false);
            }
        }
    }
}
