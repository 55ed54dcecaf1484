/*
 * One callback through which an error object is handed to a monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

public interface IErrorMonitor {
    void reportError(IErrorObject errorObject);
}
