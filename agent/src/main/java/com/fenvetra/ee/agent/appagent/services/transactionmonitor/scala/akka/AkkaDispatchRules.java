/*
 * Builds the "Akka Dispatch" RuleSet of bytecode transformation rules. Each rule matches one class
 * by name and one method by exact name, then attaches an interceptor with a custom activity
 * context. The two Play rules, a producer and a consumer, are always added. When
 * usingConstructorInstrForAsync is true, six more rules are added as three producer/consumer
 * pairs, for the ForkJoinPool, the Akka dispatcher task and the mailbox-to-actor path, for eight
 * rules in all.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskProducer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskProducer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class AkkaDispatchRules implements IRules {
    private static final String RULE_CONTEXT_AKKA = "Akka Dispatch";
    private static final String FORK_JOIN_POOL = "akka.jsr166y.ForkJoinPool";
    private static final String EXECUTE = "execute";
    private static final String MAILBOX_EXECUTION_TASK = "akka.dispatch.ForkJoinExecutorConfigurator$MailboxExecutionTask";
    private static final String EXEC = "exec";
    private static final String DISPATCHER = "akka.dispatch.Dispatcher";
    private static final String EXECUTE_TASK = "executeTask";
    private static final String TASK_INVOCATION = "akka.dispatch.TaskInvocation";
    private static final String RUN = "run";
    private static final String PLAY_UPSTREAM_HANDLER = "play.core.server.netty.PlayDefaultUpstreamHandler";
    private static final String HANDLE_ACTION = "handleAction$1";
    private static final String PLAY_ACTION = "play.api.mvc.ActionBuilder$$anon$1";
    private static final String APPLY = "apply";
    private static final String MAILBOX_CLASS = "akka.dispatch.Mailbox";
    private static final String MAILBOX_ENQUEUE = "enqueue";
    private static final String ACTOR_CELL_CLASS = "akka.actor.ActorCell";
    private static final String INVOKE_METHOD = "invoke";

    /**
     * Fixed at construction and read on every getRuleSet call. Each call builds a fresh rule set.
     */
    private final boolean usingConstructorInstrForAsync;

    public AkkaDispatchRules(boolean usingConstructorInstrForAsync) {
        this.usingConstructorInstrForAsync = usingConstructorInstrForAsync;
    }

    @Override
    public RuleSet getRuleSet() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // The Play rules pass null as the data gatherer config, unlike the rules added under the
        // flag below.
        rules.add(createTransformationRuleForEquals(null, PLAY_UPSTREAM_HANDLER, HANDLE_ACTION,
                        Play211ForkJoinTaskProducer.class, false, false));
        // true sets consumePayloadOnLookup for this consumer, as it is for the ActorCell.invoke
        // consumer. The other consumers pass false.
        rules.add(createTransformationRuleForEquals(null, PLAY_ACTION, APPLY,
                        Play211ForkJoinTaskConsumer.class, true, false));

        if (true == usingConstructorInstrForAsync) {
           // ForkJoinPool instrumentation
           rules.add(createTransformationRuleForEquals(MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0), FORK_JOIN_POOL, EXECUTE,
                           ForkJoinTaskProducer.class, false, false));  // Producer
           // Consumers on the task exec/run methods use invoked configs over "this" instead of
           // position configs.
           rules.add(createTransformationRuleForEquals(MIDCUtils.createInvokedDataGathererConfig(new String[] { "this" }), MAILBOX_EXECUTION_TASK, EXEC,
                           ForkJoinTaskConsumer.class, false, false));  // Consumer

           // Akka-specific instrumentation
           rules.add(createTransformationRuleForEquals(MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0), DISPATCHER, EXECUTE_TASK,
                           ForkJoinTaskProducer.class, false, false));  // Producer
           rules.add(createTransformationRuleForEquals(MIDCUtils.createInvokedDataGathererConfig(new String[] { "this" }), TASK_INVOCATION, RUN,
                           ForkJoinTaskConsumer.class, false, false));  // Consumer

           // Akka dispatch instrumentation
           rules.add(createTransformationRuleForEquals(MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 1), MAILBOX_CLASS, MAILBOX_ENQUEUE,
                           ActivityInProcessProducerInterceptor.class, false, false));  // Producer
           // Pairs with the Mailbox.enqueue producer, using activity interceptors rather than the
           // ForkJoin task interceptors. It is one of the two consumers that consume the payload
           // on lookup.
           rules.add(createTransformationRuleForEquals(MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0), ACTOR_CELL_CLASS, INVOKE_METHOD,
                           ActivityInProcessConsumerInterceptor.class, true, false));  // Consumer
        }

        return new RuleSet(RULE_CONTEXT_AKKA, rules);
    }

    /*
     * Creates a transformation rule for the class and method name that is supplied
     */
    private TransformationRule createTransformationRuleForEquals(final MethodInvocationDataGathererConfig dataGathererConfig, final String className, final String methodName,
                    final Class<? extends AMethodInterceptor> interceptor, boolean consumePayloadOnLookup, final boolean applyInstrumentationOnMethodEnd) {
        // The method name is matched with StringMatchBootType.EQUALS, so only methods with exactly
        // that name are instrumented.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        // Every rule passes false for applyInstrumentationOnMethodEnd and null as the last context
        // argument. The casts adapt the filter, interceptor class and context to
        // TransformationRule's parameter types.
        return new TransformationRule((ClassMethodFilter) classNameFilter, (Class) interceptor, (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig,
                        consumePayloadOnLookup, applyInstrumentationOnMethodEnd, null));
    }
}
