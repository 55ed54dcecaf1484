/*
 * Base for Java entry point delegates that holds a dagger Lazy handle to the
 * TransactionMonitoringService. The service is resolved on the first get call made by a subclass
 * rather than at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;

import dagger.Lazy;

public abstract class AJavaEntryPointDelegate extends AEntryPointDelegate {


    protected final Lazy<TransactionMonitoringService> transactionMonitoringService;

    public AJavaEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }
}
