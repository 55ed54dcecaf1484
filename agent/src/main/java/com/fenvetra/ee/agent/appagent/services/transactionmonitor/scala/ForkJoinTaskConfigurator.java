/*
 * Registers bytecode interception rules that attach an activity producer or consumer interceptor
 * to one exact method of one named class. applyForProducer and applyForConsumer differ only in how
 * data is gathered from the intercepted call. The producer gathers a position-based config over
 * "this" with index 0, and the consumer gathers an invoked-object config over "this". Both
 * delegate to apply with consumePayload false, and apply builds the filter, the custom activity
 * context and the rule, then hands the rule to the rule applier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class ForkJoinTaskConfigurator {
    public static void applyForProducer(BCIRuleApplier ruleApplier, String className, String methodName,
	        Class<? extends ActivityInProcessProducerInterceptor> producerClass) {

		MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

		apply(ruleApplier, className, methodName, producerClass, dataGathererConfig, false);
    }

	public static void applyForConsumer(BCIRuleApplier ruleApplier, String className, String methodName,
	        Class<? extends ActivityInProcessConsumerInterceptor> consumerClass) {

		MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});

		apply(ruleApplier, className, methodName, consumerClass, dataGathererConfig, false);
    }

	/**
	 * Public so that callers can supply their own gatherer config and choose whether the payload
	 * is consumed.
	 */
	public static void apply(BCIRuleApplier ruleApplier, String className, String methodName,
	        Class<? extends AMethodInterceptor> interceptor, MethodInvocationDataGathererConfig dataGathererConfig, boolean consumePayload) {

		// The method name is matched with EQUALS, so only a method with exactly that name in the
		// given class is intercepted, not prefixes or patterns.
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));

		// The activity context combines the gatherer config with consumePayload; its remaining two
		// settings are always false and null here.
		TransformationRule rule = new TransformationRule(classNameFilter,
		        interceptor,
		        CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, consumePayload, false, null));

		ruleApplier.applyInterceptor(rule);
    }
    
}
