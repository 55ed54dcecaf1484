/*
 * Adds the Axon 3.1 bytecode transformation rules to a caller-supplied set. addRules31x adds two
 * exit rules, which route both CommandBusConnector.send overloads to Axon31xExitInterceptor, and
 * then seven in-process activity rules. Of those seven, three are producers
 * (AsynchronousCommandBus.handle, DisruptorCommandBus.dispatch, and the callback side of
 * EventPublisher.processPublication) and four are consumers (SimpleCommandBus.handle,
 * AggregateAnnotationCommandHandler.handle, the message side of processPublication, and
 * EventPublisher$ReportResultTask.run). The in-process rules are built by AxonExitRules helpers,
 * which read a value either from a positional argument or from the invoked object, through a
 * getter chain from AxonConstants. The set is mutated in place, and rules that are equal under
 * TransformationRule's equality collapse into one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;

import java.util.Set;

class Axon31xExitRules {
    static void addRules31x(Set<TransformationRule> rules) {
        addExitRules31x(rules);
        addCommandBusInprocessRules31x(rules);
    }

    /**
     * Method matching uses the name plus the exact parameter type list, so each send overload
     * needs its own rule. Unlike the in-process rules, these filters are given an interface name
     * rather than a concrete class.
     */
    private static void addExitRules31x(Set<TransformationRule> rules) {
        // send with callback
        // org.axonframework.commandhandling.distributed.CommandBusConnector::send(org.axonframework.commandhandling.distributed.Member, org.axonframework.commandhandling.CommandMessage, org.axonframework.commandhandling.CommandCallback)
        String t2MethodName = "send";
        // The three-argument overload, with a CommandCallback.
        String[] t2ParamsTypes = new String[]{"org.axonframework.commandhandling.distributed.Member", "org.axonframework.commandhandling.CommandMessage", "org.axonframework.commandhandling.CommandCallback"};
        MethodInfo t2MethodInfo = new MethodInfo(t2MethodName, t2ParamsTypes);
        MatchInterfaceFilter t2filter = new MatchInterfaceFilter("org.axonframework.commandhandling.distributed.CommandBusConnector", t2MethodInfo);
        TransformationRule t2Rule = new TransformationRule(t2filter, Axon31xExitInterceptor.class);
        rules.add(t2Rule);

        // send without callback
        // org.axonframework.commandhandling.distributed.CommandBusConnector::send(org.axonframework.commandhandling.distributed.Member, org.axonframework.commandhandling.CommandMessage)
        String t1MethodName = "send";
        // The two-argument overload. In both overloads the CommandMessage sits at index 1, which
        // is where the exit interceptor writes its headers.
        String[] t1ParamsTypes = new String[]{"org.axonframework.commandhandling.distributed.Member", "org.axonframework.commandhandling.CommandMessage"};
        MethodInfo t1MethodInfo = new MethodInfo(t1MethodName, t1ParamsTypes);
        MatchInterfaceFilter t1filter = new MatchInterfaceFilter("org.axonframework.commandhandling.distributed.CommandBusConnector", t1MethodInfo);
        TransformationRule t1Rule = new TransformationRule(t1filter, Axon31xExitInterceptor.class);
        rules.add(t1Rule);
    }

    /**
     * The helpers take the argument index first, then the getter chain, a flag, the filter and the
     * interceptor class, and in two calls an extra trailing integer. Index 0 here is the
     * CommandMessage for each bus method and for the aggregate handler.
     */
    private static void addCommandBusInprocessRules31x(Set<TransformationRule> rules) {
        // AsynchronousCommandBus::handle producer rule match
        String t1MethodName = "handle";
        String[] t1ParamsTypes = new String[]{"org.axonframework.commandhandling.CommandMessage", "org.axonframework.messaging.MessageHandler", "org.axonframework.commandhandling.CommandCallback"};
        MethodInfo t1MethodInfo = new MethodInfo(t1MethodName, t1ParamsTypes);
        MatchClassNameFilter t1filter = new MatchClassNameFilter("org.axonframework.commandhandling.AsynchronousCommandBus", t1MethodInfo);
        // Producer side for the asynchronous bus; it reads from argument 0 through
        // THIS_GETTER_CHAIN.
        TransformationRule t1Rule = AxonExitRules.createInProcessActivityRuleUsingPositionalGatherer(
                0,
                AxonConstants.THIS_GETTER_CHAIN,
                true,
                t1filter,
                ActivityInProcessProducerInterceptor.class
        );
        rules.add(t1Rule);

        // SimpleCommandBus::handle  consumer rule match
        String t2MethodName = "handle";
        String[] t2ParamsTypes = new String[]{"org.axonframework.commandhandling.CommandMessage", "org.axonframework.messaging.MessageHandler", "org.axonframework.commandhandling.CommandCallback"};
        MethodInfo t2MethodInfo = new MethodInfo(t2MethodName, t2ParamsTypes);
        MatchClassNameFilter t2filter = new MatchClassNameFilter("org.axonframework.commandhandling.SimpleCommandBus", t2MethodInfo);
        // Consumer side, with the same three-parameter handle signature as the asynchronous bus
        // but matched on SimpleCommandBus.
        TransformationRule t2Rule = AxonExitRules.createInProcessActivityRuleUsingPositionalGatherer(
                0,
                AxonConstants.THIS_GETTER_CHAIN,
                true,
                t2filter,
                ActivityInProcessConsumerInterceptor.class
        );
        rules.add(t2Rule);

        // DisruptorCommandBus::dispatch  producer rule match
        String t3MethodName = "dispatch";
        String[] t3ParamsTypes = new String[]{"org.axonframework.commandhandling.CommandMessage", "org.axonframework.commandhandling.CommandCallback"};
        MethodInfo t3MethodInfo = new MethodInfo(t3MethodName, t3ParamsTypes);
        MatchClassNameFilter t3filter = new MatchClassNameFilter("org.axonframework.commandhandling.disruptor.DisruptorCommandBus", t3MethodInfo);
        // dispatch takes only (CommandMessage, CommandCallback), so its signature differs from the
        // handle rules even though it also reads argument 0.
        TransformationRule t3Rule = AxonExitRules.createInProcessActivityRuleUsingPositionalGatherer(
                0,
                AxonConstants.THIS_GETTER_CHAIN,
                true,
                t3filter,
                ActivityInProcessProducerInterceptor.class
        );
        rules.add(t3Rule);

        // AggregateAnnotationCommandHandler   consumer rule match
        String t4MethodName = "handle";
        String[] t4ParamsTypes = new String[]{"org.axonframework.commandhandling.CommandMessage"};
        MethodInfo t4MethodInfo = new MethodInfo(t4MethodName, t4ParamsTypes);
        MatchClassNameFilter t4filter = new MatchClassNameFilter("org.axonframework.commandhandling.AggregateAnnotationCommandHandler", t4MethodInfo);
        // This is the only rule in this method that passes false as the third argument; every
        // other rule passes true.
        TransformationRule t4Rule = AxonExitRules.createInProcessActivityRuleUsingPositionalGatherer(
                0,
                AxonConstants.THIS_GETTER_CHAIN,
                false,
                t4filter,
                ActivityInProcessConsumerInterceptor.class
        );
        rules.add(t4Rule);

        // EventPublisher.processPublication  parameterized the message
        String pPublisherMessageMethodName = "processPublication";
        String[] pPublisherMessageParamsTypes = new String[]{"org.axonframework.commandhandling.disruptor.CommandHandlingEntry", "org.axonframework.commandhandling.disruptor.DisruptorUnitOfWork", "java.lang.String"};
        MethodInfo pPublisherMessageMethodInfo = new MethodInfo(pPublisherMessageMethodName, pPublisherMessageParamsTypes);
        MatchClassNameFilter pPublisherMessageFilter = new MatchClassNameFilter("org.axonframework.commandhandling.disruptor.EventPublisher", pPublisherMessageMethodInfo);
        // processPublication receives two rules with identical filters. This one is a consumer
        // that reads argument 0, the CommandHandlingEntry, through
        // PROCESSING_CONTEXT_MESSAGE_GETTER_CHAIN, with trailing argument 1.
        TransformationRule tPublisherMessageRule = AxonExitRules.createInProcessActivityRuleUsingPositionalGatherer(0,
                AxonConstants.PROCESSING_CONTEXT_MESSAGE_GETTER_CHAIN,
                true,
                pPublisherMessageFilter,
                ActivityInProcessConsumerInterceptor.class,
                1
        );
        rules.add(tPublisherMessageRule);

        // EventPublisher.processPublication  parameterized the callback
        String pPublisherCallbackMethodName = "processPublication";
        String[] pPublisherCallbackParamsTypes = new String[]{"org.axonframework.commandhandling.disruptor.CommandHandlingEntry", "org.axonframework.commandhandling.disruptor.DisruptorUnitOfWork", "java.lang.String"};
        MethodInfo pPublisherCallbackMethodInfo = new MethodInfo(pPublisherCallbackMethodName, pPublisherCallbackParamsTypes);
        MatchClassNameFilter pPublisherCallbackFilter = new MatchClassNameFilter("org.axonframework.commandhandling.disruptor.EventPublisher", pPublisherCallbackMethodInfo);
        // The second rule on the same method is a producer that reads the same argument through
        // CALLBACK_GETTER_CHAIN with trailing argument 0. It differs from the previous rule in
        // chain, interceptor and trailing value, which keeps the two distinct in the set.
        TransformationRule tPublisherCallbackRule = AxonExitRules.createInProcessActivityRuleUsingPositionalGatherer(0,
                AxonConstants.CALLBACK_GETTER_CHAIN,
                true,
                pPublisherCallbackFilter,
                ActivityInProcessProducerInterceptor.class,
                0
        );
        rules.add(tPublisherCallbackRule);

        // EventPublisher$ReportResultTask.run
        String pResultProcessingRunMethodName = "run";
        // run() takes no arguments, so the empty array matches only the no-argument overload.
        String[] pResultProcessingRunParamsTypes = new String[]{};
        MethodInfo pResultProcessingRunMethodInfo = new MethodInfo(pResultProcessingRunMethodName, pResultProcessingRunParamsTypes);
        // The $ is the binary name of the nested class, the form in which the class name is given
        // to this filter.
        MatchClassNameFilter pResultProcessingRunFilter = new MatchClassNameFilter("org.axonframework.commandhandling.disruptor.EventPublisher$ReportResultTask", pResultProcessingRunMethodInfo);
        // With no argument to read, the invoked-object gatherer applies CALLBACK_GETTER_CHAIN to
        // the ReportResultTask instance itself. This is the same chain the producer rule above
        // applies to the CommandHandlingEntry.
        TransformationRule tResultProcessingRunRule = AxonExitRules.createInProcessActivityRuleUsingInvokedGatherer(AxonConstants.CALLBACK_GETTER_CHAIN,
                true,
                pResultProcessingRunFilter,
                ActivityInProcessConsumerInterceptor.class
        );
        rules.add(tResultProcessingRunRule);

    }
}
