/*
 * Builds HTTPErrorCodeReporter instances for dependency injection from four providers. The error
 * monitor and the transaction monitoring service are wrapped with DoubleCheck.lazy, so the
 * reporter resolves them on first use. The configuration channel and the scrubber are fetched from
 * their providers at construction time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class HTTPErrorCodeReporter_Factory implements Factory<HTTPErrorCodeReporter> {
  private final Provider<ErrorMonitor> errorMonitorProvider;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<IConfigurationChannel> configChannelProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public HTTPErrorCodeReporter_Factory(
      Provider<ErrorMonitor> errorMonitorProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigurationChannel> configChannelProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks run only when Java assertions are enabled.
    assert errorMonitorProvider != null;
    this.errorMonitorProvider = errorMonitorProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public HTTPErrorCodeReporter get() {
    // Each call constructs a new reporter; this factory keeps no instance itself.
    return new HTTPErrorCodeReporter(
        DoubleCheck.lazy(errorMonitorProvider),
        DoubleCheck.lazy(tmsProvider),
        configChannelProvider.get(),
        sensitiveDataScrubberProvider.get());
  }

  /**
   * Static entry point that only wraps the given providers; no provider is called until get runs.
   */
  public static Factory<HTTPErrorCodeReporter> create(
      Provider<ErrorMonitor> errorMonitorProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigurationChannel> configChannelProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new HTTPErrorCodeReporter_Factory(
        errorMonitorProvider, tmsProvider, configChannelProvider, sensitiveDataScrubberProvider);
  }
}
