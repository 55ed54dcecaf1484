/*
 * A Dagger factory that produces CurrentSegmentDataProcessorHelper instances. It holds one
 * provider for each constructor argument, and on each get() it pulls a value from every provider
 * and passes them to the helper's injected constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Any scoping to a single instance is not done here; this class builds a new helper on each
 * request.
 */
public final class CurrentSegmentDataProcessorHelper_Factory implements Factory<CurrentSegmentDataProcessorHelper> {
  private final Provider<TransactionConfigChannel> configChannelProvider;
  private final Provider<ThreadLocalManager> tlmProvider;
  private final Provider<AnalyticsConfigState> analyticsConfigStateProvider;
  private final Provider<SensitiveDataScrubber> scrubberProvider;

  /**
   * The asserts reject null providers only when the JVM runs with assertions enabled; otherwise a
   * null provider fails later, inside get().
   */
  public CurrentSegmentDataProcessorHelper_Factory(Provider<TransactionConfigChannel> configChannelProvider, Provider<ThreadLocalManager> tlmProvider, Provider<AnalyticsConfigState> analyticsConfigStateProvider, Provider<SensitiveDataScrubber> scrubberProvider) {  
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert tlmProvider != null;
    this.tlmProvider = tlmProvider;
    assert analyticsConfigStateProvider != null;
    this.analyticsConfigStateProvider = analyticsConfigStateProvider;
    assert scrubberProvider != null;
    this.scrubberProvider = scrubberProvider;
  }

  /**
   * Each call asks all four providers again and builds a new helper. The arguments follow the same
   * order as the helper constructor's parameters.
   */
  @Override public CurrentSegmentDataProcessorHelper get() {  
    return new CurrentSegmentDataProcessorHelper(configChannelProvider.get(), tlmProvider.get(), analyticsConfigStateProvider.get(), scrubberProvider.get());
  }

  /**
   * A static entry point that wraps the constructor and returns the factory as the Factory
   * interface.
   */
  public static Factory<CurrentSegmentDataProcessorHelper> create(Provider<TransactionConfigChannel> configChannelProvider, Provider<ThreadLocalManager> tlmProvider, Provider<AnalyticsConfigState> analyticsConfigStateProvider, Provider<SensitiveDataScrubber> scrubberProvider) {  
    return new CurrentSegmentDataProcessorHelper_Factory(configChannelProvider, tlmProvider, analyticsConfigStateProvider, scrubberProvider);
  }
}
