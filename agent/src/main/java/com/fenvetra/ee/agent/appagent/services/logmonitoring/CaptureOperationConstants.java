/*
 * Reaper timing: both delay and period are 1 × 60 × 1000 = 60000 ms; -1 marks an invalid operation
 * id.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface CaptureOperationConstants {
  int SECONDS_IN_MIN = 60;
  int MILLISECONDS_IN_SECOND = 1000;
  int REAPER_THREAD_INITIAL_DELAY_MS = 1 * SECONDS_IN_MIN * MILLISECONDS_IN_SECOND;
  int REAPER_THREAD_PERIOD_MS = 1 * SECONDS_IN_MIN * MILLISECONDS_IN_SECOND;
  int INVALID_OPERATION = -1;
  
  String ERROR_DURING_ZIP_AND_UPLOAD_MSG = "Error during zip and upload";
}
