/*
 * Transaction view for end-user monitoring: id, continuation status, total time, recent average
 * response time, and a settable EUMContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

public interface IEUMTransactionContext {
   boolean isContinuingTransaction();

   long getTransactionId();

   void setEUMContext(EUMContext eumctx);

   long computeTotalTime();

   Long getAverageResponseTimeForLastMinute();
}
