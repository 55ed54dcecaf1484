/*
 * Builds a JMXDomainsFinder from an install manager and a WebSphere helper, each fetched from its
 * provider on every get() call. The finder's constructor reads the conf directory at that moment,
 * so the install manager must already know it when get() runs. create() wraps the two providers in
 * a new factory, and the asserts reject null providers only when assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMXDomainsFinder_Factory implements Factory<JMXDomainsFinder> {
  private final Provider<IAgentInstallManager> installManagerProvider;

  private final Provider<WebSphereUtil> webSphereUtilProvider;

  public JMXDomainsFinder_Factory(Provider<IAgentInstallManager> installManagerProvider,
      Provider<WebSphereUtil> webSphereUtilProvider) {  
    assert installManagerProvider != null;
    this.installManagerProvider = installManagerProvider;  
    assert webSphereUtilProvider != null;
    this.webSphereUtilProvider = webSphereUtilProvider;
  }

  @Override
  public JMXDomainsFinder get() {  
    return new JMXDomainsFinder(
        installManagerProvider.get(),
        webSphereUtilProvider.get());
  }

  public static Factory<JMXDomainsFinder> create(
      Provider<IAgentInstallManager> installManagerProvider,
      Provider<WebSphereUtil> webSphereUtilProvider) {  
    return new JMXDomainsFinder_Factory(installManagerProvider, webSphereUtilProvider);
  }
}
