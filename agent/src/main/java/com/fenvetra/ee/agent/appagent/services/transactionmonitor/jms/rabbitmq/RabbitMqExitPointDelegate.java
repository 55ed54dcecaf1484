/*
 * Installs the bytecode rules for RabbitMQ publishing and applies backend discovery settings to
 * the shared RabbitMqBackendResolver. start builds a rule applier over the BCI engine, then
 * registers two rules in one applying set. The first puts RabbitMqExitPointInterceptor on
 * ChannelN.basicPublish with six parameters, and the second puts
 * RabbitMqClientCorrelationInterceptor on AMQChannel.transmit(AMQCommand). Before each rule, the
 * matching interceptor instance from the injector is bound in the fast interceptor registry.
 * configureInternal initialises every backend discovery config with the RabbitMQ identity defaults
 * before passing the list to the resolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessagingEntryExitClasses;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

public class RabbitMqExitPointDelegate extends AExitPointDelegate implements MessagingEntryExitClasses {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.RabbitMqExitPointDelegate");
    /**
     * Null until start runs, and addRabbitMqRules relies on start having set it.
     */
    private BCIRuleApplier rabbitMqRuleApplier;

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean originalFileExists) {
        rabbitMqRuleApplier = new BCIRuleApplier(logger, bciEngine, false);
        addRabbitMqRules();
    }
    @Override
    protected void configureInternal(IExitPointConfiguration configuration, boolean init) {
        // Each config is initialised in place and the same objects are collected, so the list
        // passed on holds the configuration's own instances, sized to match.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(configuration.getBackendDiscoveryConfig().size());
        for (AgentBackendDiscoveryConfig config : configuration.getBackendDiscoveryConfig()) {
            config.init(DefaultBackendDiscoveryConfigs.JAVA_RABBITMQ_BACKEND_IDENTITY_OPTIONS, AgentBackendDiscoveryConfigDefaults.RABBITMQ_IDENTIFICATION_PROPERTIES_MAP);
            newConfigs.add(config);
        }
        // The init flag is passed through to the resolver unchanged.
        RabbitMqBackendResolver.getInstance().setDiscoveryConfig(newConfigs, init);
    }

    private void addRabbitMqRules() {
        try {
            // startApplyingNewSet and finishApplyingNewSet bracket both rules. If either rule
            // throws UnableToRetransformException, finishApplyingNewSet is skipped and the error
            // is reported through the exception's sendError.
            rabbitMqRuleApplier.startApplyingNewSet();
            ServiceComponent dagger = LifeCycleManager.getInjector();

            // With no injector available the rules are still applied, but no interceptor instance
            // is bound for them.
            if (dagger != null) {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getRabbitMqExitPointInterceptor());
            }

            // Matches basicPublish(String, String, boolean, boolean, BasicProperties, byte[]), and
            // RabbitMqCurrentExitCall stores its first two String arguments as exchange and
            // routing key.
            AMethodFilter methodFilter = MethodFilterGenerator.convert(new MethodInfo(
                "basicPublish",
                "void",
                new String[] {"java.lang.String", "java.lang.String", "boolean", "boolean", "com.rabbitmq.client.AMQP$BasicProperties", "byte[]"}
            ));
            ClassMethodFilter filter = new MatchClassNameFilter("com.rabbitmq.client.impl.ChannelN", methodFilter);
            TransformationRule rule = new TransformationRule(filter, RabbitMqExitPointInterceptor.class);
            rule.setBCIFixerExclude();
            rabbitMqRuleApplier.applyInterceptor(rule);

            if (dagger != null) {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getRabbitMqClientCorrelationInterceptor());
            }
            // transmit takes the AMQCommand, which is the kind of object the helper's add and
            // reset methods receive and pick an injector for by class.
            AMethodFilter methodFilter1 = MethodFilterGenerator.convert(new MethodInfo(
                "transmit",
                "void",
                new String[] {"com.rabbitmq.client.impl.AMQCommand"}
            ));
            ClassMethodFilter filter1 = new MatchClassNameFilter("com.rabbitmq.client.impl.AMQChannel", methodFilter1);
            TransformationRule rule1 = new TransformationRule(filter1, RabbitMqClientCorrelationInterceptor.class);
            rule1.setBCIFixerExclude();
            rabbitMqRuleApplier.applyInterceptor(rule1);

            rabbitMqRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".addRabbitMqRules()");
        }
    }

    @Override
    protected String getName() {
        return "RabbitMqExitPointDelegate";
    }
}
