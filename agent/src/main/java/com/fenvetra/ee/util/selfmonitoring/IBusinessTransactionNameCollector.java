/*
 * Receives one business transaction name per call from the self-monitoring manager.
 */
package com.fenvetra.ee.util.selfmonitoring;

public interface IBusinessTransactionNameCollector
{
    void collectInstrumentationPoint(String btName);
}
