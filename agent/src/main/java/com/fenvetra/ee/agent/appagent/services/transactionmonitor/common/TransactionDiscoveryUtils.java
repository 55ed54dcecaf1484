/*
 * Static checks that transaction discovery uses to learn agent state: registration and enablement
 * come from the monitor's configuration channel, and correlation status comes from the request
 * context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

public class TransactionDiscoveryUtils {

  public static boolean isAgentRegistered(ITransactionMonitor txMonitor) {
    return txMonitor.getConfigChannel().isRegistered();
  }

  /**
   * A null request context counts as correlation enabled.
   */
  public static boolean isCorrelationDisabled(ICurrentRequestContext requestContext) {
    return ((requestContext != null) ? requestContext.isTransactionIdentificationDisabled(): false);
  }

  /**
   * A missing configuration channel counts as the agent being disabled.
   */
  public static boolean  isAgentEnabled(ITransactionMonitor txMonitor) {
    IConfigurationChannel configChannel = txMonitor.getConfigChannel();
    if (configChannel != null) {
      return configChannel.isAgentEnabled();
    }
    return false;
  }

}
