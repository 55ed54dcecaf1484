/*
 * Holds process-wide static state for instrumenting RabbitMQ and Spring AMQP message consumers:
 * one acceptor of each kind, one BCI rule applier per library, and the latest transaction and
 * service endpoint configs. The delegate calls initAcceptors while initialising its transaction
 * acceptor, pushes configs through the setters, then calls applyRules. applyRules rebuilds the
 * RabbitMQ rule set and then the Spring AMQP rule set. Interceptors reach the acceptors through
 * the static getters. Because all of this is static, every caller shares it, and each applier
 * stays bound to the engine passed when it was first created.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.NotBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqTxnAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.SpringAmqpConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.SpringAmqpTxnAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;

public class JMSEntryPointDelegateHelper
{
    private static final IADLogger logger = ADLoggerFactory.
        getLogger("com.fenvetra.JMSEntryPointDelegateHelper");
    
    /**
     * Both references start empty and are filled by initAcceptors; after that, a call with another
     * monitor leaves the existing acceptor in place.
     */
    private static final IAgentAtomicReference<RabbitMqTxnAcceptor> RABBIT_ACC_REF = new AgentAtomicReferenceImpl<RabbitMqTxnAcceptor>(null);
    private static final IAgentAtomicReference<SpringAmqpTxnAcceptor> SPRING_AMQP_ACC_REF = new AgentAtomicReferenceImpl<SpringAmqpTxnAcceptor>(null);


    /* RabbitMQ/Spring constants */
    private static final String MSG_LISTENER_INTERFACE = "org.springframework.amqp.core.MessageListener";
    /**
     * Spring AMQP types are given as class-name strings that the filters below match by name.
     */
    private static final String CHANNEL_AWARE_MSG_LISTENER_INTERFACE = "org.springframework.amqp.rabbit.core.ChannelAwareMessageListener";
    private static final String ABSTRACT_MSG_LISTENER_SUPERCLASS = "org.springframework.amqp.rabbit.listener.adapter.AbstractAdaptableMessageListener";
    private static final String MESSAGE_CLASS = "org.springframework.amqp.core.Message";
    private static final String CHANNEL_CLASS = "com.rabbitmq.client.Channel";

    /**
     * Created on the first applyRules with that call's engine and reused for every later rule set,
     * even if a later call passes a different engine.
     */
    private static BCIRuleApplier rabbitMqRuleApplier;
    private static BCIRuleApplier springAmqpRuleApplier;

    /**
     * Volatile, so a value set on one thread is visible to other threads; each is null until the
     * delegate first sets it.
     */
    private static volatile TransactionMatchPointConfig transactionMatchPointConfig;
    private static volatile ServiceEndPointConfiguration serviceEndPointConfig;

    public static void setTransactionMatchPointConfig(TransactionMatchPointConfig transactionMatchPointConfig)
    {
        JMSEntryPointDelegateHelper.transactionMatchPointConfig = transactionMatchPointConfig;
    }

    public static void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig)
    {
        JMSEntryPointDelegateHelper.serviceEndPointConfig = serviceEndPointConfig;
    }

    public static void initAcceptors(ITransactionMonitor transactionMonitor, TraceContextConfiguration traceContextConfiguration)
    {
        // An acceptor is created only while its reference is still null, so repeated calls keep
        // the first instance and the monitor it was built with.
        if (RABBIT_ACC_REF.get() == null) {
            RabbitMqTxnAcceptor acceptor = new RabbitMqTxnAcceptor(transactionMonitor, traceContextConfiguration);
            RABBIT_ACC_REF.set(acceptor);
        }

        if (SPRING_AMQP_ACC_REF.get() == null) {
            SpringAmqpTxnAcceptor acceptor = new SpringAmqpTxnAcceptor(transactionMonitor, traceContextConfiguration);
            SPRING_AMQP_ACC_REF.set(acceptor);
        }
    }

    public static RabbitMqTxnAcceptor getRabbitMqTransactionAcceptor()
    {
        return RABBIT_ACC_REF.get();
    }

    public static SpringAmqpTxnAcceptor getSpringAmqpTransactionAcceptor()
    {
        return SPRING_AMQP_ACC_REF.get();
    }

    public static void applyRules(IBCIEngineService bciEngine)
    {
        // RabbitMQ rules are applied before the Spring AMQP ones; each group has its own applier
        // and its own catch, so a retransform failure in the first is handled there and does not
        // stop the second.
        applyRabbitMqRules(bciEngine);
        applySpringAmqpRules(bciEngine);
    }

    /**
     * apply RabbitMQ consumer interceptors
     */
    private static void applyRabbitMqRules(IBCIEngineService bciEngine)
    {
        try
        {
            if ( null == rabbitMqRuleApplier ) {
                rabbitMqRuleApplier = new BCIRuleApplier(logger, bciEngine);
            }

            // Opens a new rule set; the rules passed to applyInterceptor until
            // finishApplyingNewSet belong to it.
            rabbitMqRuleApplier.startApplyingNewSet();

            // Registers the interceptor class under its own name before the rule that refers to it
            // is applied.
            InterceptorClassRegistryBoot.bindClass(RabbitMqConsumerInterceptor.class.getName(),
                RabbitMqConsumerInterceptor.class);

            // Matches void handleDelivery(String, Envelope, AMQP.BasicProperties, byte[]);
            // AMQP$BasicProperties is the binary name of the nested class.
            AMethodFilter methodFilter = MethodFilterGenerator.convert(new MethodInfo("handleDelivery",
                "void",
                new String[] {
                        "java.lang.String",
                        "com.rabbitmq.client.Envelope",
                        "com.rabbitmq.client.AMQP$BasicProperties",
                        "byte[]"}));

            // Pairs the method filter with a superclass-name match on DefaultConsumer, so only
            // consumer classes with that superclass are candidates.
            ClassMethodFilter filter = new MatchSuperClassNameFilter(
                "com.rabbitmq.client.DefaultConsumer",
                methodFilter);

            // Excludes Spring's BlockingQueueConsumer$InternalConsumer, which is named in internal
            // slash form; Spring AMQP listeners are handled by the separate rule set in
            // applySpringAmqpRules.
            filter.setBasicClassFilter(new NotBasicClassFilter(new SingleSpecifiedClassFilter("org/springframework/amqp/rabbit/listener/BlockingQueueConsumer$InternalConsumer")));

            TransformationRule rule = new TransformationRule(filter, RabbitMqConsumerInterceptor.class);
            rule.setBCIFixerExclude();
            rabbitMqRuleApplier.applyInterceptor(rule);
            rabbitMqRuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            // The failure is reported through the exception, with the method name as context, and
            // is not thrown to the caller; finishApplyingNewSet is skipped on this path.
            e.sendError(logger, JMSEntryPointDelegateHelper.class.getSimpleName() + ".applyRabbitMqRules()");
        }
    }

    /**
     * apply Spring AMQP consumer interceptors
     */
    private static void applySpringAmqpRules(IBCIEngineService bciEngine)
    {
        try
        {

            if ( null == springAmqpRuleApplier ) {
                springAmqpRuleApplier = new BCIRuleApplier(logger, bciEngine);
            }

            springAmqpRuleApplier.startApplyingNewSet();

            InterceptorClassRegistryBoot.bindClass(SpringAmqpConsumerInterceptor.class.getName(),
                SpringAmqpConsumerInterceptor.class);

            // Two method shapes are matched: onMessage(Message) and onMessage(Message, Channel),
            // both returning void.
            AMethodFilter oneParam = MethodFilterGenerator.convert(new MethodInfo("onMessage",
                "void",
                new String[] {
                    MESSAGE_CLASS}));

            AMethodFilter twoParams = MethodFilterGenerator.convert(new MethodInfo("onMessage",
                "void",
                new String[] {
                    MESSAGE_CLASS,
                    CHANNEL_CLASS}));

            // Four rules make up one set: MessageListener implementers with either shape,
            // ChannelAwareMessageListener implementers with the two-argument form, and
            // AbstractAdaptableMessageListener subclasses with the two-argument form.
            applySpringAmqpInterfaceRule(MSG_LISTENER_INTERFACE, oneParam);
            applySpringAmqpInterfaceRule(MSG_LISTENER_INTERFACE, twoParams);
            applySpringAmqpInterfaceRule(CHANNEL_AWARE_MSG_LISTENER_INTERFACE, twoParams);
            applySpringAmqpSuperClassRule(ABSTRACT_MSG_LISTENER_SUPERCLASS, twoParams);
            springAmqpRuleApplier.finishApplyingNewSet();

        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, JMSEntryPointDelegateHelper.class.getSimpleName() + ".applySpringAmqpRules()");
        }
    }

    private static void applySpringAmqpInterfaceRule(String className, AMethodFilter methodFilter)
    {
        // Depends on springAmqpRuleApplier having been created by applySpringAmqpRules, and is
        // called only between its startApplyingNewSet and finishApplyingNewSet.
        ClassMethodFilter filter = new MatchInterfaceFilter(className, methodFilter);
        TransformationRule rule = new TransformationRule(filter, SpringAmqpConsumerInterceptor.class);
        rule.setBCIFixerExclude();
        springAmqpRuleApplier.applyInterceptor(rule);
    }

    private static void applySpringAmqpSuperClassRule(String className, AMethodFilter methodFilter)
    {
        // Same as applySpringAmqpInterfaceRule, except that classes are matched by superclass name
        // instead of by interface.
        ClassMethodFilter filter = new MatchSuperClassNameFilter(className, methodFilter);
        TransformationRule rule = new TransformationRule(filter, SpringAmqpConsumerInterceptor.class);
        rule.setBCIFixerExclude();
        springAmqpRuleApplier.applyInterceptor(rule);
    }
}
