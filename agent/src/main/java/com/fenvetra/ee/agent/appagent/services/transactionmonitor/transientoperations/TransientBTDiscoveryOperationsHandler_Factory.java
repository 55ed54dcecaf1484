/*
 * Builds TransientBTDiscoveryOperationsHandler instances from five providers. Each call to get()
 * creates a new handler, taking a current instance from four providers and passing the monitoring
 * service as a DoubleCheck.lazy wrapper, so that service is resolved only when the handler first
 * asks for it and the same instance is reused afterwards. The static create method is a shorthand
 * for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.ExitPointStackReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.UninstrumentedCodeDetector;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class TransientBTDiscoveryOperationsHandler_Factory implements Factory<TransientBTDiscoveryOperationsHandler> {
  /**
   * Kept as a provider rather than an instance so get() can defer its lookup through the lazy
   * wrapper.
   */
  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<IConfigurationChannel> configurationChannelProvider;

  private final Provider<UninstrumentedCodeDetector> uninstrumentedCodeDetectorProvider;

  private final Provider<ExitPointStackReporter> exitPointStackReporterProvider;

  private final Provider<TransientBtNodeProperty> transientBtNodePropertyProvider;

  public TransientBTDiscoveryOperationsHandler_Factory(
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<UninstrumentedCodeDetector> uninstrumentedCodeDetectorProvider,
      Provider<ExitPointStackReporter> exitPointStackReporterProvider,
      Provider<TransientBtNodeProperty> transientBtNodePropertyProvider) {  
    // These null checks run only when assertions are enabled with -ea; otherwise a null provider
    // is stored as is.
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert uninstrumentedCodeDetectorProvider != null;
    this.uninstrumentedCodeDetectorProvider = uninstrumentedCodeDetectorProvider;
    assert exitPointStackReporterProvider != null;
    this.exitPointStackReporterProvider = exitPointStackReporterProvider;
    assert transientBtNodePropertyProvider != null;
    this.transientBtNodePropertyProvider = transientBtNodePropertyProvider;
  }

  @Override
  public TransientBTDiscoveryOperationsHandler get() {  
    // A new handler is built on every call, so this factory does not cache handlers, and each of
    // the four eagerly read providers is queried anew each time.
    return new TransientBTDiscoveryOperationsHandler(
        DoubleCheck.lazy(tmsProvider),
        configurationChannelProvider.get(),
        uninstrumentedCodeDetectorProvider.get(),
        exitPointStackReporterProvider.get(),
        transientBtNodePropertyProvider.get());
  }

  public static Factory<TransientBTDiscoveryOperationsHandler> create(
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<UninstrumentedCodeDetector> uninstrumentedCodeDetectorProvider,
      Provider<ExitPointStackReporter> exitPointStackReporterProvider,
      Provider<TransientBtNodeProperty> transientBtNodePropertyProvider) {  
    // Returns a new factory; no handler is created until get() is called.
    return new TransientBTDiscoveryOperationsHandler_Factory(tmsProvider, configurationChannelProvider, uninstrumentedCodeDetectorProvider, exitPointStackReporterProvider, transientBtNodePropertyProvider);
  }
}
