/*
 * Turns a collection of POJO data gatherer configs into bytecode instrumentation rules that route
 * the matched methods to POJODataGathererInterceptor. Construction wires a BCI rule applier,
 * publishes the transformation rule engine in a static field, and registers the interceptor
 * instance with the boot-side registry. applyRules then applies one new rule set between start and
 * finish calls. getTransformationInfo lets static code resolve a transformation id back to its
 * info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.util.dtoconvert.POJOMethodDefinitionConvert;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class POJODataGathererRuleApplier
{

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.POJODataGathererRuleApplier");


    private final BCIRuleApplier bciRuleApplier;
    /**
     * Static so getTransformationInfo works without an instance; each construction overwrites it.
     */
    private static ITransformationRuleEngine transformationEngine;


	@Inject
    public POJODataGathererRuleApplier(IBCIEngineService bciEngine,
                                    POJODataGathererInterceptor interceptor) {
       this.bciRuleApplier = new BCIRuleApplier(logger,bciEngine);
       transformationEngine = bciEngine.geTransformationRuleEngine();
       FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
    }

	public void applyRules(Collection<POJODataGathererConfig> pojoConfigs) {
   		try
		{
			bciRuleApplier.startApplyingNewSet();
			for (POJODataGathererConfig pojoGathererConfig : pojoConfigs) {
				MethodEnvironmentTransformationContext methodTransformContext = new MethodEnvironmentTransformationContext(pojoGathererConfig);
				BCIMatchRule bciMatchRule = BCIMatchRule.fromPOJOMethodDefinition(POJOMethodDefinitionConvert.getPOJOMethodDefinitionBoot(pojoGathererConfig.getDefinition()),  POJODataGathererInterceptor.class.getName());
				// The context must be attached before applyInterceptor so the rule is applied
				// together with its config.
				bciMatchRule.setRuleContext(methodTransformContext);
				bciRuleApplier.applyInterceptor(bciMatchRule);
			}
            // Reached only if every rule was applied without an UnableToRetransformException;
            // otherwise the catch reports the error in its place.
            bciRuleApplier.finishApplyingNewSet();
		}
		catch(UnableToRetransformException e)
		{
            e.sendError(logger,getClass().getSimpleName() + ".applyRules()");
		}
   
	}

	public static TransformationInfo getTransformationInfo(int transformationID)
	{
		// Returns null until some instance has been constructed and has set the engine.
		if (transformationEngine == null)
		{
			return null;
		}

		return transformationEngine.getTransformationInfo(transformationID);
	}
}
