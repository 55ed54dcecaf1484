/*
 * Builds OSBWebServiceEntryMarkerInterceptor instances for Dagger wiring. Each get() call takes
 * one value from each of five providers, passes them to the interceptor's constructor, and then
 * runs the members injector on the new object before returning it. The static create method is how
 * the object graph obtains this factory, and it only forwards its arguments to the constructor.
 * Apart from the injector and the providers the factory keeps no state, so every get() call
 * constructs a new interceptor. Any sharing of the dependencies depends on whether the providers
 * themselves return cached values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OSBWebServiceEntryMarkerInterceptor_Factory implements Factory<OSBWebServiceEntryMarkerInterceptor> {
  /**
   * Applied after construction to fill any field or method injection points on the interceptor;
   * the constructor cannot do that part.
   */
  private final MembersInjector<OSBWebServiceEntryMarkerInterceptor> oSBWebServiceEntryMarkerInterceptorMembersInjector;
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<OSBWebServiceEntryConfiguration> osbWebServiceEntryConfigurationProvider;
  
  public OSBWebServiceEntryMarkerInterceptor_Factory(MembersInjector<OSBWebServiceEntryMarkerInterceptor> oSBWebServiceEntryMarkerInterceptorMembersInjector, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<OSBWebServiceEntryConfiguration> osbWebServiceEntryConfigurationProvider)
  {
    // These asserts run only when the JVM has assertions enabled. Without them a null provider is
    // stored silently and fails later, with a NullPointerException, at the first get().
    assert (oSBWebServiceEntryMarkerInterceptorMembersInjector != null);
    this.oSBWebServiceEntryMarkerInterceptorMembersInjector = oSBWebServiceEntryMarkerInterceptorMembersInjector;
    assert (asyncConfigurationProvider != null);
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert (asyncPayloadContextMapProvider != null);
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert (transactionUtilProvider != null);
    this.transactionUtilProvider = transactionUtilProvider;
    assert (threadLocalManagerProvider != null);
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert (osbWebServiceEntryConfigurationProvider != null);
    this.osbWebServiceEntryConfigurationProvider = osbWebServiceEntryConfigurationProvider;
  }

  @Override
  public OSBWebServiceEntryMarkerInterceptor get()
  {
    // The providers are called left to right in Java argument order, and that order must match the
    // constructor's parameter order exactly. injectMembers returns the same instance it was given,
    // after injection.
    return MembersInjectors.injectMembers(this.oSBWebServiceEntryMarkerInterceptorMembersInjector, new OSBWebServiceEntryMarkerInterceptor(this.asyncConfigurationProvider.get(), this.asyncPayloadContextMapProvider.get(), this.transactionUtilProvider.get(), this.threadLocalManagerProvider.get(), this.osbWebServiceEntryConfigurationProvider.get()));
  }

  /**
   * A static alternative to the constructor with identical parameters, so callers can hold the
   * result as a plain Factory.
   */
  public static Factory<OSBWebServiceEntryMarkerInterceptor> create(MembersInjector<OSBWebServiceEntryMarkerInterceptor> oSBWebServiceEntryMarkerInterceptorMembersInjector, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<OSBWebServiceEntryConfiguration> osbWebServiceEntryConfigurationProvider)
  {
    return new OSBWebServiceEntryMarkerInterceptor_Factory(oSBWebServiceEntryMarkerInterceptorMembersInjector, asyncConfigurationProvider, asyncPayloadContextMapProvider, transactionUtilProvider, threadLocalManagerProvider, osbWebServiceEntryConfigurationProvider);
  }
}
