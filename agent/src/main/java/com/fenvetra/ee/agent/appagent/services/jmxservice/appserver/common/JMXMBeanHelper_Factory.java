/*
 * Supplies JMXMBeanHelper instances through Dagger's Factory interface. Each get() builds a new
 * helper around the scrubber the provider returns at that moment, and create wraps a provider in a
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMXMBeanHelper_Factory implements Factory<JMXMBeanHelper> {
  private final Provider<SensitiveDataScrubber> dataScrubberProvider;

  public JMXMBeanHelper_Factory(Provider<SensitiveDataScrubber> dataScrubberProvider) {  
    // The assert runs only when assertions are enabled; otherwise a null provider fails later,
    // when get() is called.
    assert dataScrubberProvider != null;
    this.dataScrubberProvider = dataScrubberProvider;
  }

  @Override
  public JMXMBeanHelper get() {  
    return new JMXMBeanHelper(dataScrubberProvider.get());
  }

  public static Factory<JMXMBeanHelper> create(Provider<SensitiveDataScrubber> dataScrubberProvider) {  
    return new JMXMBeanHelper_Factory(dataScrubberProvider);
  }
}
