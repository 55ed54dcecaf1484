package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ThreadInfo;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fake Thread Dump MBean handler that queues thread dump samples and writes
 * them to disk from a scheduled task
 */
public abstract class AFakeAsyncThreadDumpTaskHandler extends AAsyncThreadDumpTaskHandler {
  /**
   * Bounded to 200 samples by default; offers beyond that limit depend on the bounded queue's
   * policy.
   */
  private final ConcurrentLinkedQueue<ThreadDumpSample> threadDumpSamples;

  /**
   * Volatile so that a hot toggle is seen by the scheduler thread on its next run.
   */
  private volatile boolean disabled = false;

  protected AFakeAsyncThreadDumpTaskHandler(ILogger logger, IConfigurationChannel configChannel, IAgentInstallManager installManager) {
    this(logger, configChannel, installManager, true);
  }

  public AFakeAsyncThreadDumpTaskHandler(ILogger logger, IConfigurationChannel configChannel, IAgentInstallManager installManager, boolean boundSampleQueue) {
    super(logger, configChannel, installManager);
    if (boundSampleQueue)
      this.threadDumpSamples = new BoundedConcurrentLinkedQueue<ThreadDumpSample>(200, "DebugLoggingService", "AsyncThreadDumpTaskHandler-threadDumpSamples-limit");
    else
      threadDumpSamples = new ConcurrentLinkedQueue<ThreadDumpSample>();
  }

  @Override
  protected IAgentRunnable getThreadDumpTask() {
    return new ThreadDumpTask();
  }

  public void hotDisable() {
    this.disabled = true;
  }

  public void hotEnable() {
    this.disabled = false;
  }

  /**
   * Queue up thread dump sample which will get written to the disk in a
   * separate thread
   * 
   * @param threadDumpSample
   */
  protected void enqueue(ThreadDumpSample threadDumpSample) {
    // Called on the sampling thread; the disk write happens later on the scheduler thread.
    threadDumpSamples.offer(threadDumpSample);
  }
  
  protected abstract void dumpThreadInfo(ThreadInfo[] threadInfos, PrintWriter pw);

  /**
   * Processes the thread samples and write to disk.
   * 
   */
  private class ThreadDumpTask implements IAgentRunnable {
    public ThreadDumpTask() {
    }

    public void run() {
      // Check if disabled
      if (disabled) {
        return;
      }

      // Dump all queued up samples and write to disk
      while (!threadDumpSamples.isEmpty()) {
        // Poll the next thread dump sample
        ThreadDumpSample threadDumpSample = threadDumpSamples.poll();
        // poll can still return null when another consumer empties the queue between the isEmpty
        // check and the poll.
        if (threadDumpSample != null) {
          StringWriter writer = new StringWriter();
          PrintWriter printWriter = new PrintWriter(writer);

          try {

            dumpThreadInfo(threadDumpSample.getThreadInfos(), printWriter);
            printWriter.flush();
            writeThreadDumpToTempDir(writer.toString(),
                threadDumpSample.getTimestamp());

          } finally {
            printWriter.close();
          }
        }
      }
    }
  }

}
