/*
 * Builds one fixed RuleSet of bytecode transformation rules aimed at WSO2 HTTP transport classes.
 * The rules cover server-side request entry and response completion, error codes,
 * producer/consumer activity correlation, and client-side outbound calls. The constructor hands
 * that set to a RuleSetApplier together with the BCI engine, then registers the object with the
 * config manager as a property change listener. applyRules installs the set. setEnabled, tied to
 * the enable-wso2 node property, installs or removes the set only when the value actually flips.
 * bindInterceptors is separate: it registers interceptor instances from the injector with the fast
 * interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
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
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "WSO2HttpRuleApplier")
public class WSO2HttpRuleApplier {

    /**
     * The same logger is passed into the RuleSetApplier, so the applier's messages are logged
     * under this fixed name as well.
     */
    private static final IADLogger logger =
        ADLoggerFactory.getLogger("com.fenvetra.tm.wso2.WSO2HttpRuleApplier");

    /**
     * Serves both as the node property key on setEnabled and as the label in its change log
     * message.
     */
    private static final String ENABLE_WSO2 = "enable-wso2";
    private static final boolean DEFAULT_ENABLE_WSO2 = true;

    /**
     * Built once in the constructor and never rebuilt; apply and unapply always act on this same
     * set.
     */
    private final RuleSet wso2HttpRuleSet;
    private final RuleSetApplier ruleSetApplier;

    /**
     * Volatile so a value written by a config callback on one thread is seen by others. It starts
     * true, matching the property default, yet the constructor applies nothing. A first
     * setEnabled(true) therefore returns early, and the initial installation depends on an
     * explicit applyRules call.
     */
    private volatile boolean enabled = true;

    /**
     * The rule set must exist before the applier that takes it. Listener registration comes last,
     * so both final fields are already set if a property callback runs during registration.
     */
    @Inject
    public WSO2HttpRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager) {
        this.wso2HttpRuleSet = createWSO2HttpRules();
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, wso2HttpRuleSet);
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Binds seven WSO2 interceptor instances taken from the injector. When LifeCycleManager has no
     * injector yet, nothing is bound and no error is raised. The ActivityInProcess interceptors
     * used by the correlation rules are not bound here.
     */
    public void bindInterceptors() {

        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {

            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2ConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wso2HttpExitEndInterceptor());
        }
    }

    /**
     * Delegates straight to the applier without checking the enabled flag, so it installs the
     * rules even after setEnabled(false).
     */
    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    /**
     * Ten rules are added: two entry, one error, four correlation and three exit. Because they go
     * into a HashSet, the order of the add calls does not fix any order inside the set.
     */
    private RuleSet createWSO2HttpRules() {
        Set<TransformationRule> rules = new HashSet<>();
        addHttpEntryRules(rules);
        addHttpErrorRules(rules);
        addHttpAsyncCorrelationRules(rules);
        addHttpExitRules(rules);
        return new RuleSet("WSO2 HTTP Rules", rules);
    }

    /**
     * Adds two rules. An EQUALS matcher compares the whole fully qualified class name.
     * ReceivingHeaders.readInboundRequestHeaders(HttpCarbonMessage, HttpRequest) gets the entry
     * interceptor. HttpOutboundRespListener.onMessage(HttpCarbonMessage) gets the completion
     * interceptor.
     */
    private void addHttpEntryRules(Set<TransformationRule> rules) {

        // Serverside inbound request headers read
        StringMatchBoot classNameMatcher = new StringMatchBoot(
            StringMatchBootType.EQUALS,
            "org.wso2.transport.http.netty.contractimpl.listener.states.ReceivingHeaders");

        // The parameter types are listed by fully qualified name, in the same order as the target
        // method's parameters.
        MethodInfo methodInfo = new MethodInfo("readInboundRequestHeaders",
            new String[]{
                "org.wso2.transport.http.netty.message.HttpCarbonMessage",
                "io.netty.handler.codec.http.HttpRequest"});

        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        TransformationRule entryRule = new TransformationRule(classNameFilter, WSO2HttpEntryInterceptor.class);
        rules.add(entryRule);

        // Serverside response write end point
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(
            StringMatchBootType.EQUALS,
            "org.wso2.transport.http.netty.contractimpl.HttpOutboundRespListener");

        MethodInfo methodInfo1 = new MethodInfo("onMessage",
            new String[]{"org.wso2.transport.http.netty.message.HttpCarbonMessage"});

        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodInfo1);
        // This onMessage method is also the target of the error rule and of the server-side
        // consumer rule, so three interceptors are attached to it.
        TransformationRule rule = new TransformationRule(classNameFilter1, WSO2AsyncEntryCompletionInterceptor.class);
        rules.add(rule);
    }

    /**
     * Targets the same onMessage method as the completion rule, so the error code interceptor runs
     * on the same response write.
     */
    private void addHttpErrorRules(Set<TransformationRule> rules) {

        StringMatchBoot classNameMatcher = new StringMatchBoot(
            StringMatchBootType.EQUALS,
            "org.wso2.transport.http.netty.contractimpl.HttpOutboundRespListener");

        MethodInfo methodInfo = new MethodInfo("onMessage",
            new String[]{"org.wso2.transport.http.netty.message.HttpCarbonMessage"});

        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, WSO2HttpErrorCodeInterceptor.class);
        rules.add(rule);
    }

    /**
     * Builds four activity rules in producer/consumer pairs. Each gatherer decides where the
     * correlating object is read from. The server inbound producer gathers parameter position 0
     * with the chain "this", which is the inbound HttpCarbonMessage. The server outbound consumer
     * reaches the same kind of object through getInboundRequestMsg. On the client side, the
     * request write gathers its HttpCarbonMessage at position 0, and the response read reaches it
     * from the TargetHandler through getOutboundRequestMsg.
     */
    private void addHttpAsyncCorrelationRules(Set<TransformationRule> rules) {

        // Server side inbound request headers producer
        MethodInvocationDataGathererConfig dataGathererConfig =
            MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);

        StringMatchBoot classNameMatcher = new StringMatchBoot(
            StringMatchBootType.EQUALS,
            "org.wso2.transport.http.netty.contractimpl.listener.states.ReceivingHeaders");

        MethodInfo methodInfo = new MethodInfo("readInboundRequestHeaders",
            new String[]{
                "org.wso2.transport.http.netty.message.HttpCarbonMessage",
                "io.netty.handler.codec.http.HttpRequest"});

        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        // Passes true as the first flag of the custom activity context, as the server outbound
        // consumer does; the two client-side consumer rules pass false.
        TransformationRule rule = new TransformationRule(classNameFilter,
            ActivityInProcessProducerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
        rules.add(rule);


        // Client side outbound request body consumer
        MethodInvocationDataGathererConfig dataGathererConfig1 =
            MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);

        // This is the sender-side SendingHeaders, the same class and method the exit and
        // exit-start rules instrument.
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(
            StringMatchBootType.EQUALS,
            "org.wso2.transport.http.netty.contractimpl.sender.states.SendingHeaders");

        MethodInfo methodInfo1 = new MethodInfo("writeOutboundRequestEntity",
            new String[]{
                "org.wso2.transport.http.netty.message.HttpCarbonMessage",
                "io.netty.handler.codec.http.HttpContent"});

        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodInfo1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1,
            ActivityInProcessConsumerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig1, false, false, null));
        rules.add(rule1);


        // Client side inbound response headers consumer
        MethodInvocationDataGathererConfig dataGathererConfig2 =
            MIDCUtils.createPositionDataGathererConfig(new String[] {"getOutboundRequestMsg"}, 0);

        // This is the sender-side ReceivingHeaders. It is a different class from the listener-side
        // ReceivingHeaders used by the entry and producer rules, even though the simple names
        // match.
        StringMatchBoot classNameMatcher2 = new StringMatchBoot(
            StringMatchBootType.EQUALS,
            "org.wso2.transport.http.netty.contractimpl.sender.states.ReceivingHeaders");

        MethodInfo methodInfo2 = new MethodInfo("readInboundResponseHeaders",
            new String[]{
                "org.wso2.transport.http.netty.contractimpl.sender.TargetHandler",
                "io.netty.handler.codec.http.HttpResponse"});

        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2, methodInfo2);
        TransformationRule rule2 = new TransformationRule(classNameFilter2,
            ActivityInProcessConsumerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, false, false, null));
        rules.add(rule2);


        // Server side outbound response consumer
        MethodInvocationDataGathererConfig dataGathererConfig3 =
            MIDCUtils.createInvokedDataGathererConfig(new String[] {"getInboundRequestMsg"});

        StringMatchBoot classNameMatcher3 = new StringMatchBoot(
            StringMatchBootType.EQUALS,
            "org.wso2.transport.http.netty.contractimpl.HttpOutboundRespListener");

        MethodInfo methodInfo3 = new MethodInfo("onMessage",
            new String[]{"org.wso2.transport.http.netty.message.HttpCarbonMessage"});

        MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(classNameMatcher3, methodInfo3);
        // Uses the WSO2-specific consumer interceptor rather than the generic
        // ActivityInProcessConsumerInterceptor used by the other consumer rules.
        TransformationRule rule3 = new TransformationRule(classNameFilter3, WSO2ConsumerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3, true, false, null));
        rules.add(rule3);
    }

    /**
     * Uses the MatchClassNameFilter constructor that takes the class name string directly instead
     * of a StringMatchBoot. The request write gets both the exit and exit-start interceptors, and
     * the sender-side response header read gets the exit-end interceptor.
     */
    private void addHttpExitRules(Set<TransformationRule> rules) {

        // Entry point for outbound call
        MethodInfo methodInfo = new MethodInfo("writeOutboundRequestEntity",
            new String[]{
                "org.wso2.transport.http.netty.message.HttpCarbonMessage",
                "io.netty.handler.codec.http.HttpContent"});

        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(
            "org.wso2.transport.http.netty.contractimpl.sender.states.SendingHeaders", methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, WSO2HttpExitInterceptor.class);
        rules.add(rule);

        // Start point for outbound call
        MethodInfo methodInfo1 = new MethodInfo("writeOutboundRequestEntity",
            new String[]{
                "org.wso2.transport.http.netty.message.HttpCarbonMessage",
                "io.netty.handler.codec.http.HttpContent"});

        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(
            "org.wso2.transport.http.netty.contractimpl.sender.states.SendingHeaders", methodInfo1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, WSO2HttpExitStartInterceptor.class);
        rules.add(rule1);

        // Exit point for outbound call
        MethodInfo methodInfo2 = new MethodInfo("readInboundResponseHeaders",
            new String[]{
                "org.wso2.transport.http.netty.contractimpl.sender.TargetHandler",
                "io.netty.handler.codec.http.HttpResponse"});

        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(
            "org.wso2.transport.http.netty.contractimpl.sender.states.ReceivingHeaders", methodInfo2);
        TransformationRule rule2 = new TransformationRule(classNameFilter2, WSO2HttpExitEndInterceptor.class);
        rules.add(rule2);
    }

    /**
     * If the new value equals the current one, it logs and returns, so repeated identical property
     * updates never re-apply or re-remove rules. Otherwise it stores the value and then acts on
     * it: true to false calls unapplyRules, and false back to true calls applyRules.
     */
    @NodeProperty(key = ENABLE_WSO2,
        description = "Enable or disable WSO2 instrumentation",
        defaultValue = "true")
    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled) {
            logger.info("Enabled value is already " + enabled + ", returning");
            return;
        }

        logger.info("Setting " + ENABLE_WSO2 + " from " + this.enabled + " to " + enabled);
        this.enabled = enabled;

        if (enabled) {
            ruleSetApplier.applyRules();
        } else {
            ruleSetApplier.unapplyRules();
        }
    }
}
