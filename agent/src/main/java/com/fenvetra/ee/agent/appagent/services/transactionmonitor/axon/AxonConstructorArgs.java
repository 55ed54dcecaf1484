/*
 * Holds the four Axon interceptor instances (entry and exit, each in 31x and 24x form) so a single
 * injected object can supply them all. AxonEntryRules reads the entry pair from it; the exit pair
 * is exposed through its own getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope means that, within one injector, every caller gets the same holder and therefore
 * the same interceptor objects.
 */
@Singleton
public class AxonConstructorArgs {

    private final Axon31xEntryInterceptor axon31xEntryInterceptor;
    private final Axon24xEntryInterceptor axon24xEntryInterceptor;

    private final Axon31xExitInterceptor axon31xExitInterceptor;
    private final Axon24xExitInterceptor axon24xExitInterceptor;

    /**
     * The injector calls this with the four interceptors; AxonConstructorArgs_Factory passes them
     * in this same order.
     */
    @Inject
    public AxonConstructorArgs(Axon31xEntryInterceptor axon31xEntryInterceptor, Axon24xEntryInterceptor axon24xEntryInterceptor,
    		Axon31xExitInterceptor axon31xExitInterceptor, Axon24xExitInterceptor axon24xExitInterceptor) {
        this.axon31xEntryInterceptor = axon31xEntryInterceptor;
        this.axon24xEntryInterceptor = axon24xEntryInterceptor;
        this.axon31xExitInterceptor= axon31xExitInterceptor;
        this.axon24xExitInterceptor= axon24xExitInterceptor;

    }
    
    public Axon31xEntryInterceptor  getAxon31xEntryInterceptor(){
    	return this.axon31xEntryInterceptor;
    }

    public Axon24xEntryInterceptor  getAxon24xEntryInterceptor(){
    	return this.axon24xEntryInterceptor;
    }    

    public Axon31xExitInterceptor getAxon31xExitInterceptor() {
		return axon31xExitInterceptor;
	}

	public Axon24xExitInterceptor getAxon24xExitInterceptor() {
		return axon24xExitInterceptor;
	}
}
