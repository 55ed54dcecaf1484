/*
 * Builds InstrumentationSdkPluginJarProcessor instances from three injected providers. get() asks
 * each provider for a value on every call and passes the values to the processor's constructor in
 * the order config manager, Java 9 helper, load arbiter, so each call yields a new processor.
 * create is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.SDKJarLoadArbiter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstrumentationSdkPluginJarProcessor_Factory implements Factory<InstrumentationSdkPluginJarProcessor> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IJava9Util> java9UtilProvider;
  private final Provider<SDKJarLoadArbiter> sdkJarLoadArbiterProvider;

  public InstrumentationSdkPluginJarProcessor_Factory(
      Provider<IConfigManager> configManagerProvider,
      Provider<IJava9Util> java9UtilProvider,
      Provider<SDKJarLoadArbiter> sdkJarLoadArbiterProvider) {
    // These null checks run only when the JVM has assertions enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert java9UtilProvider != null;
    this.java9UtilProvider = java9UtilProvider;
    assert sdkJarLoadArbiterProvider != null;
    this.sdkJarLoadArbiterProvider = sdkJarLoadArbiterProvider;
  }

  @Override
  public InstrumentationSdkPluginJarProcessor get() {
    // A null Java 9 helper from its provider is accepted here; the processor then skips setting a
    // module on its class loader.
    return new InstrumentationSdkPluginJarProcessor(
        configManagerProvider.get(), java9UtilProvider.get(), sdkJarLoadArbiterProvider.get());
  }

  public static Factory<InstrumentationSdkPluginJarProcessor> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<IJava9Util> java9UtilProvider,
      Provider<SDKJarLoadArbiter> sdkJarLoadArbiterProvider) {
    return new InstrumentationSdkPluginJarProcessor_Factory(
        configManagerProvider, java9UtilProvider, sdkJarLoadArbiterProvider);
  }
}
