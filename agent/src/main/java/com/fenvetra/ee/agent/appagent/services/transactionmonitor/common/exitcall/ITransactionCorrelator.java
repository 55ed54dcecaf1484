/*
 * Produces correlation header strings from a transaction context, including one that disables
 * correlation, and rebuilds a continuing context from a received header. isCallerChainTooLong
 * checks a chain of component links.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.List;

public interface ITransactionCorrelator
{
  String getCorrelationHeader(ICurrentTransactionContext transactionContext);

  String getCorrelationHeader(ICurrentTransactionContext transactionContext, boolean singleThreaded);

  String getDisablingCorrelationHeader();

  boolean isCallerChainTooLong(List<ComponentLink> transactionChain);

  /**
   * resetDrillDeep is passed through to the implementation, which decides how it affects the
   * context it rebuilds.
   */
  ICurrentTransactionContext generateContinuingTransactionContext(String correlationHeader,
                                                                   boolean resetDrillDeep);

}
