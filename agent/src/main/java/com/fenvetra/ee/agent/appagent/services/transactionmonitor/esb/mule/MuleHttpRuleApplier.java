/*
 * Builds one fixed set of bytecode-instrumentation rules for Mule HTTP traffic and hands it to a
 * RuleSetApplier. The rules cover three concerns: HTTP request entry and response completion,
 * correlation of events carried across worker threads and flow phases, and HTTP error codes and
 * error identification. The rule set is created once in the constructor, and applyRules only
 * forwards to the applier, so changing the rules means building a new instance. bindInterceptors
 * separately registers the six Mule-specific interceptor instances from the injector; the shared
 * in-process producer and consumer interceptors used by the correlation rules are not bound here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util.MuleConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumePayloadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ErrorIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41HttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class MuleHttpRuleApplier implements MuleConstants {

    /**
     * The logger name is a fixed string and is also passed to the RuleSetApplier, so rule
     * application messages appear under this name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mule.http.MuleHttpRuleApplier");
    /**
     * Built once in the constructor and never reassigned; the same set backs the applier for the
     * life of this object.
     */
    private final RuleSet MULE_HTTP_RULES_SET;

    private final RuleSetApplier ruleSetApplier;

    public MuleHttpRuleApplier(IBCIEngineService bciEngine){
        // The rules must be built first because the applier takes the finished RuleSet, and this
        // final field must be assigned before it is read on the next line.
        MULE_HTTP_RULES_SET = createMuleHttpRules();
        ruleSetApplier =  new RuleSetApplier(logger, bciEngine, MULE_HTTP_RULES_SET);
    }

    /**
     * Delegates to the applier with the rule set built at construction; this class keeps no record
     * of whether the rules were applied before.
     */
    public void applyRules() {
        ruleSetApplier.applyRules();
    }
    /**
     * Create the BCI rules required to support Mule service
     *
     */
    private RuleSet createMuleHttpRules() {

        // A HashSet keeps no insertion order, so the order in which the three helpers add rules
        // does not fix the order the applier sees them.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Entry, correlation and error-code rules all go into this one set; the six Mule-specific
        // interceptor classes they reference correspond to the six injector methods used in
        // bindInterceptors.
        addHttpEntryRules(rules);
        addHttpCorrelationRules(rules);
        addHttpErrorCodeRules(rules);
        // The label covers both the 3.8 and the 4.x rule families held in this single set.
        return new RuleSet("Mule Ver-3.8 and 4.x HTTP Rules", rules);
    }

    /**
     * Bind the interceptors required to support the Mule transactions
     */
    public void bindInterceptors() {
        // If the injector has not been created yet, the method returns without binding or logging
        // anything, so an early call leaves the Mule interceptors unbound.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // These two are the entry and completion interceptors used by the rules built in
            // addHttpEntryRules.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV38HTTPServerEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV38HTTPEntryCompletionInterceptor());

            // These four are the 4.1 interceptors used by the correlation and error rules;
            // ActivityInProcessProducerInterceptor and ActivityInProcessConsumerInterceptor are
            // referenced by rules but not bound in this method.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV41HttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV41ErrorIdentificationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV41ConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.muleV41ConsumePayloadInterceptor());
        }
    }

    /**
     * Add HTTP entry rules required to support mule
     *
     * @param rules the rule set that needs to be updated.
     */
    private void addHttpEntryRules(Set<TransformationRule> rules) {
        // Entry point for the org.mule.module listener: handleRequest on the anonymous inner class
        // DefaultHttpListener$1, matched by exact class name.
        StringMatchBoot sourceClassNameMatcher =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.module.http.internal.listener.DefaultHttpListener$1");
         StringMatchBoot sourceMethodNameMatcher =
                new StringMatchBoot(StringMatchBootType.EQUALS, "handleRequest");
        MatchClassNameFilter sourceFilter = new MatchClassNameFilter(sourceClassNameMatcher, sourceMethodNameMatcher);

        // The two-argument TransformationRule constructor attaches the interceptor with no custom
        // activity context.
        TransformationRule sourceMuleHttpRule = new TransformationRule(sourceFilter,
                MuleV38HTTPServerEntryInterceptor.class);
        rules.add(sourceMuleHttpRule);

        // The same entry rule for the org.mule.extension listener class HttpListener$1; both
        // listeners share MuleV38HTTPServerEntryInterceptor despite their different packages.
        StringMatchBoot sourceClassNameMatcher1 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.extension.http.internal.listener.HttpListener$1");
        StringMatchBoot sourceMethodNameMatcher1 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "handleRequest");
        MatchClassNameFilter sourceFilter1 = new MatchClassNameFilter(sourceClassNameMatcher1, sourceMethodNameMatcher1);

        TransformationRule sourceMuleHttpRule1 = new TransformationRule(sourceFilter1,
                MuleV38HTTPServerEntryInterceptor.class);
        rules.add(sourceMuleHttpRule1);

        // Completion rules use MatchInterfaceFilter, so responseReady is instrumented on every
        // class implementing the named callback interface rather than on one class.
        StringMatchBoot sourceCompletionInterface =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.module.http.internal.listener.async.HttpResponseReadyCallback");

        StringMatchBoot sourceCompletionMethod =
                new StringMatchBoot(StringMatchBootType.EQUALS, "responseReady");
        MatchInterfaceFilter completionInterfaceFilter =
                new MatchInterfaceFilter(sourceCompletionInterface, sourceCompletionMethod);

        // MuleV38HTTPServerEntryCompletionInterceptor is the counterpart of the entry interceptor
        // placed on handleRequest.
        TransformationRule completionSourceHttpRule = new TransformationRule(completionInterfaceFilter,
                MuleV38HTTPServerEntryCompletionInterceptor.class);
        rules.add(completionSourceHttpRule);

        // This is the org.mule.runtime variant of the callback interface; its responseReady also
        // receives MuleV41HttpErrorCodeInterceptor from addHttpErrorCodeRules, so that method
        // carries two rules.
        StringMatchBoot sourceCompletionInterface1 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.http.api.server.async.HttpResponseReadyCallback");

        StringMatchBoot sourceCompletionMethod1 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "responseReady");
        MatchInterfaceFilter completionInterfaceFilter1 =
                new MatchInterfaceFilter(sourceCompletionInterface1, sourceCompletionMethod1);

        TransformationRule completionSourceHttpRule1 = new TransformationRule(completionInterfaceFilter1,
                MuleV38HTTPServerEntryCompletionInterceptor.class);
        rules.add(completionSourceHttpRule1);
    }

    /**
     * Add correlation rules for mule events
     *
     * @param rules the rule set that is updated.
     */
    private void addHttpCorrelationRules(Set<TransformationRule> rules) {
        // used to propagate data through org.mule.DefaultMuleEvent.copy
        MethodInvocationDataGathererConfig copyEventToEventCorrelationConfig =
                MIDCUtils.createReturnDataGathererConfig(new String[] {"this"});
        // Pairs DefaultMuleEvent.copy with the producer interceptor, using a gatherer built by
        // createReturnDataGathererConfig with the single path element "this".
        StringMatchBoot sourceMethodNameMatcher =
                new StringMatchBoot(StringMatchBootType.EQUALS, "copy");
        // This filter uses the String class-name constructor of MatchClassNameFilter, while most
        // other rules build an explicit EQUALS StringMatchBoot for the class.
        MatchClassNameFilter copyEventToEventFilter = new MatchClassNameFilter("org.mule.DefaultMuleEvent", sourceMethodNameMatcher);
        // The flags here are false then true; the three producer rules on copy and createEvent all
        // pass this same pair, with null as the last argument.
        TransformationRule copyEventToEventCorrelationRule = new TransformationRule(copyEventToEventFilter,
                ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(copyEventToEventCorrelationConfig, false,
                        true, null));
        rules.add(copyEventToEventCorrelationRule);

        // used to propagate data through org.mule.processor.AsyncInterceptingMessageProcessor$AsyncMessageProcessorWorker.<init>
        MethodInvocationDataGathererConfig asyncMessageWorkerInitConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        // Constructor rule on AsyncMessageProcessorWorker for the consumer interceptor; its
        // gatherer is built with parameter position 1, and its flags are true then false, as in
        // the other worker rules.
        StringMatchBoot copyMethodNameMatcher =
                new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
        MatchClassNameFilter muleHttpCorrelationFilter =	new MatchClassNameFilter("org.mule.processor.AsyncInterceptingMessageProcessor$AsyncMessageProcessorWorker",
                copyMethodNameMatcher);
        TransformationRule eventHttpCorrelationRule = new TransformationRule(muleHttpCorrelationFilter,
                ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(asyncMessageWorkerInitConfig, true,
                        false, null));
        rules.add(eventHttpCorrelationRule);

        // used to propagate data through org.mule.processor.AsyncInterceptingMessageProcessor$AsyncMessageProcessorWorker.<init>
        MethodInvocationDataGathererConfig asyncMessageWorkerInitConfigWithSource =
                MIDCUtils.createInvokedDataGathererConfig(
                        new String[] {"this"});
        // This rule matches the same constructor as the rule above but attaches the producer
        // interceptor and a gatherer from createInvokedDataGathererConfig, so the worker
        // constructor is targeted by two rules.
        StringMatchBoot copyMethodNameMatcher2 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
        MatchClassNameFilter muleHttpCorrelationFilter2 =	new MatchClassNameFilter("org.mule.processor.AsyncInterceptingMessageProcessor$AsyncMessageProcessorWorker",
                copyMethodNameMatcher2);
        TransformationRule eventHttpCorrelationRule2 = new TransformationRule(muleHttpCorrelationFilter2,
                ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(
                        asyncMessageWorkerInitConfigWithSource, true,
                        false, null));
        rules.add(eventHttpCorrelationRule2);

        // doRun on the same worker class gets the consumer interceptor with an invoked-object
        // gatherer, the counterpart of the producer rule on the constructor.
        MethodInvocationDataGathererConfig asyncMessageWorkerInitConfigInDoRun =
                MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
        StringMatchBoot sourceClassNameMatcher2 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.processor.AsyncInterceptingMessageProcessor$AsyncMessageProcessorWorker");
        StringMatchBoot sourceMethodNameMatcher2 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "doRun");
        MatchClassNameFilter sourceFilter2InDOrun = new MatchClassNameFilter(sourceClassNameMatcher2, sourceMethodNameMatcher2);
        TransformationRule sourceMuleHttpRuleInDOrun = new TransformationRule(sourceFilter2InDOrun,
                ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(asyncMessageWorkerInitConfigInDoRun, true,
                        false, null));
        rules.add(sourceMuleHttpRuleInDOrun);

        // used to propagate data through org.mule.runtime.core.internal.execution.ModuleFlowProcessingPhase.createEvent
        MethodInvocationDataGathererConfig flowProcessingCorrelationConfig =
                MIDCUtils.createReturnDataGathererConfig(new String[] {"getCorrelationId()"});
        // The event-creation rule for ModuleFlowProcessingPhase.createEvent feeds the producer
        // interceptor through a return gatherer whose path is getCorrelationId().
        StringMatchBoot flowCoreClassNameMatcher =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.core.internal.execution.ModuleFlowProcessingPhase");
        StringMatchBoot flowCoreMethodNameMatcher =
                new StringMatchBoot(StringMatchBootType.EQUALS, "createEvent");
        MatchClassNameFilter flowCoreFilter = new MatchClassNameFilter(flowCoreClassNameMatcher, flowCoreMethodNameMatcher);
        // The flags are false then true, the same pair as the copy rule above.
        TransformationRule flowCoreCorrelationRule = new TransformationRule(flowCoreFilter,
                ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(flowProcessingCorrelationConfig, false,
                        true, null));
        rules.add(flowCoreCorrelationRule);

        //Extension Rule

        // used to propagate data through org.mule.runtime.module.extension.internal.runtime.operation.ReflectiveMethodOperationExecutor.execute
        MethodInvocationDataGathererConfig basicExtensionConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[] {"getEvent()","getCorrelationId()"}, 0);

        // Extension operations: execute on ReflectiveMethodOperationExecutor goes to
        // MuleV41ConsumerInterceptor, with a gatherer at position 0 that follows getEvent() and
        // then getCorrelationId().
        StringMatchBoot sourceClassNameMatcher3 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.module.extension.internal.runtime.operation.ReflectiveMethodOperationExecutor");
        StringMatchBoot sourceMethodNameMatcher3 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "execute");
        MatchClassNameFilter basicExtensionFilter = new MatchClassNameFilter(sourceClassNameMatcher3, sourceMethodNameMatcher3);

        // Extension consumer rules pass false, false, unlike the producer rules, which pass false,
        // true.
        TransformationRule basicExtensionRule = new TransformationRule(basicExtensionFilter,
                MuleV41ConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(basicExtensionConfig, false,
                        false, null));
        rules.add(basicExtensionRule);

        // used to propagate data through org.mule.runtime.module.extension.internal.runtime.operation.DefaultExecutionMediator.transform
        MethodInvocationDataGathererConfig executionMediatorConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[] {"getEvent()","getCorrelationId()"}, 0);

        // The same consumer interceptor and the same position-0 gatherer path, applied to
        // DefaultExecutionMediator.transform.
        StringMatchBoot sourceClassNameMatcher4 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.module.extension.internal.runtime.operation.DefaultExecutionMediator");
        StringMatchBoot sourceMethodNameMatcher4 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "transform");
        MatchClassNameFilter executionMediatorFilter = new MatchClassNameFilter(sourceClassNameMatcher4, sourceMethodNameMatcher4);

        TransformationRule executionMediatorRule = new TransformationRule(executionMediatorFilter,
                MuleV41ConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(executionMediatorConfig, false,
                        false, null));
        rules.add(executionMediatorRule);


        // used to propagate data through org.mule.runtime.core.internal.execution.ModuleFlowProcessingPhase.onTerminate
        StringMatchBoot sourceClassNameMatcher1Term =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.core.internal.execution.ModuleFlowProcessingPhase");
        // onTerminate of ModuleFlowProcessingPhase gets MuleV41ConsumePayloadInterceptor with no
        // custom activity context, through the two-argument TransformationRule constructor.
        StringMatchBoot sourceMethodNameMatcher1Term =
                new StringMatchBoot(StringMatchBootType.EQUALS, "onTerminate");
        MatchClassNameFilter sourceFilter1OnTerminate = new MatchClassNameFilter(sourceClassNameMatcher1Term, sourceMethodNameMatcher1Term);
        TransformationRule sourceMuleHttpRule1OnTerminate = new TransformationRule(sourceFilter1OnTerminate,
                MuleV41ConsumePayloadInterceptor.class);
        rules.add(sourceMuleHttpRule1OnTerminate);

        //org.mule.runtime.core.internal.execution.FlowProcessMediator.createEvent
        MethodInvocationDataGathererConfig flowProcessingCorrelationConfig1 =
                MIDCUtils.createReturnDataGathererConfig(new String[] {"getCorrelationId()"});
        // The same createEvent producer rule as for ModuleFlowProcessingPhase, repeated for
        // FlowProcessMediator with its own gatherer instance.
        StringMatchBoot flowCoreClassNameMatcher1 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.core.internal.execution.FlowProcessMediator");
        StringMatchBoot flowCoreMethodNameMatcher1 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "createEvent");
        MatchClassNameFilter flowCoreFilter1 = new MatchClassNameFilter(flowCoreClassNameMatcher1, flowCoreMethodNameMatcher1);
        TransformationRule flowCoreCorrelationRule1 = new TransformationRule(flowCoreFilter1,
                ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(flowProcessingCorrelationConfig1, false,
                        true, null));
        rules.add(flowCoreCorrelationRule1);

        // used to propagate data through subclasses of org.mule.runtime.module.extension.internal.runtime.execution.AbstractCompletableMethodOperationExecutor.doExecute
        MethodInvocationDataGathererConfig basicExtensionConfig1 =
                MIDCUtils.createPositionDataGathererConfig(new String[] {"getEvent()","getCorrelationId()"}, 0);

        StringMatchBoot sourceClassNameMatcher5 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.module.extension.internal.runtime.execution.AbstractCompletableMethodOperationExecutor");
        StringMatchBoot sourceMethodNameMatcher5 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "doExecute");
        // Unlike the other extension rules, this target is matched through
        // MatchSuperClassNameFilter rather than MatchClassNameFilter, so the match goes by
        // superclass name instead of the exact class.
        MatchSuperClassNameFilter basicExtensionFilter5 = new MatchSuperClassNameFilter(sourceClassNameMatcher5, sourceMethodNameMatcher5);

        TransformationRule basicExtensionRule5 = new TransformationRule(basicExtensionFilter5,
                MuleV41ConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(basicExtensionConfig1, false,
                        false, null));
        rules.add(basicExtensionRule5);

        // FlowProcessMediator.onTerminate mirrors the ModuleFlowProcessingPhase.onTerminate rule,
        // with the same payload interceptor and no activity context.
        StringMatchBoot sourceClassNameMatcher6 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.core.internal.execution.FlowProcessMediator");
        StringMatchBoot sourceMethodNameMatcher6 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "onTerminate");
        MatchClassNameFilter basicExtensionFilter6 = new MatchClassNameFilter(sourceClassNameMatcher6, sourceMethodNameMatcher6);

        TransformationRule basicExtensionRule6 = new TransformationRule(basicExtensionFilter6,
                MuleV41ConsumePayloadInterceptor.class);
        rules.add(basicExtensionRule6);

    }

    /**
     * Add Error code rules
     *
     * @param rules the rule set that will be updated.
     */
    private void addHttpErrorCodeRules(Set<TransformationRule> rules) {

        //Mule 4.1
        StringMatchBoot targetInterfaceName =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.http.api.server.async.HttpResponseReadyCallback");
        // responseReady on any implementation of the org.mule.runtime callback interface gets the
        // error code interceptor, alongside the completion rule already added for that interface
        // in addHttpEntryRules.
        StringMatchBoot targetMethodName =
                new StringMatchBoot(StringMatchBootType.EQUALS, "responseReady");

        MatchInterfaceFilter interfaceFilter =
                new MatchInterfaceFilter(targetInterfaceName, targetMethodName);

        TransformationRule responseReadyHttpRule = new TransformationRule(interfaceFilter,
                MuleV41HttpErrorCodeInterceptor.class);
        rules.add(responseReadyHttpRule);

        // The gatherer for logException reads getCorrelationId() at parameter position 1, whereas
        // the extension rules use position 0 with a getEvent() step first.
        MethodInvocationDataGathererConfig handleLifeCycleCorrelationConfig =
                MIDCUtils.createPositionDataGathererConfig(new String[] {"getCorrelationId()"}, 1);
        StringMatchBoot httpTemplateClassNameMatcher =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.core.privileged.exception.TemplateOnErrorHandler");
        // MethodInfo narrows the match to the logException overload whose parameter types are
        // Throwable and CoreEvent, not just to the method name.
        MethodInfo methodNameMatcher =   new MethodInfo("logException", new String[] {"java.lang.Throwable", "org.mule.runtime.core.api.event.CoreEvent"});
        MatchClassNameFilter handleLifeCycleFilter = new MatchClassNameFilter(httpTemplateClassNameMatcher, methodNameMatcher);
        // This rule uses MuleV41ConsumerInterceptor, the same interceptor as the extension rules,
        // with flags false, false.
        TransformationRule handleLifeCycleCorrelationRule = new TransformationRule(handleLifeCycleFilter,
                MuleV41ConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(handleLifeCycleCorrelationConfig, false,
                        false, null));
        rules.add(handleLifeCycleCorrelationRule);

        // A second rule on the same class and method signature, attaching
        // MuleV41ErrorIdentificationInterceptor with no activity context; it builds new matcher
        // objects rather than reusing the ones above.
        StringMatchBoot httpTemplateClassNameMatcherErrorId =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.mule.runtime.core.privileged.exception.TemplateOnErrorHandler");
        MethodInfo methodNameMatcherErrorId =   new MethodInfo("logException", new String[] {"java.lang.Throwable", "org.mule.runtime.core.api.event.CoreEvent"});
        MatchClassNameFilter handleLifeCycleFilterErrorId = new MatchClassNameFilter(httpTemplateClassNameMatcherErrorId, methodNameMatcherErrorId);
        TransformationRule handleLifeCycleCorrelationRuleErrorId = new TransformationRule(handleLifeCycleFilterErrorId,
                MuleV41ErrorIdentificationInterceptor.class);
        rules.add(handleLifeCycleCorrelationRuleErrorId);
    }

}
