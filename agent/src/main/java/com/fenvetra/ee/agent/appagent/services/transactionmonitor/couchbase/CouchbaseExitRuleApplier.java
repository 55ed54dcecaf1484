/*
 * Builds and applies the Couchbase instrumentation rules. createRules, run from the constructor,
 * adds three exit rules and two correlation rules to one set. Core.send gets the exit interceptor,
 * the start interceptor and an activity producer, while the BaseRequest completion methods get the
 * end interceptor and an activity consumer. bindInterceptors registers the three interceptor
 * instances from the injector. CouchbaseExitPointDelegate calls it before applyRules, which hands
 * the set to the RuleSetApplier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.HashSet;
import java.util.Set;

public class CouchbaseExitRuleApplier implements CouchbaseExitConstants {

    private static final IADLogger logger
            = ADLoggerFactory.getLogger("com.fenvetra.tm.couchbase." + CouchbaseExitRuleApplier.class.getSimpleName());

    private final RuleSetApplier ruleSetApplier;

    public CouchbaseExitRuleApplier(IBCIEngineService bciEngineService) {
        // The rules are built once here; applyRules only reuses this applier.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, createRules());
    }

    public void bindInterceptors(){
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector yet, nothing is bound and the method returns without notice. applyRules
        // does not depend on this step and can still run.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.couchbaseExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.couchbaseExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.couchbaseExitEndInterceptor());
        }
    }

    private RuleSet createRules() {
        // A HashSet holds the rules, so their order in the set has no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        createExitRules(rules);
        createCorrelationRules(rules);
        return new RuleSet("Couchbase rules", rules);
    }

    private void createExitRules(Set<TransformationRule> rules) {
        MethodInfo methodInfo = new MethodInfo("send", SEND_METHOD_PARAMS);
        MatchClassNameFilter filter = new MatchClassNameFilter("com.couchbase.client.core.Core", methodInfo);
        // The same Core.send method is matched twice as separate rules, once for the exit
        // interceptor and once for the start interceptor.
        TransformationRule rule = new TransformationRule(filter, CouchbaseExitInterceptor.class);
        rules.add(rule);

        MethodInfo startMethodInfo = new MethodInfo("send", SEND_METHOD_PARAMS);
        MatchClassNameFilter startFilter = new MatchClassNameFilter("com.couchbase.client.core.Core", startMethodInfo);
        TransformationRule startRule = new TransformationRule(startFilter, CouchbaseExitStartInterceptor.class);
        rules.add(startRule);

        // Completion is watched on BaseRequest itself, through the methods listed in
        // REQUEST_COMPLETION_METHODS, rather than on the return of the send call.
        MatchClassNameFilter completionFilter = new MatchClassNameFilter("com.couchbase.client.core.msg.BaseRequest",
                REQUEST_COMPLETION_METHODS);
        TransformationRule endRule = new TransformationRule(completionFilter, CouchbaseExitEndInterceptor.class);
        rules.add(endRule);
    }

    private void createCorrelationRules(Set<TransformationRule> rules){
        // producer on Core.send, keyed by the request argument
        MethodInvocationDataGathererConfig themeConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        MethodInfo themeInterceptor = new MethodInfo("send", SEND_METHOD_PARAMS);
        MatchClassNameFilter producerFilter = new MatchClassNameFilter("com.couchbase.client.core.Core", themeInterceptor);
        // This producer and the consumer below differ only in the first flag passed to
        // createCustomActivityContext.
        TransformationRule producerRule = new TransformationRule(producerFilter, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(themeConfig, false, false, null));
        rules.add(producerRule);

        // On BaseRequest the invoked object is the request itself. That is the same object the
        // producer takes as argument 0 of Core.send, so both sides gather the same key.
        MethodInvocationDataGathererConfig themeConfig2 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        MatchClassNameFilter consumerFilter2 = new MatchClassNameFilter("com.couchbase.client.core.msg.BaseRequest",
                REQUEST_COMPLETION_METHODS);
        TransformationRule consumerRule2 = new TransformationRule(consumerFilter2, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(themeConfig2, true, false, null));
        rules.add(consumerRule2);
    }

    public void applyRules() {
        this.ruleSetApplier.applyRules();
    }
}
