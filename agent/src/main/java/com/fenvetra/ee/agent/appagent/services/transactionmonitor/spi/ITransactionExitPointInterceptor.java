package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

/**
 * A marker interface for interceptors that intercept transaction exit points
 */
public interface ITransactionExitPointInterceptor {
}
