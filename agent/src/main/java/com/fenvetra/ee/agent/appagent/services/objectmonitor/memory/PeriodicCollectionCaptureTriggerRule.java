/*
 * Runs a collection capture session at a fixed rate on the agent's global scheduler while periodic
 * capture and collection monitoring are both enabled. The settings live in static volatile fields
 * shared by every instance, so a change made through handlePropertyChange is seen by start and by
 * the scheduled Trigger. start schedules the Trigger and keeps the returned future, and stop
 * cancels it. A property change switches the task on or off, or restarts it so a new interval
 * applies.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.OnDemandCollectionCaptureHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

public class PeriodicCollectionCaptureTriggerRule {
  private IADLogger logger;

  public static int DEFAULT_COLLECTION_CAPTURE_INTERVAL_IN_MIN = 120;

  public static volatile int COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN = DEFAULT_COLLECTION_CAPTURE_INTERVAL_IN_MIN;

  public static volatile int DEFAULT_INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS = 60;

  public static volatile int INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS = DEFAULT_INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS;

  /**
   * Off by default. start refuses to schedule while it is false, and each Trigger run checks it
   * again before capturing.
   */
  public static volatile boolean ENABLE_PERIODIC_COLLECTION_CAPTURE = false;

  /**
   * Handle of the scheduled task. It is null whenever no task is scheduled, which makes stop a
   * no-op in that state.
   */
  private IAgentScheduledFuture future;

  public PeriodicCollectionCaptureTriggerRule() {
    this.logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.PeriodicCollectionCaptureTriggerRule");
  }

  public void start() {
    if (!ENABLE_PERIODIC_COLLECTION_CAPTURE) {
      this.logger.warn("Periodic collection capture is [disabled]. Will not start the task.");
      return;
    }
    if (!ObjectMonitoringServiceConfig.isCollectionMonitoringEnabled()) {
      this.logger.warn("Collections tracking is [disabled]. Will not start the task.");
      return;
    }

    // Minutes are converted to milliseconds. With the defaults, the first capture fires 60 * 60 *
    // 1000 = 3,600,000 ms after start, then every 120 * 60 * 1000 = 7,200,000 ms.
    this.future = AgentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate
      (new Trigger(this), INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS * 60 * 1000, COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN * 60 * 1000, AgentTimeUnit.MILLISECONDS);

    this.logger.info("###### Started [Periodic Collection Capture Rule] with startup delay [" + INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS + "] mins and periodic capture interval [" + COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN + "] mins ##############");
  }

  public void stop() {
    if (null != this.future) {
      // Passing false lets a capture that is already running finish instead of interrupting it.
      this.future.cancel(false);
      this.future = null;
      this.logger.info("########## Stopped [Periodic Collection Capture Rule] #######");
    }
  }

  public void handlePropertyChange(String propertyName, String newPropertyValue) {
    if ("enable-periodic-collection-capture".equals(propertyName)) {
      boolean enable = StringOperations.safeParseBoolean(newPropertyValue, Boolean.valueOf(false));
      // Acts unless both the new and the current value are true, so re-enabling an enabled task
      // does not schedule a second one. For example, current true and new false sets the flag and
      // calls stop.
      if ((!enable) || (!ENABLE_PERIODIC_COLLECTION_CAPTURE)) {
        ENABLE_PERIODIC_COLLECTION_CAPTURE = enable;
        if (enable)
          start();
        else
          stop();
      }
    } else if ("collection-capture-periodic-task-interval-in-mins".equals(propertyName)) {
      // The current interval is the parser's default, and the task restarts only when the parsed
      // value differs. start still applies its enable checks, so a disabled task stays stopped.
      int value = StringOperations.safeParseInteger(newPropertyValue, COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN);
      if (value != COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN) {
        COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN = value;
        this.logger.info("Property [collection-capture-periodic-task-interval] modified. Will stop and restart the task.");
        stop();
        start();
      }
    } else if ("initial-delay-to-start-periodic-collection-capture-in-mins".equals(propertyName)) {
      int value = StringOperations.safeParseInteger(newPropertyValue, INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS);
      if (value != INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS) {
        INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS = value;
        this.logger.info("Property [initial-delay-to-start-periodic-collection-capture] modified. This delay will take affect when the task is started again.");
      }
    }
  }

  private class Trigger implements IAgentRunnable {
    private final PeriodicCollectionCaptureTriggerRule rule;

    public Trigger(PeriodicCollectionCaptureTriggerRule rule) {
      this.rule = rule;
    }

    @Override
    public void run() {
      try {
        // Rechecked on every run, so captures cease as soon as the flag is cleared, even before
        // the future is cancelled.
        if (PeriodicCollectionCaptureTriggerRule.ENABLE_PERIODIC_COLLECTION_CAPTURE) {
          this.rule.logger.info("Running [PeriodicCollectionCaptureRule]...");
          OnDemandCollectionCaptureHandler.getInstance().startOnDemandCollectionCaptureSession(null, 2, 2, false);
        }
      } catch (Throwable t) {
        this.rule.logger.error("Error running [PeriodicCollectionCaptureRule] - ", t);
      }
    }
  }
}
