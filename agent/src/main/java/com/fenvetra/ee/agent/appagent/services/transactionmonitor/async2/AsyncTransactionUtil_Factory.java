/*
 * Dagger factory for AsyncTransactionUtil: it keeps providers for the three dependencies and
 * builds the util from them on each get(). The TransactionMonitoringService provider is wrapped
 * with DoubleCheck.lazy, so that service is obtained only when the util first asks for it, while
 * the thread-local manager and helper are obtained at construction. create is a static shortcut to
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncTransactionUtil_Factory implements Factory<AsyncTransactionUtil> {
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider;

  public AsyncTransactionUtil_Factory(
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider) {
    // These asserts reject null providers only when Java assertions are enabled; otherwise nulls
    // are stored and fail later in get().
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert csdProcessorHelperProvider != null;
    this.csdProcessorHelperProvider = csdProcessorHelperProvider;
  }

  @Override
  public AsyncTransactionUtil get() {
    // Each call builds a new instance with a new lazy wrapper around the service provider.
    return new AsyncTransactionUtil(
        DoubleCheck.lazy(tmsProvider),
        threadLocalManagerProvider.get(),
        csdProcessorHelperProvider.get());
  }

  public static Factory<AsyncTransactionUtil> create(
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<CurrentSegmentDataProcessorHelper> csdProcessorHelperProvider) {
    return new AsyncTransactionUtil_Factory(tmsProvider, threadLocalManagerProvider, csdProcessorHelperProvider);
  }
}
