/*
 * Accepts log-capture and thread-dump operations, either from the controller through addOperations
 * or built locally by handleCaptureAgentLogs and handleCaptureThreadDumps. handleOperation routes
 * each one to a LogCaptureHandler or a ThreadDumpCaptureHandler. Operations that are refused or
 * fail are recorded as FAILED in a local status map. A Reaper task scheduled by the constructor
 * finishes log captures whose time is up and lets the thread-dump handler close out completed
 * work. getOperationStatusUpdates merges and drains the status maps, and the disabled flag stops
 * both new operations and reaper passes.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.BaseAgentOperationsManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.IAgentLogCaptureService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.IAgentThreadDumpService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationInfo;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Handler that processes operations such as upload logs and thread dumps
 */
public class CaptureOperationHandler implements IAgentLogCaptureService, IAgentThreadDumpService, CaptureOperationConstants {

  private final IADLogger logger = ADLoggerFactory
      .getLogger("com.fenvetra.ops.logs.CaptureOperationHandler");
  /**
   * Holds FAILED entries from failOperation, keyed by operation id; emptied on each
   * getOperationStatusUpdates call.
   */
  private ConcurrentMap<Long, AppAgentOperationStatus> operationStatus = new ConcurrentHashMap<Long, AppAgentOperationStatus>(1);

  /**
   * Volatile because the Reaper reads it on a scheduler thread while other threads change it.
   */
  private volatile boolean disabled = false;

  private LogCaptureHandler logCaptureHandler;
  private ThreadDumpCaptureHandler threadDumpCaptureHandler;

  private IAgentScheduledFuture reaperFuture;

  public CaptureOperationHandler(IAgentServiceContext serviceContext,
      IAgentInstallManager installManager, IAgentScheduledExecutorService scheduler) {

    this.logCaptureHandler = new LogCaptureHandler(serviceContext, installManager);
    this.threadDumpCaptureHandler = new ThreadDumpCaptureHandler(serviceContext, installManager, scheduler);

    // Scheduling starts at construction, so the first reaper pass runs 60000 ms later and then
    // repeats every 60000 ms.
    this.reaperFuture = scheduleReaperThread(REAPER_THREAD_INITIAL_DELAY_MS, REAPER_THREAD_PERIOD_MS);
  }

  /**
   * Schedules the reaper task at a fixed rate on the agent global scheduler
   * 
   * @param reaperInitialDelay initial delay in milliseconds
   * @param reaperInterval period in milliseconds
   * @return the scheduled future of the reaper task
   */
  public IAgentScheduledFuture scheduleReaperThread(int reaperInitialDelay, int reaperInterval) {
    return AgentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new Reaper(),
                                                                               reaperInitialDelay,
                                                                               reaperInterval,
                                                                               AgentTimeUnit.MILLISECONDS);
  }

  public void cancelReaperThread() {
    if (reaperFuture != null) {
      // cancel(true) may interrupt a pass in progress; clearing the field makes repeated calls
      // harmless.
      reaperFuture.cancel(true);
      reaperFuture = null;
    }
  }

  public void hotDisable() {
    this.disabled = true;
    // The call is forwarded only when the MBean handler is present, so its sample writer pauses
    // along with this handler.
    if (this.threadDumpCaptureHandler.getThreadDumpMBeanHandler() != null) {
      this.threadDumpCaptureHandler.getThreadDumpMBeanHandler().hotDisable();
    }
  }

  public void hotEnable() {
    this.disabled = false;
    if (this.threadDumpCaptureHandler.getThreadDumpMBeanHandler() != null) {
      this.threadDumpCaptureHandler.getThreadDumpMBeanHandler().hotEnable();
    }
  }

  public Collection<AppAgentOperation> addOperations(Collection<AppAgentOperation> operations) {
    Collection<AppAgentOperation> processedOperations = new ArrayList<AppAgentOperation>();
    // Null entries are logged and skipped; operations with other names are skipped silently and
    // left out of the returned collection.
    for (AppAgentOperation newOperation : operations) {
      if (newOperation == null) {
        logger.warn("Operation sent from Controller is null");
      }
      else if ("OPERATION_APP_AGENT_LOGS".equals(newOperation.getOperationName())
               || "OPERATION_THREAD_DUMP".equals(newOperation.getOperationName())) {
        this.handleOperation(newOperation);
        processedOperations.add(newOperation);
      }
    }
    return processedOperations;
  }

  public void cancelOperations(Collection<Long> cancelOperationForAddIds) {
  }

  public Collection<AppAgentOperation> filter(Collection<AppAgentOperation> list) {
    return BaseAgentOperationsManager.filter(list,
                                             new String[] { "OPERATION_APP_AGENT_LOGS",
                                                 "OPERATION_THREAD_DUMP" });
  }

  /**
   * Builds a local operation with id -1, the INVALID_OPERATION value, so a failure here never
   * reaches the status map; for example, durationInMins 5 is stored as "5".
   */
  public void handleCaptureAgentLogs(String loggerName, String level, int durationInMins) {
    AppAgentOperation operation = new AppAgentOperation();
    operation.setAffectedEntity(null);
    operation.setApplicationComponentNodeId(-1L);
    operation.setId(-1L);
    operation.setOperationName("OPERATION_APP_AGENT_LOGS");
    Map<String, String> props = new HashMap<String, String>();
    props.put("logger-level", level);
    props.put("logger-name", loggerName);
    props.put("duration-in-minutes", Integer.toString(durationInMins));
    operation.setProperties(NameValuePair.convertMap(props));
    this.handleOperation(operation);
  }

  /**
   * Both arguments are stored exactly as given; parsing them is left to the thread-dump handler.
   */
  public void handleCaptureThreadDumps(String numOfThreadDumpSamples, String threadDumpSamplingIntervalInMs) {
    AppAgentOperation operation = new AppAgentOperation();
    operation.setAffectedEntity(null);
    operation.setApplicationComponentNodeId(-1L);
    operation.setId(-1L);
    operation.setOperationName("OPERATION_THREAD_DUMP");
    Map<String, String> props = new HashMap<String, String>();
    props.put("number-of-thread-dump-samples", numOfThreadDumpSamples);
    props.put("thread-dump-sampling-interval-in-millis", threadDumpSamplingIntervalInMs);
    operation.setProperties(NameValuePair.convertMap(props));
    this.handleOperation(operation);
  }

  /**
   * When disabled, it records the failure and returns true; an unknown name returns false and
   * records nothing; the callers shown ignore the result.
   */
  protected boolean handleOperation(AppAgentOperation operation) {
    // Initialize states to known values
    boolean operationSuccessful = false;
    if (logger.isDebugEnabled()) {
      logger.debug("Received operation [" + operation + "]");
    }

    // Check if the handler has been disabled
    if (this.disabled) {
      failOperation(operation.getId());
      logger.info("Operation [" + operation + "] cancelled as the handler is [disabled].");
      return true;
    }

    if ("OPERATION_APP_AGENT_LOGS".equals(operation.getOperationName())) {
      operationSuccessful = this.logCaptureHandler.handleCaptureLogOperation(operation);
      if (!operationSuccessful){
        failOperation(operation.getId());
      }
    }
    else if ("OPERATION_THREAD_DUMP".equals(operation.getOperationName())) {
      operationSuccessful = this.threadDumpCaptureHandler.handleCaptureThreadDumpOperation(operation);
      if(!operationSuccessful){
        failOperation(operation.getId());
      }
    }

    return operationSuccessful;
  }

  public Map<Long, AppAgentOperationStatus> getOperationStatusUpdates() {
    Map<Long, AppAgentOperationStatus> updates = new HashMap<Long, AppAgentOperationStatus>();
    // Later putAll calls overwrite earlier ones, so for a shared id the thread-dump status beats
    // the log status, which beats a local FAILED; the log handler's map is not cleared here.
    updates.putAll(this.operationStatus);
    updates.putAll(this.logCaptureHandler.getOperationStatus());
    this.operationStatus.clear();
    updates.putAll(this.threadDumpCaptureHandler.getOperationStatus());
    this.threadDumpCaptureHandler.getOperationStatus().clear();
    return updates;
  }

  private void failOperation(long operationID) {
    // Id -1 is skipped, so locally built operations never report a status.
    if(operationID != INVALID_OPERATION){
      operationStatus.put(operationID, AppAgentOperationStatus.FAILED);
    }
  }

  /**
   * Reaper thread which checks for completed operations or operations which
   * have been abandoned early
   */
  private class Reaper implements IAgentRunnable {

    public void run() {
      // When disabled, the whole pass is skipped, including the thread-dump completion check.
      if (disabled) {
        return;
      }
      // Catching Throwable keeps an error in either reaper step from escaping the task.
      try {
        // Log Capture Reaper Logic
        OperationInfo activeUploadLogOperation = logCaptureHandler.getActiveUploadLogOperation();
        if (activeUploadLogOperation != null) {
          // Zip-and-upload operations have no capture window, so they finish on the first reaper
          // pass after they begin.
          if (activeUploadLogOperation.isJustZipAndUploadLogs()) {
            // This is a "zip & upload" log drop operation, finish it right away
            logCaptureHandler.finishOperation();
          }
          else {
            // This is a normal "log drop" operation, once the duration has expired
            // reset the loggers and finish the operation
            long current = System.currentTimeMillis();
            // With a start of 1,000,000 ms and a duration of 300,000 ms, the first pass at or
            // after 1,300,000 ms resets the loggers and finishes; with a one-minute period this
            // can run up to a minute late.
            if (current >= (activeUploadLogOperation.getStartTime() + activeUploadLogOperation.getDurationInMillis())) {
              logCaptureHandler.resetLoggers();
              logCaptureHandler.finishOperation();
            }
          }
        }

        // Thread Dump Reaper logic
        threadDumpCaptureHandler.processCompletedOperation();
      } catch (Throwable e) {
        logger.error("Error handling upload log or thread dump operations - ", e);
      }
    }
  }

}
