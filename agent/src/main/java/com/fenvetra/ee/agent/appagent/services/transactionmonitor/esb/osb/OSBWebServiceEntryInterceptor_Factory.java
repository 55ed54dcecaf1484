/*
 * Dagger factory for OSBWebServiceEntryInterceptor. get() obtains the payload generator, the
 * shared constructor args and the entry configuration from their providers. It constructs the
 * interceptor with them in that order and then applies the members injector to the new instance.
 * create() is a static wrapper around the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OSBWebServiceEntryInterceptor_Factory implements Factory<OSBWebServiceEntryInterceptor> {
  /**
   * Applied in get() after construction, so member injection completes an object the constructor
   * has already set up.
   */
  private final MembersInjector<OSBWebServiceEntryInterceptor>
      oSBWebServiceEntryInterceptorMembersInjector;

  private final Provider<OSBPayloadGenerator> osbPayloadGeneratorProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  /**
   * Supplies the configuration whose flag the interceptor checks at the start of each intercepted
   * call.
   */
  private final Provider<OSBWebServiceEntryConfiguration>
      osbWebServiceEntryConfigurationProvider;

  public OSBWebServiceEntryInterceptor_Factory(
      MembersInjector<OSBWebServiceEntryInterceptor>
          oSBWebServiceEntryInterceptorMembersInjector,
      Provider<OSBPayloadGenerator> osbPayloadGeneratorProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<OSBWebServiceEntryConfiguration>
          osbWebServiceEntryConfigurationProvider) {
    // Each assert checks a dependency only when assertions are enabled; without them, a null
    // provider fails on the first get() call.
    assert oSBWebServiceEntryInterceptorMembersInjector != null;
    this.oSBWebServiceEntryInterceptorMembersInjector =
        oSBWebServiceEntryInterceptorMembersInjector;
    assert osbPayloadGeneratorProvider != null;
    this.osbPayloadGeneratorProvider = osbPayloadGeneratorProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert osbWebServiceEntryConfigurationProvider != null;
    this.osbWebServiceEntryConfigurationProvider = osbWebServiceEntryConfigurationProvider;
  }

  @Override
  public OSBWebServiceEntryInterceptor get() {
    // Every provider is called once per get(), so each call yields a new interceptor built from
    // whatever those providers return.
    return MembersInjectors.injectMembers(
        oSBWebServiceEntryInterceptorMembersInjector,
        new OSBWebServiceEntryInterceptor(
            osbPayloadGeneratorProvider.get(),
            argsProvider.get(),
            osbWebServiceEntryConfigurationProvider.get()));
  }

  /**
   * Arguments pass straight through to the constructor in the same order.
   */
  public static Factory<OSBWebServiceEntryInterceptor> create(
      MembersInjector<OSBWebServiceEntryInterceptor>
          oSBWebServiceEntryInterceptorMembersInjector,
      Provider<OSBPayloadGenerator> osbPayloadGeneratorProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<OSBWebServiceEntryConfiguration>
          osbWebServiceEntryConfigurationProvider) {
    return new OSBWebServiceEntryInterceptor_Factory(
        oSBWebServiceEntryInterceptorMembersInjector,
        osbPayloadGeneratorProvider,
        argsProvider,
        osbWebServiceEntryConfigurationProvider);
  }
}
