/*
 * Builds the bytecode transformation rules for Axon 2.4.x command handling. addRules24x adds one
 * exit rule that routes CommandBusConnector sends to Axon24xExitInterceptor. It also adds five
 * in-process activity rules marking where commands are produced and consumed:
 * AsynchronousCommandBus, SimpleCommandBus, AggregateAnnotationCommandHandler and two on the
 * disruptor EventPublisher. All rules go into the caller's set, so adding an equal rule twice has
 * no effect.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;

import java.util.Set;

public class Axon24xExitRules {

  /**
   * Adds the Axon 2.4.x exit rule and the in-process command bus rules.
   */
  static void addRules24x(Set<TransformationRule> rules) {
    addExitRules24x(rules);
    addCommandBusInprocessRules24x(rules);
  }

  private static void addExitRules24x(Set<TransformationRule> rules) {
    // The parameter type names must match the send signature exactly, since Axon24xExitInterceptor
    // reads the command message from index 1 of these parameters.
    MethodInfo methodInfo = new MethodInfo("send",
        new String[] { "java.lang.String",
            "org.axonframework.commandhandling.CommandMessage",
            "org.axonframework.commandhandling.CommandCallback" });

    // This filter names the interface CommandBusConnector together with the send method, while the
    // in-process rules below each name a concrete class.
    MatchInterfaceFilter axonFilter = new MatchInterfaceFilter(
        "org.axonframework.commandhandling.distributed.CommandBusConnector",
        methodInfo);

    TransformationRule rule = new TransformationRule(axonFilter,
        Axon24xExitInterceptor.class);
    rules.add(rule);
  }

  private static void addCommandBusInprocessRules24x(Set<TransformationRule> rules) {
    //AsynchronousCommandBus producer
    MethodInfo methodInfo = new MethodInfo("doDispatch",
        new String[] {
            "org.axonframework.commandhandling.CommandMessage",
            "org.axonframework.commandhandling.CommandCallback" });
    MatchClassNameFilter filter = new MatchClassNameFilter(
        "org.axonframework.commandhandling.AsynchronousCommandBus", methodInfo);
    // AsynchronousCommandBus.doDispatch is marked as a producer and SimpleCommandBus.doDispatch,
    // with the same signature, as a consumer. Both pass 0, THIS_GETTER_CHAIN and true to the same
    // factory method.
    rules.add(AxonExitRules
        .createInProcessActivityRuleUsingPositionalGatherer(0,
            AxonConstants.THIS_GETTER_CHAIN, true,
            filter, ActivityInProcessProducerInterceptor.class));
    //SimpleCommandBus consumer
    methodInfo = new MethodInfo("doDispatch",
        new String[] {
            "org.axonframework.commandhandling.CommandMessage",
            "org.axonframework.commandhandling.CommandCallback" });
    filter = new MatchClassNameFilter(
        "org.axonframework.commandhandling.SimpleCommandBus", methodInfo);
    rules.add(AxonExitRules
        .createInProcessActivityRuleUsingPositionalGatherer(0,
            AxonConstants.THIS_GETTER_CHAIN, true,
            filter, ActivityInProcessConsumerInterceptor.class));
    //AggregateAnnotationCommandHandler consumer
    methodInfo = new MethodInfo("handle",
        new String[] {
            "org.axonframework.commandhandling.CommandMessage",
            "org.axonframework.unitofwork.UnitOfWork" });
    filter = new MatchClassNameFilter(
        "org.axonframework.commandhandling.annotation.AggregateAnnotationCommandHandler",
        methodInfo);
    // This consumer rule is the only one here that passes false for the boolean argument.
    rules.add(AxonExitRules
        .createInProcessActivityRuleUsingPositionalGatherer(0,
            AxonConstants.THIS_GETTER_CHAIN, false,
            filter, ActivityInProcessConsumerInterceptor.class));
    //DisruptorCommandBus
    //  consumer
    methodInfo = new MethodInfo("processPublication",
        new String[] {
            "org.axonframework.commandhandling.disruptor.CommandHandlingEntry",
            "org.axonframework.commandhandling.disruptor.DisruptorUnitOfWork",
            "java.lang.Object" });
    filter = new MatchClassNameFilter(
        "org.axonframework.commandhandling.disruptor.EventPublisher",
        methodInfo);
    // EventPublisher.processPublication gets two rules with identical filters. One is a consumer
    // using COMMAND_GETTER_CHAIN with a trailing 1, and the other is a producer using
    // CALLBACK_GETTER_CHAIN with a trailing 0.
    rules.add(AxonExitRules
        .createInProcessActivityRuleUsingPositionalGatherer(0,
            AxonConstants.COMMAND_GETTER_CHAIN, true,
            filter, ActivityInProcessConsumerInterceptor.class,
            1));
    //  producer
    methodInfo = new MethodInfo("processPublication",
        new String[] {
            "org.axonframework.commandhandling.disruptor.CommandHandlingEntry",
            "org.axonframework.commandhandling.disruptor.DisruptorUnitOfWork",
            "java.lang.Object" });
    filter = new MatchClassNameFilter(
        "org.axonframework.commandhandling.disruptor.EventPublisher",
        methodInfo);
    rules.add(AxonExitRules
        .createInProcessActivityRuleUsingPositionalGatherer(0,
            AxonConstants.CALLBACK_GETTER_CHAIN, true,
            filter,
            ActivityInProcessProducerInterceptor.class, 0));
  }
}
