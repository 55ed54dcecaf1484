/*
 * Factory that builds a new InlineRetransformationHelper on each get, taking each of the helper's
 * four constructor dependencies from its own Provider at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.inline.template;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InlineRetransformationHelper_Factory implements Factory<InlineRetransformationHelper> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<InlineTemplateManager> inlineTemplateManagerProvider;

  public InlineRetransformationHelper_Factory(
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<InlineTemplateManager> inlineTemplateManagerProvider) {  
    // These checks run only when assertions are enabled. Otherwise a null provider is stored and
    // fails later, in get, with NullPointerException.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert inlineTemplateManagerProvider != null;
    this.inlineTemplateManagerProvider = inlineTemplateManagerProvider;
  }

  /**
   * There is no caching here. Each call constructs a new helper, and each construction registers
   * another config listener and reads the property again.
   */
  @Override public InlineRetransformationHelper get() {  
    return new InlineRetransformationHelper(
        configManagerProvider.get(), 
        agentSchedulerManagerProvider.get(), 
        bciEngineProvider.get(), 
        inlineTemplateManagerProvider.get());
  }

  /**
   * Static alternative to the constructor that returns the instance typed as the Factory
   * interface.
   */
  public static Factory<InlineRetransformationHelper> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<InlineTemplateManager> inlineTemplateManagerProvider) {  
    return new InlineRetransformationHelper_Factory(configManagerProvider, agentSchedulerManagerProvider, bciEngineProvider, inlineTemplateManagerProvider);
  }
}
