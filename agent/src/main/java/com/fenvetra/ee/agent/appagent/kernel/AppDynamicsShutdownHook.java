/*
 * Runs at JVM shutdown to optionally flush pending metrics, snapshots and events, and then
 * optionally mark the node historical through the configuration channel. The metric flush
 * registers an observer that is given a one-count latch and then waits up to 75 seconds for that
 * latch; snapshot and event flushing start before the wait begins. Every failure is caught and
 * printed, so the hook never throws out of run().
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.commonservices.IShutdownHook;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppDynamicsShutdownHook implements IAgentRunnable
  {
    /**
     * Upper bound, in seconds, that run() blocks waiting for the metric latch before giving up and
     * moving on to the next task.
     */
    private static final long VM_CRON_WAIT_FOR_METRIC_SYNC_IN_SEC = 75;
    /**
     * Passed to FlushMetricsObserver as 2000 ms; what the observer does with it is decided there.
     */
    private static final int VM_CRON_PAUSE_AFTER_METRIC_SYNC_IN_MILLIS = 2000;
    private final boolean isCronVmEnabled;
    private final boolean isNodeNameReuseEnabled;
    private final ConfigurationChannel configChannel;

    public AppDynamicsShutdownHook(ConfigurationChannel configChannel, boolean isCronVmFlagEnabled, boolean isNodeNameReuseFlagEnabled)
    {
      this.configChannel = configChannel;
      this.isCronVmEnabled = isCronVmFlagEnabled;
      this.isNodeNameReuseEnabled = isNodeNameReuseFlagEnabled;
      // Called from the constructor, so configChannel must already be assigned, and it must be
      // non-null when node-name reuse is off, because isMarkNodeAsHistorical is then called on it.
      initialize();
    }

  public void initialize(){
    if (this.isCronVmEnabled){
      Console.out().println("Agent will flush metrics at normal shutdown of JVM");
    }
    // Node-name reuse alone is enough; the channel's own setting is only consulted when reuse is
    // off, thanks to the short-circuiting ||.
    if (this.isNodeNameReuseEnabled || this.configChannel.isMarkNodeAsHistorical()){
      Console.out().println("Agent will mark node historical at normal shutdown of JVM");
    }
  }

  @Override
  public void run() {
    // The metric flush runs first and can block for up to 75 seconds, so the node is marked
    // historical only after metrics have had their chance to be sent.
    triggerVMCronShutdownTask();
    triggerMarkNodeHistoricalShutdownTask();
    Console.out().println("Shutting down AppDynamics Agent");
  }

  private void triggerMarkNodeHistoricalShutdownTask() {
    // Same condition as in initialize, so the startup message matches what actually happens at
    // shutdown.
    if (this.isNodeNameReuseEnabled || this.configChannel.isMarkNodeAsHistorical()) {
      try {
        configChannel.markNodeHistorical();
      } catch (Throwable t) {
        Console.out().println("ReuseNodeName: Error marking node historical");
        ThreadUtil.printStackTrace(t);
      }
    }
  }

  private void triggerVMCronShutdownTask() {
    if (this.isCronVmEnabled) {
      try {
        // The observer is registered before snapshots and events are flushed, so metric reporting
        // is already being watched while those flushes run.
        ILifeCycleManager lifeCycleManager =  configChannel.getConfigurationContext().getLifeCycleManager();
        CountDownLatch latch = flushMetrics(lifeCycleManager);
        flushEventsAndSnaps(lifeCycleManager);

        Console.out().println("Waiting for AppDynamics Agent Metrics to be flushed..");
        // Returns when the latch reaches zero or the timeout passes, whichever comes first; the
        // latch starts at 1 in flushMetrics.
        latch.await(VM_CRON_WAIT_FOR_METRIC_SYNC_IN_SEC, TimeUnit.SECONDS);

        // A count still at 1 means the latch was not released within the 75-second wait.
        if (latch.getCount() == 1) {
          Console.out().println("AppDynamics agent was not able to report metrics before shutdown!");
        }

      } // no exception should be re-thrown, just log it.
      catch (Throwable e) {
        ThreadUtil.printStackTrace(e);
      }
    }
  }

  private CountDownLatch flushMetrics(ILifeCycleManager lifeCycleManager) {
    CountDownLatch latch = new CountDownLatch(1);
    // Assumes the lifecycle manager is the concrete LifeCycleManager; any other implementation
    // causes a ClassCastException that the caller catches and prints.
    IMetricHandler metricHandler = ((LifeCycleManager) lifeCycleManager).getMetricHandler();
    // The latch is shared with the observer, and this method returns it without waiting, so the
    // caller chooses when and how long to block.
    FlushMetricsObserver metricsObserver = new FlushMetricsObserver(latch, VM_CRON_PAUSE_AFTER_METRIC_SYNC_IN_MILLIS);
    metricHandler.getMetricService().getMetricReporter().addObserver(metricsObserver);
    return latch;
  }

  private void flushEventsAndSnaps(ILifeCycleManager lifeCycleManager) {
    Map<String, Service> services = lifeCycleManager.getRunningServices();
    try {
      // If no service is registered under this key, get returns null and the flush call throws a
      // NullPointerException, which the catch below prints.
      IShutdownHook transactionSnapshotService = (IShutdownHook) services.get("SnapshotService");
      transactionSnapshotService.flush();
    } catch (Exception e) {
      Console.out().println("Unable to send snaps before shutting down.");
      ThreadUtil.printStackTrace(e);
    }
    try {
      // Kept in its own try block so a snapshot failure above does not stop events from being
      // flushed.
      lifeCycleManager.getEventHandler().getEventService().flush();
    } catch (Throwable t) {
      Console.out().println("Unable to send events before shutting down.");
      ThreadUtil.printStackTrace(t);
    }
  }
}
