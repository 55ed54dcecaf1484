/*
 * Holds the invalid-operation id, time conversion factors, and the date and time patterns that the
 * thread-dump archive name also uses.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface CommonConstants {
  int INVALID_OPERATION = -1;
  int SECONDS_IN_MIN = 60;
  int MILLISECONDS_IN_SECOND = 1000;

  String DATE_FORMAT_STRING = "MMMddyyyy";
  String TIME_FORMAT_STRING = "HH_mm_ss";

}
