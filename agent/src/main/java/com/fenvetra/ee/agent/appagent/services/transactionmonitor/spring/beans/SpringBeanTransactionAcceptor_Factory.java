/*
 * Builds SpringBeanTransactionAcceptor instances as a dagger Factory. get() reads the current
 * values of both providers, constructs a new acceptor with them, runs the members injector on it
 * and returns the result. No instance is cached here, so each get() call yields a separate object.
 * create is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringBeanTransactionAcceptor_Factory implements Factory<SpringBeanTransactionAcceptor> {
  private final MembersInjector<SpringBeanTransactionAcceptor> springBeanTransactionAcceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<SpringMVCNamingConfiguration> configurationProvider;

  public SpringBeanTransactionAcceptor_Factory(MembersInjector<SpringBeanTransactionAcceptor> springBeanTransactionAcceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<SpringMVCNamingConfiguration> configurationProvider) {  
    // These null checks run only when assertions are enabled in the JVM; otherwise a null provider
    // fails later, at the first get() call.
    assert springBeanTransactionAcceptorMembersInjector != null;
    this.springBeanTransactionAcceptorMembersInjector = springBeanTransactionAcceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override public SpringBeanTransactionAcceptor get() {  
    // Members injection runs after construction, so the constructor cannot rely on fields that the
    // injector sets.
    return MembersInjectors.injectMembers(springBeanTransactionAcceptorMembersInjector, new SpringBeanTransactionAcceptor(argsProvider.get(), configurationProvider.get()));
  }

  public static Factory<SpringBeanTransactionAcceptor> create(MembersInjector<SpringBeanTransactionAcceptor> springBeanTransactionAcceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<SpringMVCNamingConfiguration> configurationProvider) {  
    return new SpringBeanTransactionAcceptor_Factory(springBeanTransactionAcceptorMembersInjector, argsProvider, configurationProvider);
  }
}
