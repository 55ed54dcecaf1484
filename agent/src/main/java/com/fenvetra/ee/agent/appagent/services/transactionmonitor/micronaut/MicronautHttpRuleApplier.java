/*
 * Builds one set of bytecode transformation rules covering Micronaut HTTP server entry, HTTP
 * client exit, error codes, async server completion and async context hand-off, and switches it on
 * or off as the enable-micronaut node property changes. The set is built once per instance by a
 * field initializer and wrapped in a RuleSetApplier, which does the actual applying and removing
 * against the BCI engine. setEnabled is the switch: turning Micronaut on applies the rules and
 * disables Netty instrumentation, and turning it off reverses both. bindInterceptors registers the
 * interceptor instances the rules name, and applyRules acts only once the flag is already true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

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
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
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
@NodePropertyListener(id = "MicronautHttpRuleApplier")
public class MicronautHttpRuleApplier {


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautHttpRuleApplier");

    private static final String ENABLE_MICRONAUT = "enable-micronaut";
    private static final boolean DEFAULT_ENABLE_MICRONAUT = Boolean.FALSE;

    /**
     * Instance field initializers run before either constructor body, so the set already exists
     * when the public constructor hands it to RuleSetApplier; the protected constructor still
     * builds it but ignores it in favour of the supplied applier.
     */
    private final RuleSet MICRONAUT_HTTP_RULE_SET = createMicronautHttpRules();

    /**
     * Current flag, compared in setEnabled to skip repeated values and read by applyRules.
     */
    private boolean enabled = DEFAULT_ENABLE_MICRONAUT;

    /**
     * All applying and removing of rules goes through this applier; getRuleSet also reads its set
     * from here.
     */
    private final RuleSetApplier ruleSetApplier;

    /**
     * Switched opposite to the flag in setEnabled, so Netty instrumentation is disabled while the
     * Micronaut rules are applied.
     */
    private final NettyConfiguration nettyConfiguration;


    /**
     * Injection constructor: wraps the locally built rule set in a RuleSetApplier bound to the
     * given engine and this class's logger, then registers for property changes.
     */
    @Inject
    public MicronautHttpRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager, NettyConfiguration nettyConfiguration) {
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, MICRONAUT_HTTP_RULE_SET);
        configManager.registerConfigPropertyChangeListener(this);
        this.nettyConfiguration = nettyConfiguration;
    }

    /**
     * Takes a prepared RuleSetApplier instead, so the rules applied, and those returned by
     * getRuleSet, come from that applier rather than from MICRONAUT_HTTP_RULE_SET.
     */
    protected MicronautHttpRuleApplier(IConfigManager configManager, RuleSetApplier ruleSetApplier, NettyConfiguration nettyConfiguration){
        this.ruleSetApplier = ruleSetApplier;
        configManager.registerConfigPropertyChangeListener(this);
        this.nettyConfiguration = nettyConfiguration;
    }

    /**
     * Binds the ten interceptor instances the rules refer to, each taken from the injector
     * component. If LifeCycleManager has no injector yet, nothing is bound and no error is raised,
     * so calling this too early leaves every interceptor unbound.
     */
    public void bindInterceptors(){
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if(dagger != null){
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautHttpEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautSendAsyncHttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautStreamAsyncHttpExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautAsyncHttpExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautSendHttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautStreamHttpExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautAsyncEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautAsyncEntryCompletionChunkInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautAsyncEntryCompletionErrorInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautHttpErrorCodeInterceptor());
        }
    }

    /**
     * Acts only when the flag is already true; with the default false this does nothing until the
     * property turns Micronaut on.
     */
    public void applyRules() {
        if (enabled) {
            
            logger.info("Micronaut rules are enabled");        
            ruleSetApplier.applyRules();
        }
    }

    /**
     * Collects the rules of five groups into one named set; a HashSet keeps no insertion order, so
     * the order of these calls does not matter. Several groups target the same method, so one
     * method can carry more than one interceptor.
     */
    private RuleSet createMicronautHttpRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        addHttpEntryRules(rules);

        addHttpExitRules(rules);

        addHttpErrorRules(rules);

        addHttpAsyncCorrelationRules(rules);

        addHttpAsyncRules(rules);

        return new RuleSet("Micronaut HTTP Rules", rules);
    }

    /**
     * Returns the applier's set, which differs from MICRONAUT_HTTP_RULE_SET when the protected
     * constructor was used.
     */
    protected RuleSet getRuleSet(){
        return this.ruleSetApplier.getRuleSet();
    }

    /**
     * Server entry: matches the exact class RoutingInBoundHandler and only the channelRead0
     * overload whose parameter types are CHANNEL_READ_ENTRY_PARAMS.
     */
    private void addHttpEntryRules(Set<TransformationRule> rules) {
        MethodInfo methodInfo = new MethodInfo("channelRead0", MicronautConstants.CHANNEL_READ_ENTRY_PARAMS);
        ClassMethodFilter methodFilter = new MatchClassNameFilter("io.micronaut.http.server.netty.RoutingInBoundHandler", methodInfo);
        TransformationRule entryRule = new TransformationRule(methodFilter, MicronautHttpEntryInterceptor.class);
        rules.add(entryRule);
    }

    /**
     * Client exit on DefaultHttpClient: sendRequestThroughChannel and streamRequestThroughChannel
     * each get an async exit-start interceptor and a plain exit interceptor, and the exit end is
     * caught on Netty channelRead0 handlers.
     */
    private void addHttpExitRules(Set<TransformationRule> rules) {
          StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
          StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "sendRequestThroughChannel");
          ClassMethodFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
          TransformationRule rule = new TransformationRule(classNameFilter, MicronautSendAsyncHttpExitStartInterceptor.class);
          rules.add(rule);

          StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
          StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "streamRequestThroughChannel");
          ClassMethodFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
          TransformationRule rule1 = new TransformationRule(classNameFilter1, MicronautStreamAsyncHttpExitStartInterceptor.class);
          rules.add(rule1);


        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
        StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "sendRequestThroughChannel");
        ClassMethodFilter classMethodFilter = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher2);
        // Same method as the first rule but a second interceptor, so sendRequestThroughChannel
        // carries both the async start and the send exit interceptor.
        TransformationRule rule2 = new TransformationRule(classMethodFilter, MicronautSendHttpExitInterceptor.class);
        rules.add(rule2);

        StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
        StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "streamRequestThroughChannel");
        ClassMethodFilter classMethodFilter1 = new MatchClassNameFilter(classNameMatcher3, methodNameMatcher3);
        // Likewise streamRequestThroughChannel carries both the stream async start and the stream
        // exit interceptor.
        TransformationRule rule3 = new TransformationRule(classMethodFilter1, MicronautStreamHttpExitInterceptor.class);
        rules.add(rule3);


        MethodInfo methodInfo = new MethodInfo("channelRead0", MicronautConstants.CHANNEL_READ_SEND_EXIT_PARAMS);
        // Matches by super class, so any subclass of Netty's SimpleChannelInboundHandler
        // qualifies; the CHANNEL_READ_SEND_EXIT_PARAMS parameter list narrows it to one
        // channelRead0 overload.
        ClassMethodFilter methodFilter = new MatchSuperClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", methodInfo);
        TransformationRule rule4 = new TransformationRule(methodFilter, MicronautAsyncHttpExitEndInterceptor.class);
        rules.add(rule4);

        
        MethodInfo methodInfo1 = new MethodInfo("channelRead0", MicronautConstants.CHANNEL_READ_STREAM_EXIT_PARAMS);
        // Same super class and interceptor as the rule above, told apart only by the
        // CHANNEL_READ_STREAM_EXIT_PARAMS parameter list, so both send and stream responses end
        // the exit through one interceptor.
        ClassMethodFilter methodFilter1 = new MatchSuperClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", methodInfo1);
        TransformationRule rule5 = new TransformationRule(methodFilter1, MicronautAsyncHttpExitEndInterceptor.class);
        rules.add(rule5);
        

    }


    /**
     * Every rule here uses the same context flags (true, false, null); only the target method, the
     * name chain read by the gatherer config and the number passed to MIDCUtils vary between
     * rules.
     */
    private void addHttpAsyncCorrelationRules(Set<TransformationRule> rules){

        // Setup Async correlation: producers hand the context over, consumers pick it up
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        // buildExchangePublisher, buildStreamExchange and addFullHttpResponseHandler are all
        // producers with the same config, reading this with the number 1.
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "buildExchangePublisher");
        ClassMethodFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule rule = new TransformationRule(classNameFilter, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null )
        );
        rules.add(rule);

        MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "buildStreamExchange");
        ClassMethodFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig1, true, false, null )
        );
        rules.add(rule1);


        MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
        StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "addFullHttpResponseHandler");
        ClassMethodFilter classNameFilter2  = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher2);
        TransformationRule rule2 = new TransformationRule(classNameFilter2 , ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, true, false, null )
        );
        rules.add(rule2);


        // streamRequestThroughChannel becomes a producer here with the number 4, while rule6 below
        // makes the same method a consumer with 2, so that method is matched on both sides.
        MethodInvocationDataGathererConfig dataGathererConfig3 = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 4);
        StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
        StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "streamRequestThroughChannel");
        ClassMethodFilter classNameFilter3 = new MatchClassNameFilter(classNameMatcher3, methodNameMatcher3);
        TransformationRule rule3 = new TransformationRule(classNameFilter3, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3, true, false, null )
        );
        rules.add(rule3);

        MethodInvocationDataGathererConfig dataGathererConfig4 = MIDCUtils.createPositionDataGathererConfig(new String[] {"channel"}, 0);
        // <init> is the JVM name of a constructor, so this targets the
        // ContextCompletionAwareSubscriber constructor taking a ChannelHandlerContext, with the
        // gatherer reading channel.
        MethodInfo methodInfo = new MethodInfo("<init>", new String[] {"io.netty.channel.ChannelHandlerContext"});
        ClassMethodFilter classNameFilter4 = new MatchClassNameFilter("io.micronaut.http.server.netty.async.ContextCompletionAwareSubscriber", methodInfo);
        TransformationRule rule4 = new TransformationRule(classNameFilter4, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig4, true, false, null )
        );
        rules.add(rule4);


        // Consumers start here; sendRequestThroughChannel, already an exit-start and exit target
        // above, also gets a consumer reading get with the number 0.
        MethodInvocationDataGathererConfig dataGathererConfig5 = MIDCUtils.createPositionDataGathererConfig(new String[] {"get"}, 0);
        StringMatchBoot classNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
        StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "sendRequestThroughChannel");
        ClassMethodFilter classNameFilter5 = new MatchClassNameFilter(classNameMatcher4, methodNameMatcher4);
        TransformationRule rule5 = new TransformationRule(classNameFilter5, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig5, true, false, null )
        );
        rules.add(rule5);

        MethodInvocationDataGathererConfig dataGathererConfig6 = MIDCUtils.createPositionDataGathererConfig(new String[] {"get"}, 2);
        StringMatchBoot classNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.client.DefaultHttpClient");
        StringMatchBoot methodNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "streamRequestThroughChannel");
        ClassMethodFilter classNameFilter6 = new MatchClassNameFilter(classNameMatcher5, methodNameMatcher5);
        TransformationRule rule6 = new TransformationRule(classNameFilter6, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig6, true, false, null )
        );
        rules.add(rule6);



        MethodInvocationDataGathererConfig dataGathererConfig7 = MIDCUtils.createPositionDataGathererConfig(new String[] {"channel"}, 0);
        MethodInfo methodInfo1 = new MethodInfo("channelRead0", MicronautConstants.CHANNEL_READ_SEND_EXIT_PARAMS);
        // Unlike the exit-end rules, this super class filter also receives io.micronaut as an
        // extra argument, on the same send-path channelRead0 overload.
        ClassMethodFilter classNameFilter7 = new MatchSuperClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", "io.micronaut", methodInfo1);
        TransformationRule rule7 = new TransformationRule(classNameFilter7, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig7, true, false, null )
        );
        rules.add(rule7);


        MethodInvocationDataGathererConfig dataGathererConfig8 = MIDCUtils.createPositionDataGathererConfig(new String[] {"channel"}, 0);
        MethodInfo methodInfo2 = new MethodInfo("channelRead0", MicronautConstants.CHANNEL_READ_STREAM_EXIT_PARAMS);
        // Stream-path counterpart of the rule above, differing only in the
        // CHANNEL_READ_STREAM_EXIT_PARAMS parameter list.
        ClassMethodFilter classNameFilter8 = new MatchSuperClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", "io.micronaut", methodInfo2);
        TransformationRule rule8 = new TransformationRule(classNameFilter8, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig8, true, false, null )
        );
        rules.add(rule8);


        // Uses createInvokedDataGathererConfig instead of a position config, reading context then
        // channel; it targets onComplete with a MutableHttpResponse on subclasses of
        // ContextCompletionAwareSubscriber, whose constructor rule above also reads channel.
        MethodInvocationDataGathererConfig dataGathererConfig9 = MIDCUtils.createInvokedDataGathererConfig(new String[] {"context", "channel"});
        MethodInfo methodInfo3 = new MethodInfo("onComplete",new String[] {"io.micronaut.http.MutableHttpResponse"});
        ClassMethodFilter classNameFilter9 = new MatchSuperClassNameFilter("io.micronaut.http.server.netty.async.ContextCompletionAwareSubscriber", methodInfo3);
        TransformationRule rule9 = new TransformationRule(classNameFilter9, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig9, true, false, null )
        );
        rules.add(rule9);
        

    }
    /**
     * Async server completion on RoutingInBoundHandler: chunked streaming, the final response
     * write and internal exception handling each get their own completion interceptor.
     */
    private void addHttpAsyncRules(Set<TransformationRule> rules) {
        StringMatchBoot classNameMather = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.server.netty.RoutingInBoundHandler");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "streamHttpContentChunkByChunk");
        ClassMethodFilter methodFilter = new MatchClassNameFilter(classNameMather, methodNameMatcher);
        TransformationRule rule = new TransformationRule(methodFilter, MicronautAsyncEntryCompletionChunkInterceptor.class);
        rules.add(rule);

        StringMatchBoot classNameMather1 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.server.netty.RoutingInBoundHandler");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "writeFinalNettyResponse");
        ClassMethodFilter methodFilter1 = new MatchClassNameFilter(classNameMather1, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(methodFilter1, MicronautAsyncEntryCompletionInterceptor.class);
        rules.add(rule1);

        StringMatchBoot classNameMather2 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.server.netty.RoutingInBoundHandler");
        StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "exceptionCaughtInternal");
        ClassMethodFilter methodFilter2 = new MatchClassNameFilter(classNameMather2, methodNameMatcher2);
        TransformationRule rule2 = new TransformationRule(methodFilter2, MicronautAsyncEntryCompletionErrorInterceptor.class);
        rules.add(rule2);
    }

    /**
     * Targets writeFinalNettyResponse, the same method as the async completion rule, so that
     * method carries both the completion and the error-code interceptor.
     */
    private void addHttpErrorRules(Set<TransformationRule> rules) {
        StringMatchBoot classNameMather = new StringMatchBoot(StringMatchBootType.EQUALS, "io.micronaut.http.server.netty.RoutingInBoundHandler");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "writeFinalNettyResponse");
        ClassMethodFilter methodFilter = new MatchClassNameFilter(classNameMather, methodNameMatcher);
        TransformationRule rule = new TransformationRule(methodFilter, MicronautHttpErrorCodeInterceptor.class);
        rules.add(rule);

    }

    /**
     * Called with the enable-micronaut value; the flag is stored before the rules change, so a
     * later applyRules call sees the new value.
     */
    @NodeProperty(key = ENABLE_MICRONAUT, description = "Enable or disable micronaut instrumentation", defaultValue = "false")
    public void setEnabled(boolean enabled) {

        // A repeat of the current value only logs, so the same property value delivered twice does
        // not apply or remove the rules a second time.
        if (enabled == this.enabled) {
            logger.info("Enabled value is same, returning");
            return;
        }

        logger.info("Setting " + ENABLE_MICRONAUT + " from " + this.enabled + " to "+ enabled);

        this.enabled = enabled;

        // Example: flag false, call with true; the flag becomes true, the rules are applied, then
        // Netty is disabled. A later call with false removes the rules and re-enables Netty.
        if (enabled == true) {
            // enabled micronaut, so netty instrumentation is switched off
            this.ruleSetApplier.applyRules();
            this.nettyConfiguration.disableNetty();
        } else {
            // disabled micronaut, so netty instrumentation is switched back on
            this.ruleSetApplier.unapplyRules();
            this.nettyConfiguration.enableNetty();
        }
    }
}
