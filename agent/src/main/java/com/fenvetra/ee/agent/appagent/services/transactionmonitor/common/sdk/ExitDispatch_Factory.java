/*
 * Builds ExitDispatch in the Dagger factory style: get calls the constructor with values from a
 * TransactionMonitoringService provider and an IBCIEngineService provider, then runs the members
 * injector on the new instance. create is a static wrapper around the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ExitDispatch_Factory implements Factory<ExitDispatch> {
	
	  private final MembersInjector<ExitDispatch> exitDispatchMembersInjector;
	  private final Provider<TransactionMonitoringService> tmsProvider;
	  private final Provider<IBCIEngineService> bciEngineProvider;
	  
	  public ExitDispatch_Factory(
	      MembersInjector<ExitDispatch> exitDispatchMembersInjector,
	      Provider<TransactionMonitoringService> tmsProvider,
	      Provider<IBCIEngineService> bciEngineProvider) {
	    // These are Java assert statements, so they only run when assertions are enabled;
	    // otherwise null arguments are stored as given.
	    assert exitDispatchMembersInjector != null;
	    this.exitDispatchMembersInjector = exitDispatchMembersInjector;
	    assert tmsProvider != null;
	    this.tmsProvider = tmsProvider;
	    assert bciEngineProvider != null;
	    this.bciEngineProvider = bciEngineProvider;
	  }
	  
	  /**
	   * Each call constructs a new ExitDispatch and takes fresh values from both providers; this
	   * factory caches nothing.
	   */
	  public ExitDispatch get() {
	    return MembersInjectors.injectMembers(
	        exitDispatchMembersInjector,
	        new ExitDispatch(
	          tmsProvider.get(),
	          bciEngineProvider.get()));
	  }
	  
	  public static Factory<ExitDispatch> create(
	      MembersInjector<ExitDispatch> exitDispatchMembersInjector,
	      Provider<TransactionMonitoringService> tmsProvider,
	      Provider<IBCIEngineService> bciEngineProvider) {
	    return new ExitDispatch_Factory(exitDispatchMembersInjector, tmsProvider, bciEngineProvider);
	  }
	}
