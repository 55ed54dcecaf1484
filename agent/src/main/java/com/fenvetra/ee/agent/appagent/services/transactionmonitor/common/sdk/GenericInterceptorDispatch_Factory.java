/*
 * Builds GenericInterceptorDispatch in the Dagger factory style: get calls the constructor with a
 * value from an IBCIEngineService provider, then applies the members injector. create is a static
 * wrapper around the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GenericInterceptorDispatch_Factory implements Factory<GenericInterceptorDispatch> {
	
	  private final MembersInjector<GenericInterceptorDispatch> genericInterceptorDispatchMembersInjector;
	  private final Provider<IBCIEngineService> bciEngineProvider;
	  
	  public GenericInterceptorDispatch_Factory(
	      MembersInjector<GenericInterceptorDispatch> genericInterceptorDispatchMembersInjector,
	      Provider<IBCIEngineService> bciEngineProvider) {
	    // These asserts run only when Java assertions are enabled. Without them, null arguments
	    // are accepted, and a null provider only causes a failure once get is called.
	    assert genericInterceptorDispatchMembersInjector != null;
	    this.genericInterceptorDispatchMembersInjector = genericInterceptorDispatchMembersInjector;
	    assert bciEngineProvider != null;
	    this.bciEngineProvider = bciEngineProvider;
	  }
	  
	  /**
	   * Each call builds a new dispatcher from a fresh provider value; the factory keeps no
	   * instance.
	   */
	  public GenericInterceptorDispatch get() {
	    return MembersInjectors.injectMembers(
	        genericInterceptorDispatchMembersInjector,
	        new GenericInterceptorDispatch(
	          bciEngineProvider.get()));
	  }
	  
	  public static Factory<GenericInterceptorDispatch> create(
	      MembersInjector<GenericInterceptorDispatch> genericInterceptorDispatchMembersInjector,
	      Provider<IBCIEngineService> bciEngineProvider) {
	    return new GenericInterceptorDispatch_Factory(genericInterceptorDispatchMembersInjector, bciEngineProvider);
	  }
}
