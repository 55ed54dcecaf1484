/*
 * Business transaction name collector that ignores every name; the manager installs it when name
 * collection is off.
 */
package com.fenvetra.ee.util.selfmonitoring;

public class NoopBusinessTransactionNameCollector implements IBusinessTransactionNameCollector
{
    @Override
    public void collectInstrumentationPoint(String btName)
    {
        //no-op
    }
}
