/*
 * Builds an UninstrumentedCodeDetector for Dagger by passing it a DebugActionReporter from the
 * provider. No members injection step follows construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UninstrumentedCodeDetector_Factory implements Factory<UninstrumentedCodeDetector> {
  private final Provider<DebugActionReporter> debugActionReporterProvider;

  public UninstrumentedCodeDetector_Factory(
      Provider<DebugActionReporter> debugActionReporterProvider) {
    assert debugActionReporterProvider != null;
    this.debugActionReporterProvider = debugActionReporterProvider;
  }

  @Override
  public UninstrumentedCodeDetector get() {
    // A new detector is constructed on each get() call; any single-instance behaviour is up to the
    // component that holds this factory.
    return new UninstrumentedCodeDetector(debugActionReporterProvider.get());
  }

  public static Factory<UninstrumentedCodeDetector> create(
      Provider<DebugActionReporter> debugActionReporterProvider) {
    return new UninstrumentedCodeDetector_Factory(debugActionReporterProvider);
  }
}
