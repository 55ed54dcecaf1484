/*
 * Exposes AgentKernel's getDataScrubber result as a Dagger Factory of SensitiveDataScrubber, so
 * injected code receives the kernel's scrubber instead of building its own.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetDataScrubberFactory implements Factory<SensitiveDataScrubber> {
  private final AgentKernel module;

  public AgentKernel_GetDataScrubberFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public SensitiveDataScrubber get() {  
    // Delegates to the module each time get() runs; Preconditions.checkNotNull throws a
    // NullPointerException with the given text if the kernel returns null.
    return Preconditions.checkNotNull(module.getDataScrubber(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SensitiveDataScrubber> create(AgentKernel module) {  
    return new AgentKernel_GetDataScrubberFactory(module);
  }
}
