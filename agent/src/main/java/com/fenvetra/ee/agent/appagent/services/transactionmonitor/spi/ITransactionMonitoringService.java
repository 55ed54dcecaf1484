/*
 * Makes the transaction monitoring service an agent service without adding any methods of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;

public interface ITransactionMonitoringService extends IAgentService {

}
