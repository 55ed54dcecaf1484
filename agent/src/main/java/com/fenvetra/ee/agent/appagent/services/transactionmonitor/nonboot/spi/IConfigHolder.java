/*
 * Supplies an application's service end-point configuration and its transaction match-point
 * configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

public interface IConfigHolder {
    /**
     * Get the service end point configuration for the application
     */
    public ServiceEndPointConfiguration getServiceEndPointConfig();
    public TransactionMatchPointConfig getTransactionConfig();
}
