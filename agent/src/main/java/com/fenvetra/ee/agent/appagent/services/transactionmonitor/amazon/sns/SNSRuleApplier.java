/*
 * Declares one instrumentation rule, for the SNS client's publish method that takes a
 * PublishRequest, routed to SNSExitInterceptor, and installs it on demand. The rule set is built
 * once in a static initializer and shared. Each instance wraps it in a RuleSetApplier for one
 * engine. bind registers an interceptor instance with the boot registry, and apply passes the
 * rules on through the applier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

public class SNSRuleApplier {

     private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.snsSNSRuleApplier");
    /**
     * Runs before the constants below are declared, which works because they are compile-time
     * constants that Java inlines.
     */
    private static final RuleSet RULES_SET = createAmazonSNSRules();

    public static final String AMAZON_SNSCLIENT = "com.amazonaws.services.sns.AmazonSNSClient";

    private static final String PUBLISH = "publish";
    private static final String PUBLISH_REQUEST = "com.amazonaws.services.sns.model.PublishRequest";

    private final RuleSetApplier ruleSetApplier;

    public SNSRuleApplier(IBCIEngineService bciEngineService) {
        // Only builds the applier; nothing is handed over until apply is called.
        ruleSetApplier = new RuleSetApplier(logger, bciEngineService, RULES_SET);
    }

    public void bind() {
        // Creates a new SNSExitInterceptor on each call and registers it with the boot-level
        // registry.
        SNSExitInterceptor interceptor = new SNSExitInterceptor();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
    }

    public void apply() {
        ruleSetApplier.applyRules();
    }

    private static RuleSet createAmazonSNSRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // publish(...)
        String methodName = PUBLISH;
        // A one-element array: the matched signature is publish with a single PublishRequest
        // argument.
        String[] paramsTypes = new String[] { PUBLISH_REQUEST };
        MethodInfo methodInfo = new MethodInfo(methodName, paramsTypes);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(AMAZON_SNSCLIENT, methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, SNSExitInterceptor.class);
        rules.add(rule);

        // The set holds just the publish rule, under the label "Amazon SNS Rules".
        return new RuleSet("Amazon SNS Rules", rules);
    }
}
