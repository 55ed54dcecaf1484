/*
 * Reuses the POJO transaction acceptor for binary remoting and changes only the business
 * transaction type and entry-point type string it reports; the entry-point delegate creates it
 * around the monitor instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class BinaryRemotingTransactionAcceptor extends POJOTransactionAcceptor {
  public BinaryRemotingTransactionAcceptor(ITransactionMonitor txMonitor) {
    super(txMonitor);
  }

  @Override
  protected BusinessTransactionType getBusinessTransactionType() {
    return BusinessTransactionType.BINARY_REMOTING;
  }

  @Override
  protected String getTransactionEntryPointType() {
    // This matches the string BinaryRemotingEntryPointInterceptor reports as its entry-point type.
    return "BINARY_REMOTING";
  }
}
