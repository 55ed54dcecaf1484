/*
 * Base for error trackers that must handle transaction-monitor hot disable and enable, sharing a
 * transformation-id range check.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;

abstract class ATracker implements IBTDataLifecycleListener {
    public final static int TRANSFORMATION_LIMIT = 5000;

    protected boolean isValidTransformationId(int transformationId){
        // Accepts 1 to 5000 inclusive; 0, negatives and 5001 fail.
        return transformationId > 0 && transformationId <= TRANSFORMATION_LIMIT;
    }

    @Override
    public abstract void onTransactionMonitorHotDisable();

    @Override
    public abstract void onTransactionMonitorHotEnable() ;
}
