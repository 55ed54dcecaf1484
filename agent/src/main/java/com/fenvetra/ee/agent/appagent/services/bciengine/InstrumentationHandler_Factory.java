/*
 * Creates an InstrumentationHandler on each get() by pulling a class transformation and an agent
 * environment from their providers. Because the handler reads the agent manifest in its
 * constructor, every get() repeats that check.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassTransformation;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstrumentationHandler_Factory implements Factory<InstrumentationHandler> {
  private final Provider<IClassTransformation> classTransformationProvider;
  private final Provider<IAgentEnvironment> agentEnvironmentProvider;

  public InstrumentationHandler_Factory(
      Provider<IClassTransformation> classTransformationProvider,
      Provider<IAgentEnvironment> agentEnvironmentProvider) {
    // These asserts only fire with assertions enabled; each provider is checked just before it is
    // stored.
    assert classTransformationProvider != null;
    this.classTransformationProvider = classTransformationProvider;
    assert agentEnvironmentProvider != null;
    this.agentEnvironmentProvider = agentEnvironmentProvider;
  }

  @Override
  public InstrumentationHandler get() {
    return new InstrumentationHandler(
        classTransformationProvider.get(), agentEnvironmentProvider.get());
  }

  /**
   * Static entry point equivalent to calling the constructor with the same two providers.
   */
  public static Factory<InstrumentationHandler> create(
      Provider<IClassTransformation> classTransformationProvider,
      Provider<IAgentEnvironment> agentEnvironmentProvider) {
    return new InstrumentationHandler_Factory(classTransformationProvider, agentEnvironmentProvider);
  }
}
