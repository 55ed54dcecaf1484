/*
 * Configures JMS monitoring for the agent by handing backend discovery settings to the JMS host
 * resolvers and, at start, registering bytecode transformation rules. These rules attach
 * interceptors to the send, publish, receive and connection-creation methods of JMS interfaces and
 * of several named provider classes. configureInternal feeds the resolvers, init subscribes to a
 * property change, and start must be given the BCI engine because each helper that registers rules
 * reads the stored field. Send and publish overloads without a destination argument go to
 * JMSExitPointInterceptor, while overloads taking a Destination, Queue or Topic go to
 * JMSExitPointWithDestinationInterceptor. A static volatile set of package names is replaced
 * whenever the rewriting property changes and is read through a static getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.GenericJMSHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSHostResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Acts both as the JMS exit-point delegate and as the listener for the rewriting-packages
 * property; the listener side is registered in init and writes static state shared by every
 * instance.
 */
public class JMSExitPointDelegate extends AExitPointDelegate implements MessagingEntryExitClasses,
        IServicePropertyListener {

    // Create logger
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSExitPointDelegate");

    /**
     * This is the name of a configuration property that lists packages allowed for rewriting.  The names
     * of the packages should be provided in a comma-separated format.
     */
    public static final String ALLOWED_FOR_REWRITING_PROPERTY = "jms-packages-allowed-for-rewriting";

    /**
     * Returned by getName to identify this delegate.
     */
    public static final String NAME = "JMSExitPointDelegate";
    /**
     * Return and parameter type names are plain strings handed to MethodInfo; INT, INT, LONG stand
     * for the delivery mode, priority and time-to-live arguments of the long JMS send and publish
     * overloads.
     */
    public static final String VOID = "void";
    public static final String INT = "int";
    public static final String LONG = "long";
    public static final String PUBLISH_METHOD = "publish";
    public static final String SEND_METHOD = "send";
    /**
     * Comma-separated method names used as INLIST match values; the rules built from these lists
     * name methods only and give no parameter types.
     */
    public static final String RECEIVE_METHODS = "receive, receiveNoWait";
    public static final String CONNECTION_METHODS = "createConnection, createQueueConnection," +
            " createTopicConnection, createContext";
    /**
     * Fully qualified parameter type names, added by the builders below in the order the
     * parameters appear in the targeted JMS methods.
     */
    public static final String DESTINATION_PARAM = "javax.jms.Destination";
    public static final String MESSAGE_PARAM = "javax.jms.Message";
    public static final String TOPIC_PARAM = "javax.jms.Topic";
    public static final String QUEUE_PARAM = "javax.jms.Queue";
    /** Completion listener parameter of asynchronous sends */
    public static final String COMPLETION_PARAM = "javax.jms.CompletionListener";

    /** BCI engine */
    private IBCIEngineService bciEngine;

    @Override
    protected void configureInternal(IExitPointConfiguration configuration, boolean initialize) {
        // Sized to the incoming list; it holds the very same config objects, each initialized in
        // place before being collected, so the configuration's own entries are changed too.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(
                configuration.getBackendDiscoveryConfig().size());
        // Each config is given the JMS identity options and identification property map before
        // use; with an empty config list the resolvers simply receive an empty list.
        for (AgentBackendDiscoveryConfig config : configuration.getBackendDiscoveryConfig()) {
            // initialize the passed in config with the discovered configs and identification options
            config.init(DefaultBackendDiscoveryConfigs.JAVA_JMS_BACKEND_IDENTITY_OPTIONS,
                    AgentBackendDiscoveryConfigDefaults.JMS_IDENTIFICATION_PROPERTIES_MAP);
            newConfigs.add(config);
        }

        // Discovery config for JMS hosts
        JMSHostResolver.getInstance().setDiscoveryConfig(newConfigs, initialize);
        // Both resolvers are given the same list and the same initialize flag, the first through
        // its singleton and the second through a static setter.
        GenericJMSHostResolver.setDiscoveryConfigStatic(newConfigs, initialize);
    }

    /**
     * Only registers for changes; packagesWhichAllowRewriting keeps its initial empty set until
     * servicePropertyChanged is called for the property.
     */
    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        // initialize for configuration changes
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
                ALLOWED_FOR_REWRITING_PROPERTY, this);
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
                      boolean isConstructorMode) {
        // Must be stored before the helpers run: they read this field, not the parameter, and with
        // a null field the first registerTransformationRule call would throw NullPointerException.
        this.bciEngine = bciEngine;
        // Send rules come first, then receive rules, the receive entry marker and the
        // connection-factory rules; send interceptor instances are bound inside
        // addInterceptorForSend before its rules are registered.
        addInterceptorForSend();
        addInterceptorForReceive();
        addJMSReceiveEntryMarkers();
        addInterceptorsForConnectionFactory();
    }

    private void addJMSReceiveEntryMarkers() {
        // Binds a new marker instance through the fast-interceptor registry; no transformation
        // rule is registered here.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JMSEntryMarkerInterceptor());
    }

    /**
     * Registers one rule per factory interface (generic, queue and topic), each matching the
     * CONNECTION_METHODS names and wired to ThrowableInterceptor.
     */
    private void addInterceptorsForConnectionFactory() {
        MatchInterfaceFilter ic = new MatchInterfaceFilter("javax.jms.ConnectionFactory",
                new StringMatchBoot(StringMatchBootType.INLIST, CONNECTION_METHODS));
        TransformationRule rule0 = new TransformationRule(ic, ThrowableInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule0);

        MatchInterfaceFilter ic1 = new MatchInterfaceFilter("javax.jms.QueueConnectionFactory",
                new StringMatchBoot(StringMatchBootType.INLIST, CONNECTION_METHODS));
        TransformationRule rule1 = new TransformationRule(ic1, ThrowableInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule1);

        MatchInterfaceFilter ic2 = new MatchInterfaceFilter("javax.jms.TopicConnectionFactory",
                new StringMatchBoot(StringMatchBootType.INLIST, CONNECTION_METHODS));
        TransformationRule rule2 = new TransformationRule(ic2, ThrowableInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule2);
    }

    private void addInterceptorForReceive() {

        // Binds the receive interceptor class under its fully qualified name in the boot registry
        // before the receive rules that name it are registered.
        InterceptorClassRegistryBoot.bindClass(JMSReceiveExitPointInterceptor.class.getName(),
                JMSReceiveExitPointInterceptor.class);

        // interface based

        MatchInterfaceFilter ic = new MatchInterfaceFilter("javax.jms.MessageConsumer", new StringMatchBoot(
                StringMatchBootType.INLIST, RECEIVE_METHODS));
        // The same RECEIVE_METHODS names are applied to MessageConsumer, its queue and topic
        // sub-interfaces below, and the JMS 2.0 JMSConsumer.
        TransformationRule messageRcvrRule = new TransformationRule(ic, JMSReceiveExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageRcvrRule);

        MatchInterfaceFilter ic1 = new MatchInterfaceFilter("javax.jms.QueueReceiver", new StringMatchBoot(
                StringMatchBootType.INLIST, RECEIVE_METHODS));
        TransformationRule messageRcvrRule1 = new TransformationRule(ic1, JMSReceiveExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageRcvrRule1);

        MatchInterfaceFilter ic2 = new MatchInterfaceFilter("javax.jms.TopicSubscriber", new StringMatchBoot(
                StringMatchBootType.INLIST, RECEIVE_METHODS));
        TransformationRule messageRcvrRule2 = new TransformationRule(ic2, JMSReceiveExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageRcvrRule2);


        MatchInterfaceFilter jmsc = new MatchInterfaceFilter("javax.jms.JMSConsumer", new StringMatchBoot(
                StringMatchBootType.INLIST, RECEIVE_METHODS));
        TransformationRule jmsConsumerRcvr = new TransformationRule(jmsc, JMSReceiveExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(jmsConsumerRcvr);

        // implementation based

        // Qpid
        MatchClassNameFilter qpidConsumerFilter = new MatchClassNameFilter(
                "org.apache.qpid.client.BasicMessageConsumer", new StringMatchBoot(
                        StringMatchBootType.INLIST, RECEIVE_METHODS));
        // Class-name rules target concrete consumer classes directly, in addition to the interface
        // rules above.
        TransformationRule qpidRules = new TransformationRule(qpidConsumerFilter,
                JMSReceiveExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(qpidRules);

        // ActiveMQ
        MatchClassNameFilter amqMQConsumerFilter = new MatchClassNameFilter(
                "org.apache.activemq.ActiveMQMessageConsumer", new StringMatchBoot(StringMatchBootType.INLIST,
                RECEIVE_METHODS));
        TransformationRule amqRcvRule = new TransformationRule(amqMQConsumerFilter,
                JMSReceiveExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(amqRcvRule);

    }

    @Override
    public void stop() {
        // Stopping is not supported; any call ends in UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    private void addInterceptorForSend() {

        // interceptors which need injections.
        ServiceComponent dagger = LifeCycleManager.getInjector();

        // Without an injector the two send interceptor instances are not bound, yet every rule
        // below is still registered.
        if (dagger != null) {
            // Bind interceptor instances for JMS MessageProducers
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jmsExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jmsExitPointWithDestinationInterceptor());
        }

        // getSendMethodInfo builds a new list on every call, so each filter owns its MethodInfo
        // objects; this matters because getAsyncSendMethodInfo appends to the objects it is
        // handed.
        MatchInterfaceFilter ic = new MatchInterfaceFilter("javax.jms.MessageProducer", getSendMethodInfo());
        TransformationRule messageProducerRule = new TransformationRule(ic, JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRule);

        // The same two destination-free send signatures are applied to the WebSphere producer
        // interface and then to the Qpid and WebLogic producer classes by name.
        ic = new MatchInterfaceFilter("com.ibm.websphere.sib.api.jms.JmsMsgProducer", getSendMethodInfo());
        final TransformationRule messageProducerRuleWs = new TransformationRule(ic, JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleWs);

        // Qpid bcf
        MatchClassNameFilter qpidProducerFilter = new MatchClassNameFilter(
                "org.apache.qpid.client.BasicMessageProducer", getSendMethodInfo());
        TransformationRule qpidProducerRule = new TransformationRule(qpidProducerFilter,
                JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(qpidProducerRule);

        // Weblogic bcf
        MatchClassNameFilter messageProducerIntfFilterWL = new MatchClassNameFilter(
                "weblogic.jms.client.WLProducerImpl", getSendMethodInfo());
        TransformationRule messageProducerRuleWL = new TransformationRule(messageProducerIntfFilterWL,
                JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleWL);

        // asynchronous send with completion listener
        ic = new MatchInterfaceFilter("javax.jms.MessageProducer", getAsyncSendMethodInfo(getSendMethodInfo()));
        // getAsyncSendMethodInfo turns send(Message) into send(Message, CompletionListener) and
        // send(Message, int, int, long) into send(Message, int, int, long, CompletionListener),
        // both routed to JMSExitPointInterceptor.
        TransformationRule messageProducerRule20 = new TransformationRule(ic, JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRule20);

        // common interceptor for send with destination

        // interfaces
        ic = new MatchInterfaceFilter("javax.jms.MessageProducer", getAsyncSendMethodInfo(getSendMethodsWithDestinations()));
        // Here the destination overloads gain the listener, giving send(Destination, Message,
        // CompletionListener) and send(Destination, Message, int, int, long, CompletionListener),
        // routed to the destination-aware interceptor.
        TransformationRule messageProducerWithDestinationsRule = new TransformationRule(ic,
                JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerWithDestinationsRule);

        // JMSProducer is matched only on the two-argument send(Destination, Message) signature.
        ic = new MatchInterfaceFilter("javax.jms.JMSProducer", getSimpleSendMethodInfo());
        final TransformationRule simpleMessageProducerRule = new TransformationRule(ic, JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(simpleMessageProducerRule);

        // Synchronous destination overloads for MessageProducer; a fresh list is built here, so
        // the CompletionListener appended for the async rule above does not appear in these
        // signatures.
        ic = new MatchInterfaceFilter("javax.jms.MessageProducer", getSendMethodsWithDestinations());
        TransformationRule messageProducerRuleWithDestinations = new TransformationRule(ic,
                JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleWithDestinations);

        ic = new MatchInterfaceFilter("com.ibm.websphere.sib.api.jms.JmsMsgProducer", getSendMethodsWithDestinations());
        final TransformationRule messageProducerRuleWsWithDestinations = new TransformationRule(ic, JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleWsWithDestinations);

        // Qpid
        qpidProducerFilter = new MatchClassNameFilter("org.apache.qpid.client.BasicMessageProducer", getSendMethodsWithDestinations());
        qpidProducerRule = new TransformationRule(qpidProducerFilter, JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(qpidProducerRule);

        // Weblogic bcf
        messageProducerIntfFilterWL = new MatchClassNameFilter("weblogic.jms.client.WLProducerImpl", getSendMethodsWithDestinations());
        messageProducerRuleWL = new TransformationRule(messageProducerIntfFilterWL, JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleWL);

        // Publisher support
        ic = new MatchInterfaceFilter("javax.jms.MessageProducer", getPublishMethodInfo());
        // Reassigning earlier local variables creates a new filter and rule each time; rules
        // already registered keep the objects they were given.
        messageProducerRule20 = new TransformationRule(ic, JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRule20);

        ic = new MatchInterfaceFilter("com.ibm.websphere.sib.api.jms.JmsMsgProducer", getPublishMethodInfo());
        messageProducerRule20 = new TransformationRule(ic, JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRule20);

        qpidProducerFilter = new MatchClassNameFilter("org.apache.qpid.client.BasicMessageProducer", getPublishMethodInfo());
        qpidProducerRule = new TransformationRule(qpidProducerFilter, JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(qpidProducerRule);

        MatchClassNameFilter messageProducerFilterPubWL = new MatchClassNameFilter("weblogic.jms.client.WLProducerImpl", getPublishMethodInfo());
        TransformationRule messageProducerRulePubWL = new TransformationRule(messageProducerFilterPubWL, JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRulePubWL);

        // Publish overloads taking a Topic go to the destination-aware interceptor, mirroring the
        // send pattern across MessageProducer, the WebSphere interface, Qpid and WebLogic.
        ic = new MatchInterfaceFilter("javax.jms.MessageProducer", getPublishMethodsWithDestinations());
        TransformationRule messageProducerRulePub = new TransformationRule(ic, JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRulePub);

        ic = new MatchInterfaceFilter("com.ibm.websphere.sib.api.jms.JmsMsgProducer", getPublishMethodsWithDestinations());
        TransformationRule messageProducerRulePubWs = new TransformationRule(ic, JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRulePubWs);

        qpidProducerFilter = new MatchClassNameFilter("org.apache.qpid.client.BasicMessageProducer", getPublishMethodsWithDestinations());
        qpidProducerRule = new TransformationRule(qpidProducerFilter, JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(qpidProducerRule);

        messageProducerFilterPubWL = new MatchClassNameFilter("weblogic.jms.client.WLProducerImpl", getPublishMethodsWithDestinations());
        messageProducerRulePubWL = new TransformationRule(messageProducerFilterPubWL, JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRulePubWL);

        MatchInterfaceFilter topicIntfFilter = new MatchInterfaceFilter("javax.jms.TopicPublisher",
                getPublishMethodInfo());
        // TopicPublisher gets both publish groups: destination-free overloads to
        // JMSExitPointInterceptor and Topic overloads to JMSExitPointWithDestinationInterceptor.
        TransformationRule topicPublisherRule = new TransformationRule(topicIntfFilter,
                JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(topicPublisherRule);

        topicIntfFilter = new MatchInterfaceFilter("javax.jms.TopicPublisher", getPublishMethodsWithDestinations());
        TransformationRule topicPublisherRuleWDest = new TransformationRule(topicIntfFilter,
                JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(topicPublisherRuleWDest);

        // for queue send

        MatchInterfaceFilter queueIntfFilter = new MatchInterfaceFilter("javax.jms.QueueSender", getSendMethodInfo());
        // QueueSender gets the destination-free send overloads and, next, the Queue-typed
        // overloads from getSendMethodsWithQueues instead of the Destination-typed ones.
        TransformationRule queueSenderRule = new TransformationRule(queueIntfFilter, JMSExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(queueSenderRule);

        queueIntfFilter = new MatchInterfaceFilter("javax.jms.QueueSender", getSendMethodsWithQueues());
        TransformationRule queueSenderRuleWQueues = new TransformationRule(queueIntfFilter,
                JMSExitPointWithDestinationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(queueSenderRuleWQueues);
    }

    private List<MethodInfo> getAsyncSendMethodInfo(List<MethodInfo> methods) {
        // Appends COMPLETION_PARAM to every MethodInfo in place and returns the same list; callers
        // pass a freshly built list so no other rule's signatures change, and an empty list comes
        // back unchanged.
        for (int i = 0; i < methods.size(); i++) {
            methods.get(i).addParam(COMPLETION_PARAM);
        }

        return methods;
    }

    private List<MethodInfo> getSendMethodsWithDestinations() {
        // Builds send(Destination, Message, int, int, long) and send(Destination, Message), adding
        // parameters in signature order.
        List<MethodInfo> sendMethods = new ArrayList<MethodInfo>(2);
        MethodInfo sendMethod = new MethodInfo(SEND_METHOD, VOID);
        sendMethod.addParam(DESTINATION_PARAM);
        sendMethod.addParam(MESSAGE_PARAM);
        sendMethod.addParam(INT);
        sendMethod.addParam(INT);
        sendMethod.addParam(LONG);

        sendMethods.add(sendMethod);

        MethodInfo sendMethod1 = new MethodInfo(SEND_METHOD, VOID);
        sendMethod1.addParam(DESTINATION_PARAM);
        sendMethod1.addParam(MESSAGE_PARAM);

        sendMethods.add(sendMethod1);

        return sendMethods;
    }

    private List<MethodInfo> getSendMethodsWithQueues() {
        // Same two shapes as getSendMethodsWithDestinations, with Queue in place of Destination as
        // the first parameter.
        List<MethodInfo> sendMethods = new ArrayList<MethodInfo>(2);
        MethodInfo sendMethod = new MethodInfo(SEND_METHOD, VOID);
        sendMethod.addParam(QUEUE_PARAM);
        sendMethod.addParam(MESSAGE_PARAM);
        sendMethod.addParam(INT);
        sendMethod.addParam(INT);
        sendMethod.addParam(LONG);

        sendMethods.add(sendMethod);

        MethodInfo sendMethod1 = new MethodInfo(SEND_METHOD, VOID);
        sendMethod1.addParam(QUEUE_PARAM);
        sendMethod1.addParam(MESSAGE_PARAM);

        sendMethods.add(sendMethod1);

        return sendMethods;
    }

    private List<MethodInfo> getPublishMethodsWithDestinations() {
        // Builds publish(Topic, Message, int, int, long) and publish(Topic, Message); the local
        // names say send but the method name is PUBLISH_METHOD.
        List<MethodInfo> publishMethods = new ArrayList<MethodInfo>(2);
        MethodInfo sendMethod = new MethodInfo(PUBLISH_METHOD, VOID);
        sendMethod.addParam(TOPIC_PARAM);
        sendMethod.addParam(MESSAGE_PARAM);
        sendMethod.addParam(INT);
        sendMethod.addParam(INT);
        sendMethod.addParam(LONG);

        publishMethods.add(sendMethod);

        MethodInfo sendMethod1 = new MethodInfo(PUBLISH_METHOD, VOID);
        sendMethod1.addParam(TOPIC_PARAM);
        sendMethod1.addParam(MESSAGE_PARAM);

        publishMethods.add(sendMethod1);

        return publishMethods;
    }

    private List<MethodInfo> getSimpleSendMethodInfo() {
        // A one-element list holding only send(Destination, Message), used for the JMSProducer
        // rule.
        List<MethodInfo> sendMethods = new ArrayList<MethodInfo>(1);
        MethodInfo sendMethodOne = new MethodInfo(SEND_METHOD, VOID);
        sendMethodOne.addParam(DESTINATION_PARAM);
        sendMethodOne.addParam(MESSAGE_PARAM);
        sendMethods.add(sendMethodOne);
        return sendMethods;
    }

    private List<MethodInfo> getSendMethodInfo() {
        // Builds send(Message) and send(Message, int, int, long), the overloads whose destination
        // is fixed on the producer.
        List<MethodInfo> sendMethods = new ArrayList<MethodInfo>(2);
        MethodInfo sendMethodOne = new MethodInfo(SEND_METHOD, VOID);
        sendMethodOne.addParam(MESSAGE_PARAM);
        sendMethods.add(sendMethodOne);
        MethodInfo sendMethodTwo = new MethodInfo(SEND_METHOD, VOID);
        sendMethodTwo.addParam(MESSAGE_PARAM);
        sendMethodTwo.addParam(INT);
        sendMethodTwo.addParam(INT);
        sendMethodTwo.addParam(LONG);
        sendMethods.add(sendMethodTwo);
        return sendMethods;
    }

    private List<MethodInfo> getPublishMethodInfo() {
        // Builds publish(Message) and publish(Message, int, int, long), the publish counterparts
        // of getSendMethodInfo.
        List<MethodInfo> sendMethods = new ArrayList<MethodInfo>(2);
        MethodInfo publishMethodOne = new MethodInfo(PUBLISH_METHOD, VOID);
        publishMethodOne.addParam(MESSAGE_PARAM);
        sendMethods.add(publishMethodOne);
        MethodInfo publishMethodTwo = new MethodInfo(PUBLISH_METHOD, VOID);
        publishMethodTwo.addParam(MESSAGE_PARAM);
        publishMethodTwo.addParam(INT);
        publishMethodTwo.addParam(INT);
        publishMethodTwo.addParam(LONG);
        sendMethods.add(publishMethodTwo);
        return sendMethods;
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        // Other property names are ignored; a matching change assigns a newly parsed set to the
        // volatile field rather than editing the current one, so a caller already holding the old
        // set keeps that reference.
        if  (propertyName.equals(ALLOWED_FOR_REWRITING_PROPERTY)) {
            packagesWhichAllowRewriting = StringOperations.parseCommaSeparatedStringAsSet(newPropertyValue);
        }
    }

    /** The set of packages that allow rewriting */
    private static volatile Set<String> packagesWhichAllowRewriting = Collections.emptySet();

    /** @return the set of packages that allow rewriting. */
    public static Set<String> getPackagesWhichAllowRewriting() {
        // Returns the current reference without copying; because the field is static, every caller
        // sees the value last written by any listener call, or the empty set before the first one.
        return packagesWhichAllowRewriting;
    }

    @Override
    protected String getName() {
        // Supplies NAME as this delegate's name to the base class.
        return NAME;
    }
}
