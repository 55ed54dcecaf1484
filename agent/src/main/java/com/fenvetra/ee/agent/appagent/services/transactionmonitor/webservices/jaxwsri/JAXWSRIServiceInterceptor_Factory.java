/*
 * Builds JAXWSRIServiceInterceptor instances for Dagger: get() takes the constructor arguments
 * from the two providers, constructs the interceptor and then runs the members injector on it. The
 * static create method is the entry point that wires the three dependencies into the factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JAXWSRIServiceInterceptor_Factory implements Factory<JAXWSRIServiceInterceptor> {
  private final MembersInjector<JAXWSRIServiceInterceptor> jAXWSRIServiceInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<JAXWSRICorrelationUtil> jaxwsriCorrelationUtilProvider;

  public JAXWSRIServiceInterceptor_Factory(MembersInjector<JAXWSRIServiceInterceptor> jAXWSRIServiceInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<JAXWSRICorrelationUtil> jaxwsriCorrelationUtilProvider) {  
    // These null checks run only when the JVM has assertions enabled; otherwise a null dependency
    // surfaces only when get() uses it.
    assert jAXWSRIServiceInterceptorMembersInjector != null;
    this.jAXWSRIServiceInterceptorMembersInjector = jAXWSRIServiceInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert jaxwsriCorrelationUtilProvider != null;
    this.jaxwsriCorrelationUtilProvider = jaxwsriCorrelationUtilProvider;
  }

  @Override
  public JAXWSRIServiceInterceptor get() {  
    // Every call queries both providers and constructs a new interceptor, then applies member
    // injection to it before returning it.
    return MembersInjectors.injectMembers(jAXWSRIServiceInterceptorMembersInjector, new JAXWSRIServiceInterceptor(argsProvider.get(), jaxwsriCorrelationUtilProvider.get()));
  }

  public static Factory<JAXWSRIServiceInterceptor> create(MembersInjector<JAXWSRIServiceInterceptor> jAXWSRIServiceInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<JAXWSRICorrelationUtil> jaxwsriCorrelationUtilProvider) {    
    return new JAXWSRIServiceInterceptor_Factory(jAXWSRIServiceInterceptorMembersInjector, argsProvider, jaxwsriCorrelationUtilProvider);
  }
}
