/*
 * Builds, once per instance, the bytecode transformation rules that instrument outgoing HTTP calls
 * made through Netty 4, and hands them out as one named RuleSet. Each rule pairs a class and
 * method filter with an interceptor class, and many also carry class-match conditions or a custom
 * activity context made of a data gatherer and an optional validator. The exit rules start and end
 * an exit around request writes and response reads. The correlation rules tie connect, write, read
 * and inactive events on the same channel together as producer and consumer pairs. Marker rules
 * cover the execute methods of three async HTTP client classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitProducerInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scoped as a singleton, so within one injector the rule set is built a single time and shared by
 * every caller of getRuleSet.
 */
@Singleton
public class NettyV4ExitRules implements IRules {

    /**
     * Filled in the constructor and never replaced, so every getRuleSet call returns the same
     * instance.
     */
    private final RuleSet ruleSet;

    private final NettyV4Utils nettyV4Utils;

    @Inject
    public NettyV4ExitRules(NettyV4Utils nettyV4Utils) {
        this.nettyV4Utils = nettyV4Utils;
        // Must come after nettyV4Utils is assigned, because the rule builders call nettyV4Utils
        // and would see a null field if this line ran first.
        this.ruleSet = createRuleSet();
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }

    private RuleSet createRuleSet() {
        // A HashSet keeps no insertion order, so the order of the add calls below says nothing
        // about the order of the rules inside the RuleSet.
        Set<TransformationRule> rules = new HashSet<>();
        addExitRules(rules);
        addExitCorrelationRules(rules);
        addMicronautCorrelationRules(rules);

        addNingDisableRules(rules);
        return new RuleSet("Netty v4 HTTP exit rules", rules);
    }

    /**
     * Adds four rules: three on invokeWrite0 and channelRead that apply only when a class-match
     * condition holds, and one unconditional marker rule on the head context's write.
     */
    private void addExitRules(Set<TransformationRule> rules) {

        MethodInfo invokeWriteMethod = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        MatchClassNameFilter invokeWriteFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", invokeWriteMethod);
        // Gathers from parameter position 0 of invokeWrite0, the message being written, so the
        // condition below tests whether that message implements HttpRequest.
        MethodInvocationDataGathererConfig invokeWriteConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0);
        List<ClassMatchCondition> invokeWriteConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest", invokeWriteConfig);
        rules.add(nettyV4Utils.getTransformationRule(invokeWriteFilter, NettyV4ExitInterceptor.class, false, invokeWriteConditions));

        MethodInfo headWriteMethod = new MethodInfo("write", NettyV4Constants.HEAD_CONTEXT_WRITE_PARAMS);
        MatchClassNameFilter headWriteFilter = new MatchClassNameFilter("io.netty.channel.DefaultChannelPipeline$HeadContext", headWriteMethod);
        // Has no conditions, so the marker interceptor runs on every write that reaches the
        // pipeline's head context, whatever the message type.
        rules.add(new TransformationRule(headWriteFilter, NettyV4ExitMarkerInterceptor.class));

        MethodInfo invokeWriteStartMethod = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        MatchClassNameFilter invokeWriteStartFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext",
                invokeWriteStartMethod);
        MethodInvocationDataGathererConfig invokeWriteStartConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0);
        List<ClassMatchCondition> invokeWriteStartConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest", invokeWriteStartConfig);
        // Uses the same method and the same HttpRequest condition as the first rule, so one write
        // gets both the exit interceptor and the start interceptor.
        rules.add(nettyV4Utils.getTransformationRule(invokeWriteStartFilter, NettyV4ExitStartInterceptor.class, false, invokeWriteStartConditions));

        MethodInfo channelReadMethod = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        MatchSuperClassNameFilter channelReadFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter", channelReadMethod);
        // Position 1 here is the read message, after the handler context at position 0, so the
        // condition checks whether the message read implements HttpResponse.
        MethodInvocationDataGathererConfig channelReadConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 1);
        List<ClassMatchCondition> channelReadConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpResponse", channelReadConfig);
        rules.add(nettyV4Utils.getTransformationRule(channelReadFilter, NettyV4ExitEndInterceptor.class, false, channelReadConditions));
    }

    /**
     * Producers record a context value when a connect or write happens, and consumers pick it up
     * on connect completion, write, read and channel inactive, so activity on one channel can be
     * linked across threads.
     */
    private void addExitCorrelationRules(Set<TransformationRule> rules) {
        // producer on the doConnect0 method of the Bootstrap
        MethodInfo doConnect0Method = new MethodInfo("doConnect0",
                NettyV4Constants.DO_CONNECT_0_METHOD_PARAMS);
        MatchClassNameFilter doConnect0Filter = new MatchClassNameFilter("io.netty.bootstrap.Bootstrap", doConnect0Method);
        // Uses a return data gatherer rather than a positional one, so the context value comes
        // from what doConnect0 returns, not from its arguments.
        MethodInvocationDataGathererConfig doConnect0Config = MIDCUtils.createReturnDataGathererConfig(new String[] { "this" });
        // The second boolean passed to createCustomActivityContext is true on the four connect
        // producer rules and false on every other correlation rule in this file.
        rules.add(new TransformationRule(doConnect0Filter, NettyV4ExitProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(doConnect0Config, true, true, null)));

        MethodInfo doResolveAndConnect0Method = new MethodInfo("doResolveAndConnect0",
                NettyV4Constants.DO_RESOLVE_AND_CONNECT_0_METHOD_PARAMS);
        MatchClassNameFilter doResolveAndConnect0Filter = new MatchClassNameFilter("io.netty.bootstrap.Bootstrap", doResolveAndConnect0Method);
        MethodInvocationDataGathererConfig doResolveAndConnect0Config = MIDCUtils.createReturnDataGathererConfig(new String[] { "this" });
        rules.add(new TransformationRule(doResolveAndConnect0Filter, NettyV4ExitProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(doResolveAndConnect0Config, true, true, null)));

        // consumer on the fulfillConnectPromise method
        MethodInfo fulfillConnectMethod = new MethodInfo("fulfillConnectPromise",
                NettyV4Constants.FULFILL_CONNECT_PROMISE_PARAMS);
        MatchClassNameFilter fulfillConnectFilter = new MatchClassNameFilter(
                "io.netty.channel.nio.AbstractNioChannel$AbstractNioUnsafe", fulfillConnectMethod);
        // Takes the context value from parameter position 0 of fulfillConnectPromise, so the
        // consumer matches it against what the connect producers recorded.
        MethodInvocationDataGathererConfig fulfillConnectConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0);
        rules.add(new TransformationRule(fulfillConnectFilter, NettyV4ExitConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(fulfillConnectConfig, true, false, null)));

        // Do connect producer interceptors:
        MethodInfo doConnectMethod = new MethodInfo("doConnect",
                NettyV4Constants.DO_RESOLVE_AND_CONNECT_METHOD_PARAMS);
        MatchClassNameFilter doConnectFilter = new MatchClassNameFilter("io.netty.bootstrap.Bootstrap", doConnectMethod);
        // Gathers "channel" from the return value, where the doConnect0 and doResolveAndConnect0
        // rules above gather "this".
        MethodInvocationDataGathererConfig doConnectConfig = MIDCUtils.createReturnDataGathererConfig(new String[] { "channel" });
        rules.add(new TransformationRule(doConnectFilter, NettyV4ExitProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(doConnectConfig, true, true, null)));

        MethodInfo doResolveAndConnectMethod = new MethodInfo("doResolveAndConnect",
                NettyV4Constants.DO_RESOLVE_AND_CONNECT_METHOD_PARAMS);
        MatchClassNameFilter doResolveAndConnectFilter = new MatchClassNameFilter("io.netty.bootstrap.Bootstrap", doResolveAndConnectMethod);
        MethodInvocationDataGathererConfig doResolveAndConnectConfig = MIDCUtils.createReturnDataGathererConfig(new String[] { "channel" });
        rules.add(new TransformationRule(doResolveAndConnectFilter, NettyV4ExitProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(doResolveAndConnectConfig, true, true, null)));

        // Write consumer interceptor

        // Consumer on the invokeWrite0 method of a channel handler context, for HTTP requests.
        MethodInfo invokeWriteConsumerMethod = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        MatchClassNameFilter invokeWriteConsumerFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext", invokeWriteConsumerMethod);
        MethodInvocationDataGathererConfig invokeWriteConsumerConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0);
        List<ClassMatchCondition> invokeWriteConsumerConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest", invokeWriteConsumerConfig);
        // Turns the HttpRequest condition into a validator carried in the activity context, so the
        // check runs inside the interceptor at call time; NettyV4ExitStartInterceptor does the
        // same through isValidPayload.
        ValidatorConfig invokeWriteConsumerValidatorConfig = nettyV4Utils.buildValidatorConfig(invokeWriteConsumerConditions);
        // Takes the context value from the invoked handler context itself rather than from a
        // parameter, so the written message is used only for validation.
        MethodInvocationDataGathererConfig invokeWriteConsumerContextConfig = MIDCUtils.createInvokedDataGathererConfig(
                new String[] { "channel" });
        rules.add(new TransformationRule(invokeWriteConsumerFilter, NettyV4ExitConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(invokeWriteConsumerContextConfig, true, false,
                        invokeWriteConsumerValidatorConfig)));

        // Write producer interceptor

        // Producer on the invokeWrite0 method of a channel handler context, for HTTP requests.
        MethodInfo invokeWriteProducerMethod = new MethodInfo("invokeWrite0", NettyV4Constants.INVOKE_WRITE_0_METHOD_PARAMS);
        MatchClassNameFilter invokeWriteProducerFilter = new MatchClassNameFilter("io.netty.channel.AbstractChannelHandlerContext",
                invokeWriteProducerMethod);
        MethodInvocationDataGathererConfig invokeWriteProducerConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0);
        List<ClassMatchCondition> invokeWriteProducerConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest", invokeWriteProducerConfig);
        ValidatorConfig invokeWriteProducerValidatorConfig = nettyV4Utils.buildValidatorConfig(invokeWriteProducerConditions);
        MethodInvocationDataGathererConfig invokeWriteProducerContextConfig = MIDCUtils.createInvokedDataGathererConfig(
                new String[] { "channel" });
        // Shares its method, context gatherer and validator setup with the consumer rule above, so
        // a single invokeWrite0 call on an HTTP request both consumes and produces on the same
        // channel value.
        rules.add(new TransformationRule(invokeWriteProducerFilter, NettyV4ExitProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(invokeWriteProducerContextConfig, true, false,
                        invokeWriteProducerValidatorConfig)));

        // Read consumer

        // Consumer on the channelRead method of inbound handlers, for HTTP responses.
        MethodInfo channelReadConsumerMethod = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        MatchSuperClassNameFilter channelReadConsumerFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter",
                channelReadConsumerMethod);
        // Validation looks at position 1, the message read, while the context value below comes
        // from position 0, the handler context.
        MethodInvocationDataGathererConfig channelReadConsumerConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 1);

        List<ClassMatchCondition> channelReadConsumerConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpResponse", channelReadConsumerConfig);
        ValidatorConfig channelReadConsumerValidatorConfig = nettyV4Utils.buildValidatorConfig(channelReadConsumerConditions);
        MethodInvocationDataGathererConfig channelReadConsumerContextConfig = MIDCUtils.createPositionDataGathererConfig(
                new String[] { "channel" }, 0);
        // Without a matching HttpResponse, the validator stops this consumer from acting on
        // ordinary reads.
        rules.add(new TransformationRule(channelReadConsumerFilter, NettyV4ExitConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(channelReadConsumerContextConfig, true, false,
                        channelReadConsumerValidatorConfig)));

        MethodInfo channelInactiveMethod = new MethodInfo("channelInactive", NettyV4Constants.CHANNEL_INACTIVE_METHOD_PARAMS);
        MatchSuperClassNameFilter channelInactiveFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter",
                channelInactiveMethod);
        MethodInvocationDataGathererConfig channelInactiveContextConfig = MIDCUtils.createPositionDataGathererConfig(
                new String[] { "channel" }, 0);
        // Has no validator, so the consumer acts on every channelInactive that the filter matches,
        // whatever the last message was.
        rules.add(new TransformationRule(channelInactiveFilter, NettyV4ExitConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(channelInactiveContextConfig, true, false, null)));
    }

    /**
     * Adds a producer on channelRead of inbound handlers for any HttpResponse, and a consumer on
     * SimpleChannelInboundHandler.channelRead limited to FullHttpResponse messages.
     */
    private void addMicronautCorrelationRules(Set<TransformationRule> rules) {
        MethodInfo channelReadProducerMethod = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        MatchSuperClassNameFilter channelReadProducerFilter = new MatchSuperClassNameFilter("io.netty.channel.ChannelInboundHandlerAdapter",
                channelReadProducerMethod);
        MethodInvocationDataGathererConfig channelReadProducerConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 1);

        List<ClassMatchCondition> channelReadProducerConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpResponse", channelReadProducerConfig);
        ValidatorConfig channelReadProducerValidatorConfig = nettyV4Utils.buildValidatorConfig(channelReadProducerConditions);
        MethodInvocationDataGathererConfig channelReadProducerContextConfig = MIDCUtils.createPositionDataGathererConfig(
                new String[] { "channel" }, 0);
        rules.add(new TransformationRule(channelReadProducerFilter, MicronautExitProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(channelReadProducerContextConfig, true, false,
                        channelReadProducerValidatorConfig)));

        MethodInfo channelReadMicronautMethod = new MethodInfo("channelRead", NettyV4Constants.CHANNEL_READ_METHOD_PARAMS);
        // Matches the class by its exact name, unlike the super-class filter in the producer rule
        // above.
        ClassMethodFilter channelReadMicronautFilter = new MatchClassNameFilter("io.netty.channel.SimpleChannelInboundHandler",
                channelReadMicronautMethod);
        MethodInvocationDataGathererConfig channelReadMicronautConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 1);

        List<ClassMatchCondition> channelReadMicronautConditions = nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.FullHttpResponse", channelReadMicronautConfig);
        ValidatorConfig channelReadMicronautValidatorConfig = nettyV4Utils.buildValidatorConfig(channelReadMicronautConditions);
        MethodInvocationDataGathererConfig channelReadMicronautContextConfig = MIDCUtils.createPositionDataGathererConfig(
                new String[] { "channel" }, 0);
        rules.add(new TransformationRule(channelReadMicronautFilter, MicronautExitConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(channelReadMicronautContextConfig, true, false,
                        channelReadMicronautValidatorConfig)));
    }

    /**
     * Adds one marker rule on execute for each of three HTTP client classes, each with that
     * library's own Request and AsyncHandler parameter types.
     */
    private void addNingDisableRules(Set<TransformationRule> rules) {
        String className = "com.ning.http.client.providers.netty.NettyAsyncHttpProvider";
        String methodName = "execute";
        String[] paramTypes = { "com.ning.http.client.Request", "com.ning.http.client.AsyncHandler" };
        rules.add(getDisableRuleWithMethodParams(className, methodName, paramTypes));

        className = "org.asynchttpclient.DefaultAsyncHttpClient";
        // Gets a fresh array rather than changing the old one, so the array passed for the earlier
        // rule stays as it was.
        paramTypes = new String[] { "org.asynchttpclient.Request", "org.asynchttpclient.AsyncHandler" };
        rules.add(getDisableRuleWithMethodParams(className, methodName, paramTypes));

        className = "play.shaded.ahc.org.asynchttpclient.DefaultAsyncHttpClient";
        paramTypes = new String[] { "play.shaded.ahc.org.asynchttpclient.Request", "play.shaded.ahc.org.asynchttpclient.AsyncHandler" };
        rules.add(getDisableRuleWithMethodParams(className, methodName, paramTypes));
    }

    /**
     * Builds an exact class-name filter for the given method and signature, with the marker
     * interceptor and no conditions or activity context.
     */
    private TransformationRule getDisableRuleWithMethodParams(String className, String methodName, String[] paramTypes) {
        MethodInfo methodInfo = new MethodInfo(methodName, paramTypes);
        ClassMethodFilter filter = new MatchClassNameFilter(className, methodInfo);
        return new TransformationRule(filter, NettyMarkerInterceptor.class);
    }
}
