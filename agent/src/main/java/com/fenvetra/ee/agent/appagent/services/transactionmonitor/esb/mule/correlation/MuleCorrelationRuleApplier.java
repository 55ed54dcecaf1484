/*
 * Installs and withdraws the bytecode rules that hook Mule message handling for GUID correlation,
 * and binds the interceptor instances those rules dispatch to. bindInterceptors registers the
 * relay interceptor directly, and three more from the kernel injector when one exists.
 * addOrRemoveRulesForMuleGUIDCorrelation switches the rule set on or off through a single
 * BCIRuleApplier. It uses rulesApplied so that a repeated request in the same direction does
 * nothing. applyRules builds the set between startApplyingNewSet and finishApplyingNewSet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies or removes the BCI rules for Mule GUID correlation.
 */
@Singleton
public class MuleCorrelationRuleApplier 
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MuleCorrelationRuleApplier");
	
	/**
	 * Every rule change goes through this one applier, so each new set replaces the one before it,
	 * as the empty-set removal below relies on.
	 */
	private final BCIRuleApplier ruleApplier;
	/**
	 * Tracks whether the Mule rule set is in place; only addOrRemoveRulesForMuleGUIDCorrelation
	 * reads or changes it, so calling applyRules directly leaves it untouched.
	 */
	private boolean rulesApplied = false;
	
	@Inject
	public MuleCorrelationRuleApplier(IBCIEngineService bciEngineService) 
	{
		ruleApplier = new BCIRuleApplier(logger, bciEngineService);
	}
	
	public void bindInterceptors() {
		// The relay interceptor is built here and not taken from the injector, so it is bound even
		// when getInjector returns null.
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MuleMessageADGUIDProcessorRelayInterceptor());

		ServiceComponent bootIfc = LifeCycleManager.getInjector();
		// Without an injector only the relay interceptor gets bound; the correlation and HTTP
		// server interceptors are left unbound.
		if (bootIfc != null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(bootIfc.getMuleCorrelationInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(bootIfc.getMuleHttpServerCorrelationInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(bootIfc.getMule34HttpServerCorrelationInterceptor());
		}
	}
	
	public void addOrRemoveRulesForMuleGUIDCorrelation(boolean apply) 
	{
		// Example: apply=true twice installs the rules once; apply=false when nothing was applied
		// matches neither branch and does nothing.
		if (!rulesApplied && apply) 
		{
			applyRules();
			rulesApplied = true;
		}
		else if (rulesApplied && !apply) 
		{
			try 
			{
				// applying an empty rule set takes the previously applied rules away
				ruleApplier.startApplyingNewSet();
				ruleApplier.finishApplyingNewSet();
				logger.info("UnApplied Mule GUID Correlation Rules");
			} 
			catch (UnableToRetransformException unableToRetransformException) 
			{
				unableToRetransformException.sendError(logger, this.getClass().getSimpleName() +".applyRules()");
			}
			// Cleared even when the retransform failed and the error was only reported, so a later
			// apply=true runs applyRules again.
			rulesApplied = false;
		}
	}

	public void applyRules() 
	{
		try 
		{
			ruleApplier.startApplyingNewSet();
			// Both rules have to be added after startApplyingNewSet and before
			// finishApplyingNewSet to become part of the set that gets installed.
			applyMuleMessageADGUIDRelayInterceptor();
			applyMuleMessageADGUIDCorrelationInterceptor();
			ruleApplier.finishApplyingNewSet();
			logger.info("Applied Mule GUID Correlation Rules");
		} 
		catch (UnableToRetransformException unableToRetransformException) 
		{
			// Failures are reported through the logger and not rethrown, so the caller gets no
			// signal that the rules did not take.
			unableToRetransformException.sendError(logger, MuleCorrelationRuleApplier.class.getSimpleName() +".applyRules()");
		}
	}

	private void applyMuleMessageADGUIDCorrelationInterceptor() 
	{
		// Matches process(MuleEvent) on every class implementing Mule's MessageProcessor, so the
		// correlation interceptor runs for each processor an event passes through.
		MatchInterfaceFilter muleHttpFilter = new MatchInterfaceFilter("org.mule.api.processor.MessageProcessor",
								new MethodInfo("process", new String[] { "org.mule.api.MuleEvent"}));
        TransformationRule muleHttpRule = new TransformationRule(muleHttpFilter, MuleMessageADGUIDCorrelationInterceptor.class);
        
        ruleApplier.applyInterceptor(muleHttpRule);
	}

	private void applyMuleMessageADGUIDRelayInterceptor() 
	{
		  // Matches only DefaultMuleMessage.copyToInbound taking a DefaultMuleMessage; this is the
		  // one method that gets the relay interceptor.
		  MatchClassNameFilter muleEventSetMessageFilter = new MatchClassNameFilter("org.mule.DefaultMuleMessage", 
					new MethodInfo("copyToInbound", new String[] {"org.mule.DefaultMuleMessage"}));
		  TransformationRule rule = new TransformationRule(muleEventSetMessageFilter, MuleMessageADGUIDProcessorRelayInterceptor.class);
          
		  ruleApplier.applyInterceptor(rule);
	}
	
}
