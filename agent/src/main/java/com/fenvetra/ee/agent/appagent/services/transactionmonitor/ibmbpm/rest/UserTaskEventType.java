/*
 * The phase a user task event records; the entry interceptor tags its payload with Start.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

public enum UserTaskEventType {
    Start,
    End
}
