/*
 * Adapts a single transaction match point config to the IConfigHolder interface for transient BTs.
 * The config is returned exactly as it was passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

public class TransientConfigHolder implements IConfigHolder {


    private TransactionMatchPointConfig transactionMatchPointConfig;

    public TransientConfigHolder(TransactionMatchPointConfig transactionMatchPointConfig) {
        this.transactionMatchPointConfig = transactionMatchPointConfig;
    }

    @Override
    public ServiceEndPointConfiguration getServiceEndPointConfig() {
        // No service end point configuration is held here, so callers must handle null.
        return null;
    }

    @Override
    public TransactionMatchPointConfig getTransactionConfig() {
        return transactionMatchPointConfig;
    }
}
