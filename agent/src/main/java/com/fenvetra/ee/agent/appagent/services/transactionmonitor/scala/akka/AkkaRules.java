/*
 * Turns Akka and Scala class and method names into transformation rules, each pairing a
 * class/method filter with an interceptor class and sometimes an activity context built from a
 * data-gatherer config. getRuleSet merges four groups into one named RuleSet: actor message
 * receipt and deserialization, remote send and correlation across two remote wire formats,
 * producer rules for ask, promises and futures, and rules that disable instrumentation inside Akka
 * logging. The producer group is filled only when the async strategy requests constructor
 * instrumentation; otherwise it is empty. Each call builds fresh filter and rule objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.CustomMethodNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchPartialNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka210RemoteActorIncomingCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka210RemoteProtocolTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220HeaderPropagationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteActorIncomingCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteProtocolTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerDataCollectorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMessageDeserializerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaInstrumentationDisablingInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class AkkaRules implements IRules {

    /**
     * Name given to the RuleSet as its first argument.
     */
    private static final String RULE_CONTEXT_AKKA = "Akka Rules";

    private static final String LOCAL_ACTOR_REF = "akka.actor.LocalActorRef";
    private static final String PROMISE_ACTOR_REF = "akka.pattern.PromiseActorRef";
    /**
     * Scala 2 compiles trait method bodies into a static "$class" helper whose first parameter is
     * the trait instance, which is why the ask signature below begins with AskSupport.
     */
    private static final String ASK_SUPPORT_MIXIN = "akka.pattern.AskSupport$class";
    private static final String FUTURE = "scala.concurrent.Future";
    private static final String ACTOR_SUPERCLASS = "akka.actor.UntypedActor";

    /**
     * Consulted only in getRuleSet, once per call.
     */
    private final AsyncInstrumentationStrategy asyncConfiguration;

    public AkkaRules(AsyncInstrumentationStrategy asyncConfiguration) {
        this.asyncConfiguration = asyncConfiguration;
    }

    public RuleSet getRuleSet() {

        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Read once and passed down, so every producer rule in one rule set follows the same mode.
        final boolean isConstructorMode = asyncConfiguration.shouldUseConstructorInstrumentationForAsync();

        // All groups go into one HashSet, so the order of these calls does not define any order
        // among the rules.
        rules.addAll(getGenericActorRules());
        rules.addAll(getRemoteActorRules());
        rules.addAll(getProducerForPromisesAndFutures(isConstructorMode));
        rules.addAll(getSkipRules());

        return new RuleSet(RULE_CONTEXT_AKKA, rules);
    }

    private Set<TransformationRule> getGenericActorRules() {

        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        ClassMethodFilter filter;
        MethodInvocationDataGathererConfig dataGathererConfig;

        // remote message deserialization
        MatchClassNameFilter akkaDeserializerFilter = new MatchClassNameFilter("akka.remote.MessageSerializer$", new StringMatchBoot(StringMatchBootType.EQUALS, "deserialize"));
        // Unlike the consumer rules below, this rule carries no activity context.
        rules.add(new TransformationRule(akkaDeserializerFilter, AkkaMessageDeserializerInterceptor.class));

        // generic actor rule
        filter = new MatchSuperClassNameFilter(ACTOR_SUPERCLASS, new StringMatchBoot(StringMatchBootType.EQUALS, "onReceive"));
        // Position 0 with "this"; the ask rule further down uses position 2 instead.
        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

        // The same context flags, true then false, are used on every consumer and producer rule in
        // this class; only the 2.2.0 incoming correlation rule differs.
        rules.add(new TransformationRule(filter, AkkaLocalActorConsumerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));

        // message receipt in the actor cell
        filter = new MatchClassNameFilter("akka.actor.ActorCell", new String[]{"receiveMessage"});
        // A fresh config object is created rather than reusing the one from the onReceive rule.
        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

        rules.add(new TransformationRule(filter, AkkaLocalActorConsumerInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));

        return rules;
    }

    private Set<TransformationRule> getRemoteActorRules() {

        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // 2.1.0 rules
        MatchClassNameFilter remoteActorSendFilter = new MatchClassNameFilter("akka.remote.RemoteActorRef", new StringMatchBoot(StringMatchBootType.EQUALS, "$bang"));
        rules.add(new TransformationRule(remoteActorSendFilter, AkkaExitPointInterceptor.class));

        MatchClassNameFilter akka21xRemoteActorCorrelationFilter =
            new MatchClassNameFilter("akka.remote.RemoteProtocol$RemoteMessageProtocol$Builder", new StringMatchBoot(StringMatchBootType.EQUALS, "build"));
        // Decorates the builder call for the outgoing remote message.
        TransformationRule akka21xRemoteActorCorrelationRule = new TransformationRule(akka21xRemoteActorCorrelationFilter, Akka210RemoteProtocolTransactionDecorator.class);
        rules.add(akka21xRemoteActorCorrelationRule);

        // The same interceptor class is also bound to the client-side handler below, so replies
        // arriving at the sender go through the same correlation path.
        MatchClassNameFilter consumerCorrelationFilter = new MatchClassNameFilter("akka.remote.netty.RemoteServerHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "messageReceived"));
        TransformationRule consumerCorrelationRule = new TransformationRule(consumerCorrelationFilter, Akka210RemoteActorIncomingCorrelationInterceptor.class);
        rules.add(consumerCorrelationRule);

        MatchClassNameFilter producerCorrelationFilter = new MatchClassNameFilter("akka.remote.netty.ActiveRemoteClientHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "messageReceived"));
        TransformationRule producerCorrelationRule = new TransformationRule(producerCorrelationFilter, Akka210RemoteActorIncomingCorrelationInterceptor.class);
        rules.add(producerCorrelationRule);

        // 2.2.0 rules

        // outgoing
        MatchClassNameFilter akka220OutgoingCorrelationFilter =
            new MatchClassNameFilter("akka.remote.WireFormats$SerializedMessage$Builder", new StringMatchBoot(StringMatchBootType.EQUALS, "build"));
        // Outgoing builder rule in the same role as the 2.1.0 RemoteMessageProtocol build rule
        // above.
        TransformationRule akka220OutgoingRule = new TransformationRule(akka220OutgoingCorrelationFilter, Akka220RemoteProtocolTransactionDecorator.class);
        rules.add(akka220OutgoingRule);

        MatchClassNameFilter akka220HeaderPropagationFilter =
            new MatchClassNameFilter("akka.remote.EndpointWriter", new StringMatchBoot(StringMatchBootType.CONTAINS, "serializeMessage"));
        TransformationRule akka220HeaderPropagationRule = new TransformationRule(akka220HeaderPropagationFilter, Akka220HeaderPropagationInterceptor.class);
        rules.add(akka220HeaderPropagationRule);

        // incoming
        MatchClassNameFilter akka220IncomingMarkerFilter = new MatchClassNameFilter(
            new StringMatchBoot(StringMatchBootType.ENDSWITH, "protobuf.UnknownFieldSet$Builder"),
            new StringMatchBoot(StringMatchBootType.EQUALS, "mergeFieldFrom"));
        // Marker rule on mergeFieldFrom, on the same builder family as the correlation rule that
        // follows.
        TransformationRule akka220IncomingMarkerRule = new TransformationRule(akka220IncomingMarkerFilter, AkkaMarkerInterceptor.class);
        rules.add(akka220IncomingMarkerRule);

        MatchClassNameFilter akka220IncomingCorrelationFilter = new MatchClassNameFilter(
            new StringMatchBoot(StringMatchBootType.ENDSWITH, "protobuf.UnknownFieldSet$Field$Builder"),
            new StringMatchBoot(StringMatchBootType.EQUALS, "addLengthDelimited"));
        // This context has no data gatherer and passes true for both flags, unlike the actor and
        // producer contexts.
        TransformationRule akka220RemoteIncomingCorrelationRule = new TransformationRule(akka220IncomingCorrelationFilter, Akka220RemoteActorIncomingCorrelationInterceptor.class,
            CustomActivityContextHelper.createCustomActivityContext(null, true, true, null));

        rules.add(akka220RemoteIncomingCorrelationRule);

        return rules;
    }

    /**
     * When constructor mode is off this returns an empty set, so getRuleSet adds no ask, promise
     * or future rules.
     */
    private Set<TransformationRule> getProducerForPromisesAndFutures(boolean isConstructorMode) {

        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        ClassMethodFilter filter;
        MethodInvocationDataGathererConfig dataGathererConfig;

        if (isConstructorMode) {
            // rule for ask pattern usage
            final MethodInfo methodInfo = new MethodInfo("ask", FUTURE,
                new String[]{"akka.pattern.AskSupport", "akka.actor.ActorRef", "java.lang.Object", "akka.util.Timeout"});
            filter = new MatchClassNameFilter(ASK_SUPPORT_MIXIN, methodInfo);
            // Position 2 here, against 0 for the other position-based gatherers in this class.
            dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 2);

            rules.add(new TransformationRule(filter, AkkaLocalActorProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));

            // rule for promise actor ref usage
            filter = new MatchClassNameFilter(PROMISE_ACTOR_REF, new StringMatchBoot(StringMatchBootType.EQUALS, "$bang"));
            dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);

            rules.add(new TransformationRule(filter, AkkaLocalActorProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));
            // Reuses the filter variable but attaches no activity context, so the
            // dataGathererConfig just set is not used by this rule.
            filter = new MatchClassNameFilter("akka.actor.RepointableActorRef", new StringMatchBoot(StringMatchBootType.EQUALS, "$bang"));
            rules.add(new TransformationRule(filter, AkkaLocalActorProducerDataCollectorInterceptor.class));

            // future creation
            filter = new MatchSuperClassNameFilter(FUTURE, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
            // Uses the invoked-object gatherer rather than a position-based one.
            dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});

            rules.add(new TransformationRule(filter, AkkaLocalActorProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));

            // async calls in futures
            String[] methodNamesList = {"onSuccess", "onFailure", "onCompletion", "map"};
            filter = new MatchSuperClassNameFilter(FUTURE, methodNamesList);
            dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});

            rules.add(new TransformationRule(filter, AkkaLocalActorProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null)));
        }

        return rules;
    }

    /**
     * Every rule in this group uses the instrumentation-disabling interceptor.
     */
    private Set<TransformationRule> getSkipRules() {

        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        TransformationRule rule;
        MatchClassNameFilter filter;

        // Skip akka logging calls.
        filter = new MatchClassNameFilter("akka.event.BusLogging", new StringMatchBoot(StringMatchBootType.EQUALS, "error"));
        rule = new TransformationRule(filter, ScalaInstrumentationDisablingInterceptor.class);
        rules.add(rule);

        filter = new MatchClassNameFilter("akka.event.BusLogging", new StringMatchBoot(StringMatchBootType.EQUALS, "warning"));
        rule = new TransformationRule(filter, ScalaInstrumentationDisablingInterceptor.class);
        rules.add(rule);

        filter = new MatchClassNameFilter("akka.event.BusLogging", new StringMatchBoot(StringMatchBootType.EQUALS, "info"));
        rule = new TransformationRule(filter, ScalaInstrumentationDisablingInterceptor.class);
        rules.add(rule);

        filter = new MatchClassNameFilter("akka.event.BusLogging", new StringMatchBoot(StringMatchBootType.EQUALS, "debug"));
        rule = new TransformationRule(filter, ScalaInstrumentationDisablingInterceptor.class);
        rules.add(rule);

        filter = new MatchClassNameFilter("akka.event.BusLogging", new StringMatchBoot(StringMatchBootType.EQUALS, "log"));
        rule = new TransformationRule(filter, ScalaInstrumentationDisablingInterceptor.class);
        rules.add(rule);

        AMethodFilter methodFilter = new CustomMethodNameMatchFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "apply"));
        // STARTSWITH matches LoggingBus and any class whose name continues it, such as
        // akka.event.LoggingBus$class or anonymous classes like akka.event.LoggingBus$$anonfun$1,
        // but only their methods named exactly apply.
        MatchPartialNameFilter loggingBusFilter = new MatchPartialNameFilter(new StringMatchBoot(StringMatchBootType.STARTSWITH, "akka.event.LoggingBus"), methodFilter);
        rule = new TransformationRule(loggingBusFilter, ScalaInstrumentationDisablingInterceptor.class);
        rules.add(rule);

        return rules;
    }
}
