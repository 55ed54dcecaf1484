/*
 * Declares a single accessor that reports an entry-point type as a String.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

public interface ITransactionEntryPointInterceptor {


    String getEntryPointType();


}
