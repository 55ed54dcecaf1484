/*
 * Builds a fixed set of bytecode-instrumentation rules for IBM BPM classes and offers two entry
 * points for a caller: bindInterceptors registers interceptor instances and applyRules hands the
 * rule set to the engine. The rule set is built once in the constructor by five helper methods.
 * Each helper adds TransformationRule objects that pair an exact class-and-method match with an
 * interceptor class. The finished set is wrapped in a RuleSetApplier that holds the engine and the
 * shared logger. The instances bound in bindInterceptors come from IbmBpmConstructorArgs through
 * thirteen getters whose names match the thirteen interceptor classes the rules reference. Rules
 * from the correlation helper also carry a CustomActivityContext, while the other rules use the
 * two-argument TransformationRule constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachReqResHolderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceActivityHolderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartProducerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Create bci rules and associated interceptors for IBM BPM business transactions.
 *
 */
@Singleton
public class IbmBpmRuleApplier implements IbmBpmConstants {
    /**
     * The same logger is passed to RuleSetApplier in the constructor, so anything that applier
     * logs shares this category.
     */
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm.IbmBpmRuleApplier");
    /**
     * Built once at construction and never reassigned; ruleSetApplier wraps this exact instance,
     * so applyRules always works on these rules.
     */
    private final RuleSet ibmBpmRulesSet;
    private final RuleSetApplier ruleSetApplier;
    /**
     * Supplies the interceptor instances used in bindInterceptors; nothing reads it while the
     * rules are built.
     */
    private final IbmBpmConstructorArgs ibmBpmConstructorArgs;

    /**
     * The rules are built before ibmBpmConstructorArgs is assigned. This works only because
     * createIbmBpmRules and its helpers never read that field; if a helper did, it would see null
     * here.
     */
    @Inject
    public IbmBpmRuleApplier(final IBCIEngineService bciEngine,
                           final IbmBpmConstructorArgs ibmBpmConstructorArgs) {
        ibmBpmRulesSet = createIbmBpmRules();
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, ibmBpmRulesSet);
        this.ibmBpmConstructorArgs = ibmBpmConstructorArgs;
    }

    /**
     * Binds the interceptor instances that are associated with IBM BPM rules.
     */
    public void bindInterceptors() {
        // Thirteen bindings, one per interceptor class named by the rules. The first eight belong
        // to the start/end, service, coach and system-task rules; the last five belong to the
        // in-process correlation rules.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskStartEntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskEndEntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskServiceMarkerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskServiceActivityHolderInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskServiceEntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskCoachReqResHolderInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskCoachEntryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmSystemTaskEntryInterceptor());

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskStartProducerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskServiceProducerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskServiceConsumerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskCoachConsumerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(ibmBpmConstructorArgs.getIbmBpmUserTaskEndConsumerInterceptor());
    }

    /**
     * Applies Rules during runtime.
     */
    public void applyRules() {
        // Delegates to the RuleSetApplier built in the constructor, so every call passes the same
        // thirteen-rule set that was created at construction.
        ruleSetApplier.applyRules();
    }

    /**
     * Collects every rule into one HashSet, which keeps no insertion order, and names the set
     * "IBM-BPM Rules". The correlation helper targets startProcess, handleAction, generateInternal
     * and processScreen, which the earlier helpers already target. As a result, each of those
     * methods is named by more than one rule, each rule with a different interceptor; for example,
     * handleAction appears in three rules.
     */
    private RuleSet createIbmBpmRules() {
        final Set<TransformationRule> rules = new HashSet<TransformationRule>();

        addUserTaskStartEndRules(rules);
        addUserTaskServiceRules(rules);
        addUserTaskCoachRules(rules);
        addSystemTaskRules(rules);

        // Kept apart from the four calls above because only these rules attach an activity context
        // built by generateIbmBpmInProcessCustomActivityContext.
        addUserTaskInProcessCorrelationRules(rules);

        return new RuleSet("IBM-BPM Rules", rules);
    }

    /**
     * Both rules match WebWorkflowManager by exact class and method name: startProcess gets the
     * start entry interceptor and processScreen gets the end entry interceptor.
     */
    private void addUserTaskStartEndRules(Set<TransformationRule> rules) {
        // Rule 1
        // com.lombardisoftware.component.common.web.WebWorkflowManager : startProcess()
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.lombardisoftware.component.common.web.WebWorkflowManager");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "startProcess");
        // Both matchers use EQUALS, so the full package-qualified class name and the method name
        // must match exactly; the same pattern repeats in every helper below.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule rule = new TransformationRule(classNameFilter, IbmBpmUserTaskStartEntryInterceptor.class);
        rules.add(rule);

        // Rule 2
        // com.lombardisoftware.component.common.web.WebWorkflowManager : processScreen()
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.lombardisoftware.component.common.web.WebWorkflowManager");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "processScreen");
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, IbmBpmUserTaskEndEntryInterceptor.class);
        rules.add(rule1);
    }

    /**
     * Three rules on the coachflow REST classes: a marker interceptor on
     * ServiceResource.postServiceActions, an activity holder on ModelUtil.getCallActivities and an
     * entry interceptor on ServiceStartActionHandler.handleAction.
     */
    private void addUserTaskServiceRules(Set<TransformationRule> rules) {
        // Rule 1
        // com.ibm.bpm.rest.impl.coachflow.ServiceResource#postServiceActions()

        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.ibm.bpm.rest.impl.coachflow.ServiceResource");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "postServiceActions");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule rule = new TransformationRule(classNameFilter, IbmBpmUserTaskServiceMarkerInterceptor.class);
        rules.add(rule);

        // Rule 2
        // com.ibm.bpm.rest.impl.coachflow.ModelUtil : getCallActivities (String, String, String)

        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.ibm.bpm.rest.impl.coachflow.ModelUtil");
        // Unlike the other rules, which give only a method name, this one uses MethodInfo to pin
        // the signature to three java.lang.String parameters.
        MethodInfo methodInfo = new MethodInfo("getCallActivities", new String[]{"java.lang.String", "java.lang.String", "java.lang.String"});
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodInfo);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, IbmBpmUserTaskServiceActivityHolderInterceptor.class);
        rules.add(rule1);


        // Rule 3
        // com.ibm.bpm.rest.impl.coachflow.ServiceStartActionHandler : handleAction ()

        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.ibm.bpm.rest.impl.coachflow.ServiceStartActionHandler");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "handleAction");
        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher1);
        TransformationRule rule2 = new TransformationRule(classNameFilter2, IbmBpmUserTaskServiceEntryInterceptor.class);
        rules.add(rule2);
    }

    /**
     * GenerateCoachNGServlet.doGet gets the ReqResHolder interceptor and
     * CoachGenerator.generateInternal gets the coach entry interceptor. generateInternal is also
     * given a consumer interceptor in the correlation rules.
     */
    private void addUserTaskCoachRules(Set<TransformationRule> rules) {
        // Rule 1
        // com.lombardisoftware.servlet.GenerateCoachNGServlet : doGet ()

        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.lombardisoftware.servlet.GenerateCoachNGServlet");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "doGet");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule rule = new TransformationRule(classNameFilter, IbmBpmUserTaskCoachReqResHolderInterceptor.class);
        rules.add(rule);

        // Rule 2
        // com.lombardisoftware.component.coachng.gen.CoachGenerator : generateInternal ()

        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.lombardisoftware.component.coachng.gen.CoachGenerator");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "generateInternal");
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, IbmBpmUserTaskCoachEntryInterceptor.class);
        rules.add(rule1);
    }

    /**
     * A single rule: resumeTask on the WebSphere workflow delegate class gets the system task
     * entry interceptor.
     */
    private void addSystemTaskRules(Set<TransformationRule> rules) {
        // Rule
        // com.lombardisoftware.component.common.workflow.EJBWorkflowManagerDelegateWebSphere : resumeTask ()

        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.lombardisoftware.component.common.workflow.EJBWorkflowManagerDelegateWebSphere");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "resumeTask");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule rule = new TransformationRule(classNameFilter, IbmBpmSystemTaskEntryInterceptor.class);
        rules.add(rule);
    }

    /**
     * Five rules on methods already covered above, each built with the three-argument
     * TransformationRule constructor. startProcess gets a producer, handleAction gets both a
     * producer and a consumer, and generateInternal and processScreen each get a consumer.
     */
    private void addUserTaskInProcessCorrelationRules(Set<TransformationRule> rules) {
        // User Task Start
        // Rule - 1
        // com.lombardisoftware.component.common.web.WebWorkflowManager : startProcess()
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.lombardisoftware.component.common.web.WebWorkflowManager");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "startProcess");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        // The context helper is called separately for each of the five rules rather than once for
        // all of them.
        TransformationRule rule = new TransformationRule(classNameFilter, IbmBpmUserTaskStartProducerInterceptor.class, generateIbmBpmInProcessCustomActivityContext());
        rules.add(rule);

        // User Task Service
        // Rule - 1
        // com.ibm.bpm.rest.impl.coachflow.ServiceStartActionHandler : handleAction ()
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.ibm.bpm.rest.impl.coachflow.ServiceStartActionHandler");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "handleAction");
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, IbmBpmUserTaskServiceProducerInterceptor.class, generateIbmBpmInProcessCustomActivityContext());
        rules.add(rule1);

        // Rule - 2
        // com.ibm.bpm.rest.impl.coachflow.ServiceStartActionHandler : handleAction ()
        // same as Rule - 1, but Interceptor is different
        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.ibm.bpm.rest.impl.coachflow.ServiceStartActionHandler");
        StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "handleAction");
        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher2);
        // Apart from the interceptor class, this rule is built exactly like rule1 above, with a
        // fresh filter and a fresh context.
        TransformationRule rule2 = new TransformationRule(classNameFilter2, IbmBpmUserTaskServiceConsumerInterceptor.class, generateIbmBpmInProcessCustomActivityContext());
        rules.add(rule2);

        // User Task Coach
        // Rule - 1
        // com.lombardisoftware.component.coachng.gen.CoachGenerator : generateInternal ()
        StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.lombardisoftware.component.coachng.gen.CoachGenerator");
        StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "generateInternal");
        MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(classNameMatcher3, methodNameMatcher3);
        TransformationRule rule3 = new TransformationRule(classNameFilter3, IbmBpmUserTaskCoachConsumerInterceptor.class, generateIbmBpmInProcessCustomActivityContext());
        rules.add(rule3);

        // User Task End
        // Rule - 1
        // com.lombardisoftware.component.common.web.WebWorkflowManager : processScreen()
        StringMatchBoot classNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.lombardisoftware.component.common.web.WebWorkflowManager");
        StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "processScreen");
        MatchClassNameFilter classNameFilter4 = new MatchClassNameFilter(classNameMatcher4, methodNameMatcher4);
        TransformationRule rule4 = new TransformationRule(classNameFilter4, IbmBpmUserTaskEndConsumerInterceptor.class, generateIbmBpmInProcessCustomActivityContext());
        rules.add(rule4);
    }

    /**
     * The key comparison is set after the helper returns, so whatever comparison the helper starts
     * with is replaced by BY_VALUE in every correlation rule.
     */
    private CustomActivityContext generateIbmBpmInProcessCustomActivityContext() {
        final CustomActivityContext activityContext = CustomActivityContextHelper.createCustomActivityContext(null, true, false, null);
        activityContext.setKeyComparisonType(KeyComparison.BY_VALUE);
        return activityContext;
    }
}
