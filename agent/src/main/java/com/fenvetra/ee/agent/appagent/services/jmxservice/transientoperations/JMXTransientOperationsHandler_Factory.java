/*
 * Builds a JMXTransientOperationsHandler for dependency injection. The constructor stores five
 * providers. Each get() then pulls one value from every provider and passes them, in a fixed
 * order, to the handler's constructor.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMXTransientOperationsHandler_Factory implements Factory<JMXTransientOperationsHandler> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<JMXMBeanHelper> jmxmBeanHelperProvider;
  private final Provider<JMXDomainsFinder> domainsFinderProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<WebSphereUtil> webSphereUtilProvider;

  /**
   * The asserts only run when the JVM has assertions enabled. Without them a null provider is
   * stored silently and first fails at get().
   */
  public JMXTransientOperationsHandler_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<JMXMBeanHelper> jmxmBeanHelperProvider, Provider<JMXDomainsFinder> domainsFinderProvider, Provider<IConfigManager> configManagerProvider, Provider<WebSphereUtil> webSphereUtilProvider) {  
    assert(schedulerManagerProvider != null);
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert(jmxmBeanHelperProvider != null);
    this.jmxmBeanHelperProvider = jmxmBeanHelperProvider;
    assert(domainsFinderProvider != null);
    this.domainsFinderProvider = domainsFinderProvider;
    assert(configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
    assert(webSphereUtilProvider != null);
    this.webSphereUtilProvider = webSphereUtilProvider;
  }

  @Override
  public JMXTransientOperationsHandler get() {
    // A new handler is built on every call, and every provider is asked again each time. Whether
    // handlers share their dependencies therefore depends on what those providers return.
    return new JMXTransientOperationsHandler(schedulerManagerProvider.get(), jmxmBeanHelperProvider.get(), domainsFinderProvider.get(), configManagerProvider.get(), webSphereUtilProvider.get());  }

  /**
   * Static entry point that only calls the constructor, so it carries the same expectation that
   * each provider is non-null.
   */
  public static Factory<JMXTransientOperationsHandler> create(Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<JMXMBeanHelper> jmxmBeanHelperProvider, Provider<JMXDomainsFinder> domainsFinderProvider, Provider<IConfigManager> configManagerProvider, Provider<WebSphereUtil> webSphereUtilProvider) {  
    return new JMXTransientOperationsHandler_Factory(schedulerManagerProvider, jmxmBeanHelperProvider, domainsFinderProvider, configManagerProvider, webSphereUtilProvider);
  }
}
