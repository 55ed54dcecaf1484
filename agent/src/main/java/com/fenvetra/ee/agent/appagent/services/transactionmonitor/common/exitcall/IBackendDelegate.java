package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Marker interface
 * 
 */
public interface IBackendDelegate {
}
