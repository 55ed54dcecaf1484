/*
 * Builds one class-wide set of bytecode transformation rules and applies it through the
 * instrumentation engine given to each instance. The rules link TIBCO BusinessWorks JMS delivery
 * and in-process job handoffs to transaction correlation. The static SET is built once, at class
 * initialization, by createTibcoRules, which fills a single set through two helper methods. Each
 * rule pairs a class name with a method name matched by EQUALS and names the interceptor to
 * attach. Instances wrap the shared SET in a RuleSetApplier, and applyRules passes straight
 * through to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSReceiveExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessageListenerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class TibcoBWAsyncCorrelationRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TIBCO" + TibcoBWAsyncCorrelationRuleApplier.class.getSimpleName());
    /**
     * Public and static, so every applier instance, and any other reader, sees the same rule
     * objects.
     */
    public static final RuleSet SET = createTibcoRules();

    private final RuleSetApplier ruleSetApplier;

    public TibcoBWAsyncCorrelationRuleApplier(IBCIEngineService bciEngine) {
        // The applier is per instance, but it is always built over the shared SET, so appliers
        // created with different engines apply identical rules.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, SET);
    }

    public void applyRules() {
        // Delegates entirely: which classes get transformed, and how problems are reported, is up
        // to RuleSetApplier with this class's logger.
        this.ruleSetApplier.applyRules();
    }

    private static RuleSet createTibcoRules() {

        // Both helpers add into this one set; it ends up with four JMS rules and three in-process
        // rules unless HashSet treats two of them as equal.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        createTibcoJMSMarkerRule(rules);
        createTibcoBWInProcessRules(rules);

        return new RuleSet("Tibco bw JMS marker and activity inprocess correlation rules", rules);
    }

    private static void createTibcoJMSMarkerRule(Set<TransformationRule> rules) {

        // Attaches the entry-marker interceptor to the session controller's run method.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(TibcoConstants.TIBCO_JMS_SESSION_CONTROLLER_CLASS_NAME, new StringMatchBoot(
                StringMatchBootType.EQUALS, TibcoConstants.TIBCO_JMS_SESSION_RUN_METHOD_NAME));
        TransformationRule rule = new TransformationRule(classNameFilter, JMSEntryMarkerInterceptor.class);
        rules.add(rule);

        // The same run method name and the same interceptor as the rule above, but on the session
        // dispatcher class, so both of these classes' run methods get the marker.
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(TibcoConstants.TIBCO_JMS_SESSION_DISPATCHER_CLASS_NAME, new StringMatchBoot(
                StringMatchBootType.EQUALS, TibcoConstants.TIBCO_JMS_SESSION_RUN_METHOD_NAME));
        TransformationRule rule1 = new TransformationRule(classNameFilter1, JMSEntryMarkerInterceptor.class);
        rules.add(rule1);

        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(TibcoConstants.TIBCO_JMS_SESSION_CLASS_NAME, new StringMatchBoot(
                StringMatchBootType.EQUALS, TibcoConstants.TIBCO_JMS_SESSION_RECEIVE_METHOD_NAME));
        // Receive gets a different interceptor from run: the receive exit-point interceptor on the
        // session class's _receive method.
        TransformationRule rule2 = new TransformationRule(classNameFilter2, JMSReceiveExitPointInterceptor.class);
        rules.add(rule2);

        MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(TibcoConstants.TIBCO_JMS_REQUEST_REPLY_CLASS_NAME, new StringMatchBoot(
                StringMatchBootType.EQUALS, TibcoConstants.TIBCO_JMS_REQUEST_REPLY_ONMESSAGE_METHOD_NAME));
        // The request/reply listener's onMessage gets the message-listener interceptor, not the
        // entry marker used for run.
        TransformationRule rule3 = new TransformationRule(classNameFilter3, MessageListenerInterceptor.class);
        rules.add(rule3);

    }

    private static void createTibcoBWInProcessRules(Set<TransformationRule> rules) {

        // One producer rule on the Job constructor and two consumer rules, on Activity.eval and
        // JobPool.removeJob, all built from the same "this" path. Only the removeJob rule passes
        // consume as true.
        TransformationRule rule = createInProcessProducer(TibcoConstants.JOB_CLASS_NAME, TibcoConstants.JOB_INIT_METHOD_NAME, ActivityInProcessProducerInterceptor.class);
        rules.add(rule);

        TransformationRule rule1 = createInProcessConsumer(TibcoConstants.ACTIVITY_CLASS_NAME, TibcoConstants.ACTIVITY_EVAL_METHOD_NAME,
                ActivityInProcessConsumerInterceptor.class, false);
        rules.add(rule1);

        TransformationRule rule2 = createInProcessConsumer(TibcoConstants.JOB_POOL_CLASS_NAME, TibcoConstants.JOB_REMOVE_METHOD_NAME, ActivityInProcessConsumerInterceptor.class,
                true);
        rules.add(rule2);
    }

    private static TransformationRule createInProcessProducer(String className, String methodName, Class<? extends AMethodInterceptor> producerClass) {

        // Both helpers build the same exact-method filter; they differ in the data gatherer they
        // use and in the consume flag.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        // The producer uses an invoked-object gatherer with the "this" path.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        // The two false arguments and the null are passed identically by the consumer helper; only
        // the consume argument differs between producer and consumer rules.
        TransformationRule rule = new TransformationRule(classNameFilter, producerClass, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false,
                null));
        return rule;
    }

    private static TransformationRule createInProcessConsumer(String className, String methodName, Class<? extends AMethodInterceptor> consumerClass, boolean consume) {

        MatchClassNameFilter classMethodFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        // The consumer uses a position gatherer at index 0 with the same "this" path, whereas the
        // producer uses the invoked-object gatherer.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        TransformationRule rule = new TransformationRule(classMethodFilter, consumerClass, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, consume, false,
                null));
        return rule;
    }
}
