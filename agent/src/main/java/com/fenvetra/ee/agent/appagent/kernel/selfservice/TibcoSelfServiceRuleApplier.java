/*
 * Installs bytecode interception on two TIBCO entry points so the self-service interceptors can
 * capture a node name. The constructor binds both interceptor instances to the registry and builds
 * one rule per entry point. applyRules submits both rules as a new set, and removeRules takes them
 * back out. Because binding happens in the constructor, the instances are registered before
 * applyRules can activate the rules.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import javax.inject.Inject;

/**
 * This Rule Applier applies self naming rules for Tibco5 and Tibco6.
 */
public class TibcoSelfServiceRuleApplier implements ISelfServiceRuleApplier {

	private static final IADLogger logger = ADLoggerFactory.getLogger(
			"com.fenvetra.kernel.selfservice.TibcoSelfServiceRuleApplier");

	static final String ADMIN_NODE_START_COMMAND_CLASS_NAME = "com.tibco.bw.thor.admin.node.commands.StartCommand";
	static final String DO_EXECUTE = "doExecute";
	static final String PE_MAIN_CLASS_NAME = "com.tibco.pe.PEMain";
	static final String INIT = "<init>";
	
	private final BCIRuleApplier bciRuleApplier;
	private final TransformationRule appNodeStartCommandRule;
	private final TransformationRule peMainCommandRule;
	
	
	@Inject
	public TibcoSelfServiceRuleApplier(TransactionMonitoringService tms,
			Tibco5SelfServiceAppNodeInterceptor tibco5SelfServiceAppNodeInterceptor,
			Tibco6SelfServiceAppNodeInterceptor tibco6SelfServiceAppNodeInterceptor){
		IBCIEngineService bciEngine = tms.getTransactionMonitorInstance().getBciEngine();
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(tibco5SelfServiceAppNodeInterceptor);
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(tibco6SelfServiceAppNodeInterceptor);
		// Matches only the method named exactly doExecute on the admin node start command class
		// and routes it to the Tibco6 interceptor.
		appNodeStartCommandRule = new TransformationRule(new MatchClassNameFilter(
				ADMIN_NODE_START_COMMAND_CLASS_NAME, new StringMatchBoot(StringMatchBootType.EQUALS, DO_EXECUTE)),
				Tibco6SelfServiceAppNodeInterceptor.class);
		// INIT is the bytecode name of a constructor, so this rule fires when PEMain objects are
		// built and routes them to the Tibco5 interceptor.
		peMainCommandRule = new TransformationRule(new MatchClassNameFilter(PE_MAIN_CLASS_NAME,
			new StringMatchBoot(StringMatchBootType.EQUALS, INIT)),
			Tibco5SelfServiceAppNodeInterceptor.class);

		bciRuleApplier = new BCIRuleApplier(logger, bciEngine, true);

	}



	@Override
	public void applyRules(){
		// The start and finish calls bracket both additions, so the two rules are submitted
		// together as one set.
		bciRuleApplier.startApplyingNewSet();
		bciRuleApplier.applyInterceptor(appNodeStartCommandRule);
		bciRuleApplier.applyInterceptor(peMainCommandRule);
		try {
			bciRuleApplier.finishApplyingNewSet();
		} catch (UnableToRetransformException e) {
			// A failed retransform is reported through the logger rather than thrown, so callers
			// of applyRules never see this exception.
			e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
		}
	}


	@Override
	public void removeRules(){
		if(bciRuleApplier != null){
			try {
				// Starts from the current set rather than a new one before removing the two rules,
				// then closes with the same finish call as applyRules.
				bciRuleApplier.startModifyingCurrentSet();
					bciRuleApplier.removeTransformationRule(appNodeStartCommandRule);
					bciRuleApplier.removeTransformationRule(peMainCommandRule);
				bciRuleApplier.finishApplyingNewSet();
			} catch (UnableToRetransformException e) {
				e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
			}
		}
	}
	
	BCIRuleApplier getBciRuleApplier()
	{
		return bciRuleApplier;
	}
}
