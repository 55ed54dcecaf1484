package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import dagger.internal.Factory;

/**
 * This class is an accessor utility to construct the type-safe factory class that
 * can create instances of the {@link InfinispanConfiguration} class.
 */
public enum InfinispanConfiguration_Factory implements Factory<InfinispanConfiguration>
{
  /**
   * There is a single stateless factory instance, but each get() builds a new
   * InfinispanConfiguration; singleton scoping must come from the component that uses it.
   */
  INSTANCE;

  @Override
  public InfinispanConfiguration get() {
    return new InfinispanConfiguration();
  }

  /**
   * This is the public static provider access point that creates the instance of this factory that
   * knows how to create the type of object this requires.  It is used to satisfy the
   * {@code @Provides} method you may have in your custom dagger @Module code.  See the type-safe factory
   * here {@link dagger.internal.Factory}.
   */
  public static Factory<InfinispanConfiguration> create() {
    return INSTANCE;
  }
}
