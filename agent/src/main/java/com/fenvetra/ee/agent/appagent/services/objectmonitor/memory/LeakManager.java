/*
 * Keeps the ids of objects reported as leaking and, on a fixed-delay schedule, asks the leak
 * detection service to run an activity trace and a content summary for each of them. init reads
 * the three intervals from service properties. setOperationsManager stores the manager and starts
 * the schedule, so init must come first for the configured interval to apply.
 * servicePropertyChanged updates the intervals live and reschedules when the trigger interval
 * changes. Each run does work only while controller communication is active.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IAgentOperationsManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.ILeakManager;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LeakManager implements ILeakManager, IServicePropertyListener, IAgentRunnable
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.LeakManager");

    private static final int DEFAULT_TRIGGER_INTERVAL_IN_MINUTES = 30;
    private static final int DEFAULT_DIAGNOSTIC_TRACE_SESSION_IN_SECONDS = 60;
    private static final int DEFAULT_DIAGNOSTIC_CAPTURE_SESSION_IN_SECONDS = 120;

    private final Set<Long> leakingObjects;
    private final IConfigManager configManager;

    private IAgentOperationsManager opMgr;
    private IAgentScheduledFuture future;

    private int leakDiagnosticsInterval;
    private int leakTraceSessionInterval;
    private int leakContentSessionInterval;

    @Inject
    public LeakManager(final IConfigManager configManager)
    {
        this.configManager = configManager;
        // BoundedHashSet limits the set to 500 ids.
        this.leakingObjects = new BoundedHashSet<Long>(500, "ObjectMonitoringService", "LeakManager-leakingObjects-limit");
        String[] props = {"leak-diagnostic-interval-in-minutes",
                "leak-diagnostic-trace-session-in-seconds", "leak-diagnostic-content-session-in-seconds"};
        // Registering for these three properties routes their changes to servicePropertyChanged.
        configManager.registerConfigPropertyChangeListener("ObjectMonitoringService", props, this);
    }


    public void init(final Map<String, String> serviceProperties)
    {
        // Missing or unparsable values fall back to the defaults, e.g. an absent interval property
        // gives 30 minutes.
        leakDiagnosticsInterval = StringOperations.safeParseInteger(
                serviceProperties.get("leak-diagnostic-interval-in-minutes"),
                DEFAULT_TRIGGER_INTERVAL_IN_MINUTES);
        leakTraceSessionInterval = StringOperations.safeParseInteger(
                serviceProperties.get("leak-diagnostic-trace-session-in-seconds"),
                DEFAULT_DIAGNOSTIC_TRACE_SESSION_IN_SECONDS);
        leakContentSessionInterval = StringOperations.safeParseInteger(
                serviceProperties.get("leak-diagnostic-content-session-in-seconds"),
                DEFAULT_DIAGNOSTIC_CAPTURE_SESSION_IN_SECONDS);
    }

    public void setOperationsManager(final IAgentOperationsManager opMgr)
    {
        this.opMgr = opMgr;
        setupLeakDiagnosticsCapture();
    }

    private void setupLeakDiagnosticsCapture()
    {
        // The first run comes after MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES minutes, converted to
        // seconds. Runs then follow leakDiagnosticsInterval minutes apart, e.g. 30 minutes gives
        // 1800 seconds.
        future = AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(
                this,
                CollectionTracker.MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES * 60,
                leakDiagnosticsInterval * 60,
                AgentTimeUnit.SECONDS);
    }

    @Override
    public boolean registerLeakingObject(long addId)
    {
        // Set semantics: returns true only when the id was not already present.
        return leakingObjects.add(addId);
    }

    @Override
    public boolean removeIfLeakObject(long addId)
    {
        // Returns true only when the id was present and has been removed.
        return leakingObjects.remove(addId);
    }

    public void flush()
    {
        this.leakingObjects.clear();
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        logger.info("Property changed " + propertyName + ", Val [" + newPropertyValue + "]");
        if ("leak-diagnostic-interval-in-minutes".equals(propertyName))
        {
            // An unparsable value keeps the current interval. The schedule is replaced only if one
            // exists, and the replacement starts again from the full initial delay.
            leakDiagnosticsInterval = StringOperations.safeParseInteger(newPropertyValue, leakDiagnosticsInterval);
            if (future != null)
            {
                logger.info("Changing leak diagnostic capture interval to " + leakDiagnosticsInterval);
                future.cancel(false);
                setupLeakDiagnosticsCapture();
            }
        }
        else if ("leak-diagnostic-trace-session-in-seconds".equals(propertyName))
        {
            // Session lengths are read at the next run, so changing them needs no rescheduling.
            leakTraceSessionInterval = StringOperations.safeParseInteger(newPropertyValue, leakTraceSessionInterval);
        }
        else if ("leak-diagnostic-content-session-in-seconds".equals(propertyName))
        {
            leakContentSessionInterval = StringOperations.safeParseInteger(newPropertyValue, leakContentSessionInterval);
        }
    }

    @Override
    public void run()
    {
        // Any Throwable from a run is logged here rather than escaping into the scheduler.
        try
        {
            _run();
        }
        catch (Throwable t)
        {
            logger.error("Error in running Leak Diagnostic Capture", t);
        }
    }

    public void _run()
    {
        // do not run if controller communication is not active
        if (!configManager.getIConfigChannel().isControllerCommunicationActive())
            return;

        if (leakingObjects.size() > 0)
        {
            // The loop iterates a copy, so registrations and removals during the loop do not
            // affect it.
            Set<Long> leakingObjectsCopy = new HashSet<Long>(leakingObjects);
            logger.info("Triggering leak diagnostics for " + leakingObjectsCopy + ", Trace Session for [" +
                    leakTraceSessionInterval + "], Content Session for [" + leakContentSessionInterval + "]");
            for (Long leakingAddId : leakingObjectsCopy)
            {
                // Session lengths in seconds are turned into milliseconds, e.g. the default
                // 60-second trace becomes 60000 and the 120-second content summary becomes 120000.
                opMgr.getLeakDetectionService().
                        handleActivityTraceOperation(leakingAddId, "OPERATION_TRACE_ACTIVITY", leakTraceSessionInterval * 1000, -1L);
                opMgr.getLeakDetectionService().
                        handleContentSummaryOperation(leakingAddId, "OPERATION_CAPTURE_OBJECT_CONTENT_SUMMARY", leakContentSessionInterval * 1000, -1L);
            }
        }
    }
}
