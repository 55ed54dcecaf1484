/*
 * Hooks the agent into the put and get methods of the MQ client classes MQQueue and MQDestination,
 * and keeps the MQ host resolver's backend discovery settings up to date. start registers the put
 * rules and then the get rules with the bytecode engine. Each rule pairs a class-name filter and a
 * list of method signatures with an interceptor class. Before its rules are registered, each group
 * binds the matching interceptor instances from the injector when one exists. configureInternal
 * fills in MQ defaults on the discovery configs and hands them to the injected host resolver,
 * which is the delegate's only instance state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MQExitPointDelegate extends AExitPointDelegate implements MessagingEntryExitClasses {

    /**
     * Fully qualified parameter types used in the MethodInfo signatures; changing one changes
     * which overloads are matched.
     */
    private static final String MQ_MESSAGE_PARAM = "com.ibm.mq.MQMessage";
    private static final String MQ_GET_MESSAGE_OPTIONS_PARAM = "com.ibm.mq.MQGetMessageOptions";
    private static final String MQ_PUT_MESSAGE_OPTIONS_PARAM = "com.ibm.mq.MQPutMessageOptions";
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MQExitPointDelegate");
    /**
     * Set once by the constructor; configureInternal hands it every discovery config it receives.
     */
    private final MQHostResolver hostResolver;

    @Inject
    public MQExitPointDelegate(MQHostResolver hostResolver) {
        this.hostResolver = hostResolver;
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
        applyMQPutRules(bciEngine);
        applyMQGetRules(bciEngine);
        logger.info("MQ put/get rules registered");
    }

    @Override
    protected void configureInternal(IExitPointConfiguration configuration, boolean initialize) {
        // The list is sized to the incoming count. Each config object is initialised in place with
        // the MQ identity options and identification property defaults, so the resolver receives
        // the same objects in the same order. An empty configuration gives an empty list, which is
        // still passed on together with the initialize flag.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(configuration.getBackendDiscoveryConfig().size());
        for (AgentBackendDiscoveryConfig config : configuration.getBackendDiscoveryConfig()) {
            config.init(DefaultBackendDiscoveryConfigs.JAVA_MQ_BACKEND_IDENTITY_OPTIONS, AgentBackendDiscoveryConfigDefaults.MQ_IDENTIFICATION_PROPERTIES_MAP);
            newConfigs.add(config);
        }
        hostResolver.setDiscoveryConfig(newConfigs, initialize);
    }

    /**
     * Method name shared by both put signatures in getMQQueuePutMethodInfo.
     */
    public final static String MQ_QUEUE_PUT_METHOD = "put";

    private void applyMQPutRules(IBCIEngineService bciEngine) {
        // The interceptor instance is bound only when LifeCycleManager returns an injector;
        // without one, the rules below are still registered with WMQPutExitPointInterceptor as
        // their class.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wmqPutExitPointInterceptor());
        }

        // Both rules use the same put signatures and WMQPutExitPointInterceptor; one filter names
        // MQQueue and the other names MQDestination.
        MatchClassNameFilter messageProducerIntfFilterMQ = new MatchClassNameFilter("com.ibm.mq.MQQueue", getMQQueuePutMethodInfo());
        TransformationRule messageProducerRuleMQ = new TransformationRule(messageProducerIntfFilterMQ, WMQPutExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleMQ);

        MatchClassNameFilter messageProducerIntfFilterMQDest = new MatchClassNameFilter("com.ibm.mq.MQDestination", getMQQueuePutMethodInfo());
        TransformationRule messageProducerRuleMQDest = new TransformationRule(messageProducerIntfFilterMQDest, WMQPutExitPointInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleMQDest);
    }

    /**
     * Builds a new list for each call, so each filter gets its own copy; it matches put(MQMessage)
     * and put(MQMessage, MQPutMessageOptions), both declared void.
     */
    private List<MethodInfo> getMQQueuePutMethodInfo() {
        List<MethodInfo> putMethods = new ArrayList<MethodInfo>(2);
        putMethods.add(new MethodInfo(MQ_QUEUE_PUT_METHOD, "void", new String[] { MQ_MESSAGE_PARAM }));
        putMethods.add(new MethodInfo(MQ_QUEUE_PUT_METHOD, "void", new String[] { MQ_MESSAGE_PARAM, MQ_PUT_MESSAGE_OPTIONS_PARAM }));
        return putMethods;
    }

    public final static String MQ_QUEUE_GET_METHOD = "get";

    private void applyMQGetRules(IBCIEngineService bciEngine) {
        // Two instances are bound for the get path, the get entry/exit interceptor and the entry
        // marker interceptor, but only WMQGetEntryExitInterceptor is named in the rules below.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wmqGetEntryExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wmqEntryMarkerInterceptor());
        }

        // As on the put path, MQQueue and MQDestination each get their own rule and their own
        // freshly built method list.
        MatchClassNameFilter messageProducerIntfFilterMQ = new MatchClassNameFilter("com.ibm.mq.MQQueue", getMQQueueGetMethodInfo());
        TransformationRule messageProducerRuleMQ = new TransformationRule(messageProducerIntfFilterMQ, WMQGetEntryExitInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleMQ);

        MatchClassNameFilter messageProducerIntfFilterMQDest = new MatchClassNameFilter("com.ibm.mq.MQDestination", getMQQueueGetMethodInfo());
        TransformationRule messageProducerRuleMQDest = new TransformationRule(messageProducerIntfFilterMQDest, WMQGetEntryExitInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageProducerRuleMQDest);
    }

    /**
     * Matches three void overloads: get(MQMessage), get(MQMessage, MQGetMessageOptions) and
     * get(MQMessage, MQGetMessageOptions, int); any other parameter list is not matched.
     */
    private List<MethodInfo> getMQQueueGetMethodInfo() {
        List<MethodInfo> getMethods = new ArrayList<MethodInfo>(2);
        getMethods.add(new MethodInfo(MQ_QUEUE_GET_METHOD, "void", new String[] { MQ_MESSAGE_PARAM }));
        getMethods.add(new MethodInfo(MQ_QUEUE_GET_METHOD, "void", new String[] { MQ_MESSAGE_PARAM, MQ_GET_MESSAGE_OPTIONS_PARAM }));
        getMethods.add(new MethodInfo(MQ_QUEUE_GET_METHOD, "void", new String[] { MQ_MESSAGE_PARAM, MQ_GET_MESSAGE_OPTIONS_PARAM, "int" }));
        return getMethods;
    }

    @Override
    protected String getName() {
        return "MQExitPointDelegate";
    }
}
