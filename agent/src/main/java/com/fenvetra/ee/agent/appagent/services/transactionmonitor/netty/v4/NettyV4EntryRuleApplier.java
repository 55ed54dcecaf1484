/*
 * Builds one fixed set of bytecode transformation rules for Netty 4 HTTP traffic and switches them
 * on or off as a unit. The constructor builds the whole set once: createRuleSet calls each add
 * helper, and each helper adds its rules into one shared HashSet. The finished set goes to a
 * RuleSetApplier together with the BCI engine. The nettyV4RulesApplied flag records whether
 * applyRules or unapplyRules ran last, so addOrRemoveNettyV4EntryRules acts only when the
 * requested state differs from the current one. bindInterceptors separately registers the
 * interceptor instances from the Dagger component with the fast interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautNettyHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpEntryInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4EntryRuleApplier {

    /**
     * The same logger is handed to the RuleSetApplier in the constructor, so the applier's
     * messages appear under this name too.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4EntryRuleApplier");


    /**
     * Holds the rule set built in the constructor; applyRules and unapplyRules in this class reach
     * the BCI engine only through this applier.
     */
    private final RuleSetApplier ruleSetApplier;

    private final NettyV4Utils nettyV4Utils;

    /**
     * Starts false and is changed only by applyRules and unapplyRules, each setting it after the
     * applier call returns.
     */
    private boolean nettyV4RulesApplied;


    @Inject
    public NettyV4EntryRuleApplier(IBCIEngineService bciEngine, NettyV4Utils nettyV4Utils) {
        this.nettyV4Utils = nettyV4Utils;
        // createRuleSet uses nettyV4Utils in its helpers, so the field must be assigned first;
        // reversing the two lines would make the helpers dereference a null field.
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, createRuleSet());
    }

    /**
     * Binds one instance of each of the eleven interceptors listed below, taken from the Dagger
     * component. When the injector is still null, nothing is bound and no error is raised, so a
     * caller can invoke this again later.
     */
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4EntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.genericNettyV4EntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4AsyncEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4AsyncEntryCompletionErrorInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV4ErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.micronautNettyHttpEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertx4NettyHttpEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyChannelPipelineProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyChannelPipelineConsumerInterceptor());

        }
    }

    /**
     * The rules are collected in a HashSet, so the order of the helper calls does not set any
     * order of rules. Several helpers target the same method, for example channelRead on
     * SimpleChannelInboundHandler, with different interceptors, and each one adds its own rule.
     */
    private RuleSet createRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        addEntryRules(rules);

        addHttpAsyncCorrelationRules(rules);

        addHttpErrorRules(rules);

        addNettyDisableRules(rules);

        addKtorRules(rules);

        addMicronautRules(rules);

        addVertxV4Rules(rules);

        return new RuleSet("Netty v4 HTTP entry rules", rules);
    }

    /**
     * If the applier throws, the flag keeps its previous value, because it is set only after the
     * call returns.
     */
    public void applyRules() {
        ruleSetApplier.applyRules();
        nettyV4RulesApplied = true;
    }

    private void unapplyRules() {
        ruleSetApplier.unapplyRules();
        nettyV4RulesApplied = false;
    }

    /**
     * Worked cases: flag false and enabled true applies the rules; flag true and enabled false
     * removes them; flag true with enabled true, or flag false with enabled false, does nothing.
     * Repeated calls with the same value are therefore harmless.
     */
    public void addOrRemoveNettyV4EntryRules(boolean enabled) {
        if (!nettyV4RulesApplied && enabled) {
            applyRules();
        } else if (nettyV4RulesApplied && !enabled) {
            unapplyRules();
        }
    }

    /**
     * For every class that implements SimpleChannelInboundHandler and takes
     * HttpRequest as the 2nd argument add rule that transforms channelRead method
     */
    private void addEntryRules(Set<TransformationRule> rules) {
        // Gatherer position 1 selects the second argument of channelRead, the message, and the
        // class match condition tests that object against Netty's HttpRequest interface.
        MethodInfo methodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", methodInfo);

        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        List<ClassMatchCondition> classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpRequest", dataGathererConfig);
        rules.add(nettyV4Utils.getTransformationRule(classNameFilter, NettyV4EntryInterceptor.class, false, classMatchConditions));

        //Instrument AbstractChannelHandlerContext.invokeWrite0 when its first argument is an HttpResponse
        methodInfo = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        classNameFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", methodInfo);

        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);
        classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpResponse", dataGathererConfig);
        rules.add(nettyV4Utils.getTransformationRule(classNameFilter, NettyV4AsyncEntryCompletionInterceptor.class, false, classMatchConditions));

        //If any exception is thrown when a request is being received, then this method will be invoked
        methodInfo = new MethodInfo("exceptionCaught", NettyV4Constants.EXCEPTION_CAUGHT_METHOD_PARAMS);
        // A superclass filter, unlike the class name filters above, and no class match condition,
        // so exceptionCaught on the matched handlers is transformed whatever the exception.
        ClassMethodFilter classMatchFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter", methodInfo);
        rules.add(new TransformationRule(classMatchFilter, NettyV4AsyncEntryCompletionErrorInterceptor.class));
    }

    /**
     * Pairs a producer on request read with a consumer on response write. Each side builds a
     * custom activity context from a "channel" gatherer, the producer from argument 0 and the
     * consumer from the invoked object, so both ends derive their context from a channel. The
     * remaining rules add an error consumer and a channel pipeline producer and consumer pair.
     */
    private void addHttpAsyncCorrelationRules(Set<TransformationRule> rules) {
        //Producer rule
        MethodInfo methodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", methodInfo);
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        List<ClassMatchCondition> classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpRequest", dataGathererConfig);
        // The validator carries the HttpRequest condition, so the producer context is limited to
        // request messages, unlike the unvalidated error rule below.
        ValidatorConfig serverHttpRequestValidatorConfig = nettyV4Utils.buildValidatorConfig(classMatchConditions);
        MethodInvocationDataGathererConfig customActivityContextDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"channel"}, 0);
        // Same target method as the first entry rule, but a different interceptor; both rules are
        // kept in the set.
        rules.add(new TransformationRule(classNameFilter, NettyV4ProducerInterceptor.class, 
        		CustomActivityContextHelper.createCustomActivityContext(customActivityContextDataGathererConfig, true, false, serverHttpRequestValidatorConfig)));

        //Consumer rule
        methodInfo = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        classNameFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", methodInfo);
        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);
        classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpResponse", dataGathererConfig);
        ValidatorConfig serverHttpResponseValidatorConfig = nettyV4Utils.buildValidatorConfig(classMatchConditions);
        // createInvokedDataGathererConfig reads "channel" from the object the method runs on
        // rather than from an argument position, since invokeWrite0 is instrumented on the context
        // class itself.
        customActivityContextDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] {"channel"});
        rules.add(new TransformationRule(classNameFilter, NettyV4ConsumerInterceptor.class, 
        		CustomActivityContextHelper.createCustomActivityContext(customActivityContextDataGathererConfig, true, false, serverHttpResponseValidatorConfig)));
        
        //Consumer error rule
        methodInfo = new MethodInfo("exceptionCaught", NettyV4Constants.EXCEPTION_CAUGHT_METHOD_PARAMS);
        // The same consumer interceptor is reused for exceptionCaught with a null validator, so no
        // message type check is applied to this context.
        ClassMethodFilter classMatchFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter", methodInfo);
        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"channel"}, 0);
        rules.add(new TransformationRule(classMatchFilter, NettyV4ConsumerInterceptor.class, 
        		CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));

        //Channel pipeline producer
        dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
        String className = "io.netty.channel.DefaultChannelPipeline";
        String methodName = "write";
        // The method is matched by name alone with EQUALS, so every write overload on
        // DefaultChannelPipeline is transformed, with no parameter list check.
        classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        // This is the only context in this file created with the two flags as false, true; every
        // other context here uses true, false.
        TransformationRule rule = new TransformationRule(classNameFilter, NettyChannelPipelineProducerInterceptor.class, 
        		CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, true, null));
        rules.add(rule);

        //Channel pipeline consumer
        methodInfo = new MethodInfo("processSelectedKey", NettyV4Constants.PROCESS_SELECTED_KEY_PARAMS);
        // Consumer for the pipeline producer above: processSelectedKey on NioEventLoop, with
        // "pipeline" read from argument position 1.
        classNameFilter = new MatchClassNameFilter("io.netty.channel.nio.NioEventLoop", methodInfo);
        rule = new TransformationRule(classNameFilter, NettyChannelPipelineConsumerInterceptor.class);
        // The one gatherer serves both as the context source and, below, as the naming rule's
        // payload pointer, so the activity name comes from the same object that identifies the
        // context.
        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"pipeline"}, 1);
        CustomActivityContext activityContext = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null);
        //correlation id naming rule
        CustomActivityNamingRule customActivityNamingRule = new CustomActivityNamingRule();
        customActivityNamingRule.setPayloadPointerConfig(dataGathererConfig);
        activityContext.setNamingRules(new CustomActivityNamingRule[] {customActivityNamingRule});
        // The rule is first built without a context and gets it here, after the naming rules are
        // attached to it.
        rule.setTransformationRuleContext(activityContext);
        rules.add(rule);
        
    }

    /**
     * Create error mapping rules
     */
    private void addHttpErrorRules(Set<TransformationRule> rules) {
        // The method and HttpResponse condition are the same as the completion rule in
        // addEntryRules, so a response write matches both rules, each with its own interceptor.
        MethodInfo methodInfo = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", methodInfo);

        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 0);
        List<ClassMatchCondition> classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpResponse", dataGathererConfig);
        rules.add(nettyV4Utils.getTransformationRule(classNameFilter, NettyV4ErrorCodeInterceptor.class, false, classMatchConditions));
    }

    /**
     * Disable indirect detection of Netty v4 HTTP entry
     */
    private void addNettyDisableRules(Set<TransformationRule> rules) {
        //Play framework
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("play.core.server.netty.PlayRequestHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
        // The constructor name "<init>" matches only constructors, so the marker interceptor runs
        // whenever a Play request handler is created.
        rules.add(new TransformationRule(classNameFilter, NettyMarkerInterceptor.class));


        //WSO2 Netty transport
        classNameFilter = new MatchClassNameFilter("org.wso2.transport.http.netty.contractimpl.listener.SourceHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
        // Same constructor marker for the WSO2 transport's listener handler.
        rules.add(new TransformationRule(classNameFilter, NettyMarkerInterceptor.class));
    }

    /**
     * Add rules to support Ktor framework
     */
    private void addKtorRules(Set<TransformationRule> rules) {
        MethodInfo methodInfo = new MethodInfo("handleRequest", NettyV4Constants.HANDLE_REQUEST_ENTRY_PARAMS);
        // Ktor's HTTP/1 handler uses handleRequest instead of channelRead; argument 1 is tested
        // against Netty's HttpRequest, and the generic entry interceptor is reused.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.ktor.server.netty.http1.NettyHttp1Handler", methodInfo);

        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        List<ClassMatchCondition>classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpRequest", dataGathererConfig);
        rules.add(nettyV4Utils.getTransformationRule(classNameFilter, NettyV4EntryInterceptor.class, false, classMatchConditions));
    }

    /**
     * Add rules to support Micronaut framework
     */
    private void addMicronautRules(Set<TransformationRule> rules) {
        //For every class that implements SimpleChannelInboundHandler and takes
        //a Micronaut HttpRequest as the 2nd argument add rule that transforms channelRead method
        MethodInfo methodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", methodInfo);

        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        // Micronaut's own HttpRequest interface is tested here instead of Netty's, and the
        // Micronaut entry interceptor is attached.
        List<ClassMatchCondition>classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.micronaut.http.HttpRequest", dataGathererConfig);
        rules.add(nettyV4Utils.getTransformationRule(classNameFilter, MicronautNettyHttpEntryInterceptor.class, false, classMatchConditions));

        //producer rule
        methodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Mirrors the generic producer rule; only the validator's interface differs, here the
        // Micronaut HttpRequest.
        classNameFilter = new MatchClassNameFilter("io.netty.channel.SimpleChannelInboundHandler", methodInfo);

        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.micronaut.http.HttpRequest", dataGathererConfig);
        ValidatorConfig serverHttpRequestValidatorConfig = nettyV4Utils.buildValidatorConfig(classMatchConditions);
        MethodInvocationDataGathererConfig customActivityContextDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"channel"}, 0);
        rules.add(new TransformationRule(classNameFilter, NettyV4ProducerInterceptor.class, 
        		CustomActivityContextHelper.createCustomActivityContext(customActivityContextDataGathererConfig, true, false, serverHttpRequestValidatorConfig)));
    }

    /**
     * Add rules to support vertx v4 framework
     */
    private void addVertxV4Rules(Set<TransformationRule> rules) {
        //Transform VertxHandler.channelRead when it takes HttpRequest as the 2nd argument
        MethodInfo methodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Targets VertxHandler directly by class name, with the message at position 1 tested
        // against Netty's HttpRequest.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter("io.vertx.core.net.impl.VertxHandler", methodInfo);
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        List<ClassMatchCondition> classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpRequest", dataGathererConfig);
        rules.add(nettyV4Utils.getTransformationRule(classNameFilter, VertxV4NettyHttpEntryInterceptor.class, false, classMatchConditions));

        //producer rule
        methodInfo = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Vert.x producer, built the same way as the generic producer, with Netty's HttpRequest in
        // the validator.
        classNameFilter = new MatchClassNameFilter("io.vertx.core.net.impl.VertxHandler", methodInfo);

        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"this"}, 1);
        classMatchConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE, "io.netty.handler.codec.http.HttpRequest", dataGathererConfig);
        ValidatorConfig serverHttpRequestValidatorConfig = nettyV4Utils.buildValidatorConfig(classMatchConditions);
        MethodInvocationDataGathererConfig customActivityContextDataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] {"channel"}, 0);
        rules.add(new TransformationRule(classNameFilter, NettyV4ProducerInterceptor.class, 
        		CustomActivityContextHelper.createCustomActivityContext(customActivityContextDataGathererConfig, true, false, serverHttpRequestValidatorConfig)));

    }

}
