/*
 * Wraps one registry call as a runnable task: each run asks the shared BusinessTransactionRegistry
 * to register its transactions, with a trace message before the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public class RegisterTask
  implements IAgentRunnable
{
  private final BusinessTransactionRegistry businessTransactionRegistry;
  private final IADLogger logger;
  
  public RegisterTask(BusinessTransactionRegistry businessTransactionRegistry, IADLogger logger)
  {
    this.businessTransactionRegistry = businessTransactionRegistry;
    this.logger = logger;
  }
  






  public void run()
  {
    // Catches Throwable, which includes Errors, so no failure leaves run; the failure appears only
    // as a warning in the log.
    try
    {
      if (logger.isTraceEnabled()) {
        logger.trace("Registering transactions");
      }
      businessTransactionRegistry.registerTransactions();
    } catch (Throwable e) {
      logger.warn("Error registering transactions [", e);
    }
  }
}
