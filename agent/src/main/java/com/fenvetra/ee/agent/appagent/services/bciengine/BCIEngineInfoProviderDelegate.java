/*
 * Forwards each call to whichever IBCIEngineInfoProvider was last set through setInfoProvider,
 * using one shared instance reached through getInstance or the public static field. Until a
 * provider is set, counter and time updates are dropped, detail and trace queries answer false,
 * and record and metric-switch calls do nothing. Each method reads the provider field at the
 * moment it is called, so a provider set later takes effect on the next call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;

public class BCIEngineInfoProviderDelegate implements IBCIEngineInfoProvider {

	/**
	 * Created eagerly when the class is initialised, so getInstance never returns null.
	 */
	public static BCIEngineInfoProviderDelegate _instance = new BCIEngineInfoProviderDelegate();
	/**
	 * Null until setInfoProvider runs; every method below checks it on each call rather than
	 * caching it.
	 */
	public IBCIEngineInfoProvider infoProvider;
	
	public static BCIEngineInfoProviderDelegate getInstance() {
		return _instance;
	}
	
	/**
	 * Private, so _instance is the only object this class creates.
	 */
	private BCIEngineInfoProviderDelegate (){		
	}
	
	/**
	 * Passing null switches forwarding off again; later calls then behave as they do before any
	 * provider is set.
	 */
	public void setInfoProvider(IBCIEngineInfoProvider infoProvider)
	{
		this.infoProvider = infoProvider;
	}
	
	@Override
	public void incrementNumClassesTransformed(int incr) {
		// Counts made while no provider is set are not buffered or replayed, so they are lost for
		// good.
		if(infoProvider != null)
			infoProvider.incrementNumClassesTransformed(incr);
	}

	@Override
	public void incrementNumMethodsTransformed(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumMethodsTransformed(incr);
	}

	@Override
	public void incrementNumClassesLoaded(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumClassesLoaded(incr);
	}

	@Override
	public void incrementNumClassesRetransformed(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumClassesRetransformed(incr);
	}

	@Override
	public void incrementNumValidationFailures(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumValidationFailures(incr);		
	}

	@Override
	public void incrementNumTimedOutTransformations(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumTimedOutTransformations(incr);			
	}

	@Override
	public void incrementAbandonedBCICount(int incr) {
		if(infoProvider != null)
			infoProvider.incrementAbandonedBCICount(incr);			
	}

	@Override
	public void incrementFailedRetransformRequest(int incr) {
		if(infoProvider != null)
			infoProvider.incrementFailedRetransformRequest(incr);			
	}

	@Override
	public void incrementNumberOfBootstrapClassLookups(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumberOfBootstrapClassLookups(incr);					
	}

	@Override
	public void incrementNumberOfBootstrapRefreshes(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumberOfBootstrapRefreshes(incr);							
	}

	@Override
	public void incrementNumberOfBootstrapClassLoads(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumberOfBootstrapClassLoads(incr);									
	}

	@Override
	public void incrementNumberOfBootstrapClassLoadMisses(int incr) {
		if(infoProvider != null)
			infoProvider.incrementNumberOfBootstrapClassLoadMisses(incr);											
	}

	/**
	 * Times are passed through unchanged as long values; in BCIEngineInfoProvider they go only to
	 * the metric holder in use, not to any stored counter.
	 */
	@Override
	public void incrementTransformationTime(long incr) {
		if(infoProvider != null)
			infoProvider.incrementTransformationTime(incr);													
	}

	@Override
	public void incrementNonTransformationTime(long incr) {
		if(infoProvider != null)
			infoProvider.incrementNonTransformationTime(incr);																
	}

	@Override
	public void incrementBackgroundTransformationTime(long incr) {
		if(infoProvider != null)
			infoProvider.incrementBackgroundTransformationTime(incr);																
	}

	@Override
	public void incrementTimeToCreateMetaData(long incr) {
		if(infoProvider != null)
			infoProvider.incrementTimeToCreateMetaData(incr);																	
	}

	@Override
	public void incrementTimeToPurgeMetaData(long incr) {
		if(infoProvider != null)
			infoProvider.incrementTimeToPurgeMetaData(incr);																	
	}

	@Override
	public void incrementTimeToReadClassFiles(long incr) {
		if(infoProvider != null)
			infoProvider.incrementTimeToReadClassFiles(incr);																	
	}

	@Override
	public boolean isDetailCollection() {
		if(infoProvider != null)
			return infoProvider.isDetailCollection();	
		// With no provider, callers are told detail collection is off, which matches a provider
		// whose flag was never set.
		return false;
	}

	@Override
	public void defineModifiedClassAndMethods(String className, ModifiedMethods modifiedMethods) {
		// Without a provider the class and its ModifiedMethods are discarded, and nothing records
		// them for later.
		if(infoProvider != null)
			infoProvider.defineModifiedClassAndMethods(className, modifiedMethods);
		
	}

	@Override
	public boolean isTracingEnabledForAnyClass() {
		if(infoProvider != null)
			return infoProvider.isTracingEnabledForAnyClass();
		// No provider means no trace map exists, so no class can be traced.
		return false;
	}

	@Override
	public boolean isTracingEnabledFor(String className) {
		if(infoProvider != null)
			return infoProvider.isTracingEnabledFor(className);
		return false;
	}
	
	@Override
	public void enableBCIMetric(boolean enable)
	{
		// Calling this before a provider is set has no lasting effect; BCIEngineInfoProvider
		// starts with its agent metric holder in use regardless.
		if(infoProvider != null)
			infoProvider.enableBCIMetric(enable);
	}

}
