/*
 * Builds one fixed set of transformation rules for MongoDB driver classes and hands it to a
 * RuleSetApplier, and separately binds interceptor instances taken from the lifecycle injector.
 * The constructor builds every rule up front from five groups: cluster-creation hooks, synchronous
 * command-listener hooks, asynchronous exit hooks, async correlation hooks and async
 * connection-error hooks. Each rule pairs a filter with the interceptor class to run. The filter
 * matches a class or interface name plus either a method name or a full signature. applyRules only
 * forwards to the applier, while bindInterceptors registers interceptor objects with
 * FastInterceptorClassRegistryBoot, and neither method calls the other.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncConnectionErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBStorePayloadInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class MongoDBRuleApplier implements MongoDBConstants {
    /**
     * Shared by every instance and passed into the RuleSetApplier in the constructor; its category
     * string is used exactly as written.
     */
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBRuleApplier");

    /**
     * Holds the complete MongoDB RuleSet from construction onward; being final, the applier and
     * its rules cannot be replaced afterwards.
     */
    private final RuleSetApplier ruleSetApplier;

    /**
     * Rules are built here, once, before any applying or binding can happen. createMongoDBRules
     * reads no instance fields, so calling it before ruleSetApplier is assigned is harmless. Every
     * later applyRules call reuses this same RuleSet.
     */
    public MongoDBRuleApplier(IBCIEngineService bciEngineService) {
        ruleSetApplier = new RuleSetApplier(logger, bciEngineService, createMongoDBRules());
    }

    /**
     * Registers one instance for each of the twelve MongoDB-specific interceptor classes named in
     * the rules. The shared ActivityInProcessProducerInterceptor and
     * ActivityInProcessConsumerInterceptor used by the correlation rules are not bound here.
     */
    public void bindInterceptors() {
        ServiceComponent injector = LifeCycleManager.getInjector();
        // With no injector available the method binds nothing and returns without logging.
        if (injector != null) {
            // First come the five interceptors used by the cluster-creation and synchronous rules:
            // listener registration, the three command listener callbacks and the cleanup hook on
            // protocol execute.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBAddCommandListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBCommandStartListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBCommandSucceededListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBCommandFailedListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBLastDitchCleanupInterceptor());

            // Next come the seven async interceptors: exit, exit start, exit end, payload storing,
            // producer, consumer and connection error. These match the classes referenced by the
            // async, correlation and error rule groups.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBAsyncExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBAsyncExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBAsyncExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBStorePayloadInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.mongoDBAsyncConnectionErrorInterceptor());
        }
    }

    /**
     * Delegates entirely to the RuleSetApplier built in the constructor; the rule set is not
     * rebuilt per call.
     */
    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    /**
     * Each helper adds into the same set, creating 36 rule objects in total: 10 cluster-creation,
     * 6 sync, 6 async, 10 correlation and 4 error.
     */
    private RuleSet createMongoDBRules() {
        // A HashSet keeps no insertion order, so the order of the helper calls below does not
        // decide the order of rules in the set. Several rules target the same method with
        // different interceptors, and they stay separate entries only insofar as
        // TransformationRule equality tells them apart.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        createAddCommandListenerRules(rules);
        createMongoSyncRules(rules);
        createMongoAsyncRules(rules);
        createMongoAsyncCorrelationRules(rules);
        createMongoAsyncErrorRules(rules);
        // The name string only labels the set; all five groups end up in one RuleSet that is
        // applied together.
        return new RuleSet("MongoDB Rules", rules);
    }

    /**
     * Set up the rules for the cluster creation methods of the MongoDB clients.
     */
    private void createAddCommandListenerRules(Set<TransformationRule> rules) {

        // Mongo class
        // createCluster(ClusterSettings,List<MongoCredential>,MongoClientOptions)
        TransformationRule rule = createClassMatchRule("com.mongodb.Mongo",
                "createCluster",
                new String[] {"com.mongodb.connection.ClusterSettings",
                        "java.util.List",
                        "com.mongodb.MongoClientOptions"},
                MongoDBAddCommandListenerInterceptor.class);
        // Matched by exact class name and full parameter list, so each createCluster overload
        // needs its own rule; this one covers the ClusterSettings form without driver information.
        rules.add(rule);

        // createCluster(ClusterSettings$Builder,List<MongoCredential>,MongoClientOptions)
        TransformationRule rule1 = createClassMatchRule("com.mongodb.Mongo",
                "createCluster",
                new String[] {"com.mongodb.connection.ClusterSettings$Builder",
                        "java.util.List",
                        "com.mongodb.MongoClientOptions"},
                MongoDBAddCommandListenerInterceptor.class);
        // Same method, but the first argument is a ClusterSettings$Builder instead of a built
        // ClusterSettings. The $ is the binary-name separator for the nested Builder class, which
        // is how nested names are written in these matchers.
        rules.add(rule1);

        // createCluster(ClusterSettings$Builder,List<MongoCredential>,MongoClientOptions,MongoDriverInformation)
        TransformationRule rule2 = createClassMatchRule("com.mongodb.Mongo",
                "createCluster",
                new String[] {"com.mongodb.connection.ClusterSettings$Builder",
                        "java.util.List",
                        "com.mongodb.MongoClientOptions",
                        "com.mongodb.client.MongoDriverInformation"},
                MongoDBAddCommandListenerInterceptor.class);
        // Four-argument builder form, with the driver information class taken from
        // com.mongodb.client.
        rules.add(rule2);

        // createCluster(ClusterSettings,List<MongoCredential>,MongoClientOptions,MongoDriverInformation)
        TransformationRule rule3 = createClassMatchRule("com.mongodb.Mongo",
                "createCluster",
                new String[] {"com.mongodb.connection.ClusterSettings",
                        "java.util.List",
                        "com.mongodb.MongoClientOptions",
                        "com.mongodb.client.MongoDriverInformation"},
                MongoDBAddCommandListenerInterceptor.class);
        // Pairs with rule4 below; the two differ only in the package of MongoDriverInformation.
        rules.add(rule3);

        // createCluster(ClusterSettings,List<MongoCredential>,MongoClientOptions,MongoDriverInformation)
        TransformationRule rule4 = createClassMatchRule("com.mongodb.Mongo",
                "createCluster",
                new String[] {"com.mongodb.connection.ClusterSettings",
                        "java.util.List",
                        "com.mongodb.MongoClientOptions",
                        "com.mongodb.MongoDriverInformation"},
                MongoDBAddCommandListenerInterceptor.class);
        // Here MongoDriverInformation is taken from com.mongodb rather than com.mongodb.client, so
        // whichever of the two packages declares it, one of rule3 and rule4 can match.
        rules.add(rule4);

        // createCluster(MongoClientSettings,MongoDriverInformation)
        TransformationRule rule5 = createClassMatchRule("com.mongodb.client.MongoClientImpl",
                "createCluster",
                new String[] {"com.mongodb.MongoClientSettings",
                        "com.mongodb.MongoDriverInformation"},
                MongoDBAddCommandListenerInterceptor.class);
        // Client construction through MongoClientImpl, where the settings arrive as a single
        // MongoClientSettings rather than separate cluster settings and options.
        rules.add(rule5);

        // Same signature under the internal package; both class names are listed so that either
        // package layout is matched.
        TransformationRule rule6 = createClassMatchRule("com.mongodb.client.internal.MongoClientImpl",
                "createCluster",
                new String[] {"com.mongodb.MongoClientSettings",
                        "com.mongodb.MongoDriverInformation"},
                MongoDBAddCommandListenerInterceptor.class);
        rules.add(rule6);

        // Async MongoClients class
        TransformationRule rule7 = createClassMatchRule("com.mongodb.async.client.MongoClients",
                "createMongoClient",
                new String[] {"com.mongodb.async.client.MongoClientSettings",
                        "com.mongodb.client.MongoDriverInformation",
                        "com.mongodb.connection.StreamFactory",
                        "com.mongodb.connection.StreamFactory",
                        "java.io.Closeable"},
                MongoDBAddCommandListenerInterceptor.class);
        rules.add(rule7);

        // Unlike rule7, which hooks createMongoClient with five parameters ending in a Closeable,
        // this hooks createCluster on the same class with four. It also takes
        // MongoDriverInformation from com.mongodb.
        TransformationRule rule8 = createClassMatchRule("com.mongodb.async.client.MongoClients",
                "createCluster",
                new String[] {"com.mongodb.async.client.MongoClientSettings",
                        "com.mongodb.MongoDriverInformation",
                        "com.mongodb.connection.StreamFactory",
                        "com.mongodb.connection.StreamFactory"},
                MongoDBAddCommandListenerInterceptor.class);
        rules.add(rule8);

        // AsyncMongoClients counterpart in the internal package, taking
        // com.mongodb.MongoClientSettings instead of the async client settings class.
        TransformationRule rule9 = createClassMatchRule("com.mongodb.internal.async.client.AsyncMongoClients",
                "createCluster",
                new String[] {"com.mongodb.MongoClientSettings",
                        "com.mongodb.MongoDriverInformation",
                        "com.mongodb.connection.StreamFactory",
                        "com.mongodb.connection.StreamFactory"},
                MongoDBAddCommandListenerInterceptor.class);

        // Every cluster-creation rule uses MongoDBAddCommandListenerInterceptor, so whichever of
        // these ten signatures is present, the same interceptor runs.
        rules.add(rule9);

    }

    /**
     * Sync group: each of the three listener callbacks gets its own interceptor, and three
     * protocol execute methods get the cleanup interceptor. These use the name-only overload of
     * createClassMatchRule, so no parameter list narrows the match, unlike the cluster-creation
     * rules.
     */
    private void createMongoSyncRules(Set<TransformationRule> rules) {
        TransformationRule rule = createClassMatchRule("com.fenvetra.AppDynamicsMongoDBEventListener",
                "commandStarted",
                MongoDBCommandStartListenerInterceptor.class);
        rules.add(rule);
        TransformationRule rule1 = createClassMatchRule("com.fenvetra.AppDynamicsMongoDBEventListener",
                "commandSucceeded",
                MongoDBCommandSucceededListenerInterceptor.class);
        rules.add(rule1);
        TransformationRule rule2 = createClassMatchRule("com.fenvetra.AppDynamicsMongoDBEventListener",
                "commandFailed",
                MongoDBCommandFailedListenerInterceptor.class);
        rules.add(rule2);

        // Cleanup hook on QueryProtocol.execute, listed for both the com.mongodb.connection and
        // com.mongodb.internal.connection packages.
        TransformationRule rule3 = createClassMatchRule("com.mongodb.connection.QueryProtocol",
                "execute",
                MongoDBLastDitchCleanupInterceptor.class);
        rules.add(rule3);

        TransformationRule rule4 = createClassMatchRule("com.mongodb.internal.connection.QueryProtocol",
                "execute",
                MongoDBLastDitchCleanupInterceptor.class);
        rules.add(rule4);

        // CommandProtocolImpl is listed only under the internal package.
        TransformationRule rule5 = createClassMatchRule("com.mongodb.internal.connection.CommandProtocolImpl",
                "execute",
                MongoDBLastDitchCleanupInterceptor.class);
        rules.add(rule5);
    }

    /**
     * Async group: payload storing on executeAsync, two interceptors on the async listener's
     * commandStarted, and an exit-end interceptor on onResult.
     */
    private void createMongoAsyncRules(Set<TransformationRule> rules) {
        TransformationRule rule1 = createClassMatchRule("com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor",
                "executeAsync", MongoDBStorePayloadInterceptor.class);
        rules.add(rule1);

        TransformationRule rule2 = createClassMatchRule("com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor",
                "executeAsync", MongoDBStorePayloadInterceptor.class);
        rules.add(rule2);

        // rule3 and rule4 match the same class and method and differ only in interceptor, so
        // commandStarted receives both MongoDBAsyncExitInterceptor and
        // MongoDBAsyncExitStartInterceptor. Rule7 of the correlation group adds a third,
        // MongoDBProducerInterceptor.
        TransformationRule rule3 = createClassMatchRule("com.appdynamics.AppDynamicsMongoDBAsyncEventListener",
                "commandStarted", MongoDBAsyncExitInterceptor.class);
        rules.add(rule3);

        TransformationRule rule4 = createClassMatchRule("com.appdynamics.AppDynamicsMongoDBAsyncEventListener",
                "commandStarted", MongoDBAsyncExitStartInterceptor.class);
        rules.add(rule4);

        // STARTSWITH rather than EQUALS, so the prefix also matches nested classes of the
        // executor. For example, a class named DefaultServer$DefaultServerProtocolExecutor$1
        // begins with this string, so its onResult is hooked too.
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "onResult");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule rule5 = new TransformationRule(classNameFilter, MongoDBAsyncExitEndInterceptor.class);
        rules.add(rule5);

        // Same prefix rule for the internal package.
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "onResult");
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
        TransformationRule rule6 = new TransformationRule(classNameFilter1, MongoDBAsyncExitEndInterceptor.class);
        rules.add(rule6);
    }

    /**
     * Error group: the four interfaces matched here are the same four whose call method gets
     * MongoDBConsumerInterceptor in the correlation group, so a matching call runs both
     * interceptors.
     */
    private void createMongoAsyncErrorRules(Set<TransformationRule> rules) {

        // MatchInterfaceFilter is given the nested interface name rather than a concrete class
        // name, paired with an exact match on call.
        StringMatchBoot interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.operation.OperationHelper$AsyncCallableWithConnection");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "call");
        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, methodNameMatcher);
        TransformationRule rule = new TransformationRule(interfaceFilter, MongoDBAsyncConnectionErrorInterceptor.class);
        rules.add(rule);

        StringMatchBoot interfaceNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.operation.OperationHelper$AsyncCallableWithConnectionAndSource");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");
        MatchInterfaceFilter interfaceFilter1 = new MatchInterfaceFilter(interfaceNameMatcher1, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(interfaceFilter1, MongoDBAsyncConnectionErrorInterceptor.class);
        rules.add(rule1);

        // The same two interfaces again, under com.mongodb.internal.operation.
        StringMatchBoot interfaceNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnection");
        StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");
        MatchInterfaceFilter interfaceFilter2 = new MatchInterfaceFilter(interfaceNameMatcher2, methodNameMatcher2);
        TransformationRule rule2 = new TransformationRule(interfaceFilter2, MongoDBAsyncConnectionErrorInterceptor.class);
        rules.add(rule2);

        StringMatchBoot interfaceNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnectionAndSource");
        StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");
        MatchInterfaceFilter interfaceFilter3 = new MatchInterfaceFilter(interfaceNameMatcher3, methodNameMatcher3);
        TransformationRule rule3 = new TransformationRule(interfaceFilter3, MongoDBAsyncConnectionErrorInterceptor.class);
        rules.add(rule3);

    }

    /**
     * Correlation group: producer-side rules capture a value where work is handed off, and
     * consumer-side rules capture one where it is picked up. The second argument to
     * createCustomActivityContext is false on every producer rule here and true on every consumer
     * rule; the last two arguments are false and null throughout.
     */
    private void createMongoAsyncCorrelationRules(Set<TransformationRule> rules) {

        // Position 0 with the path "this"; a new config object is built for each rule rather than
        // one being shared.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        // Producer hook on execute of the async operation executor interface, in the
        // com.mongodb.operation package.
        StringMatchBoot interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.operation.AsyncOperationExecutor");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");
        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, methodNameMatcher);
        TransformationRule rule = new TransformationRule(interfaceFilter, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));
        rules.add(rule);

        // Same producer setup for the OperationExecutor interface in com.mongodb.async.client.
        MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        StringMatchBoot interfaceNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.async.client.OperationExecutor");
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");
        MatchInterfaceFilter interfaceFilter1 = new MatchInterfaceFilter(interfaceNameMatcher1, methodNameMatcher1);
        TransformationRule rule1 = new TransformationRule(interfaceFilter1, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig1, false, false, null));
        rules.add(rule1);

        // Set up rule for producer
        MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        // Internal-package OperationExecutor, third of the three producer rules on execute.
        StringMatchBoot interfaceNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.internal.async.client.OperationExecutor");
        StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");
        MatchInterfaceFilter interfaceFilter2 = new MatchInterfaceFilter(interfaceNameMatcher2, methodNameMatcher2);
        TransformationRule rule2 = new TransformationRule(interfaceFilter2, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, false, false, null));
        rules.add(rule2);

        // Set up rule for consumer side
        MethodInvocationDataGathererConfig dataGathererConfig3 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this$0"});
        StringMatchBoot interfaceNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.operation.OperationHelper$AsyncCallableWithConnection");
        StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");
        MatchInterfaceFilter interfaceFilter3 = new MatchInterfaceFilter(interfaceNameMatcher3, methodNameMatcher3);
        TransformationRule rule3 = new TransformationRule(interfaceFilter3, MongoDBConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3, true, false, null));
        rules.add(rule3);

        MethodInvocationDataGathererConfig dataGathererConfig4 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this$0"});
        StringMatchBoot interfaceNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.operation.OperationHelper$AsyncCallableWithConnectionAndSource");
        StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");
        MatchInterfaceFilter interfaceFilter4 = new MatchInterfaceFilter(interfaceNameMatcher4, methodNameMatcher4);
        TransformationRule rule4 = new TransformationRule(interfaceFilter4, MongoDBConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig4, true, false, null));
        rules.add(rule4);

        MethodInvocationDataGathererConfig dataGathererConfig5 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this$0"});
        // Internal-package copies of the two consumer rules above, with an identical data gatherer
        // and interceptor.
        StringMatchBoot interfaceNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnection");
        StringMatchBoot methodNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");
        MatchInterfaceFilter interfaceFilter5 = new MatchInterfaceFilter(interfaceNameMatcher5, methodNameMatcher5);
        TransformationRule rule5 = new TransformationRule(interfaceFilter5, MongoDBConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig5, true, false, null));
        rules.add(rule5);

        MethodInvocationDataGathererConfig dataGathererConfig6 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this$0"});
        StringMatchBoot interfaceNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnectionAndSource");
        StringMatchBoot methodNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");
        MatchInterfaceFilter interfaceFilter6 = new MatchInterfaceFilter(interfaceNameMatcher6, methodNameMatcher6);
        TransformationRule rule6 = new TransformationRule(interfaceFilter6, MongoDBConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig6, true, false, null));
        rules.add(rule6);

        // Producer-side capture on the async listener's commandStarted, matched by an explicit
        // EQUALS class matcher and handled by MongoDBProducerInterceptor.
        MethodInvocationDataGathererConfig dataGathererConfig7 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.appdynamics.AppDynamicsMongoDBAsyncEventListener");
        StringMatchBoot methodNameMatcher7 = new StringMatchBoot(StringMatchBootType.EQUALS, "commandStarted");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher7);
        TransformationRule rule7 = new TransformationRule(classNameFilter, MongoDBProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig7, false, false, null));
        rules.add(rule7);

        // Consumer side of the protocol executor result callback
        MethodInvocationDataGathererConfig dataGathererConfig8 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"val$callback"});
        // val$callback is the field name under which a Java local or anonymous class holds a
        // captured variable named callback. The prefix match reaches nested classes of the
        // executor, and this onResult also gets MongoDBAsyncExitEndInterceptor from the async
        // group.
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor");
        StringMatchBoot methodNameMatcher8 = new StringMatchBoot(StringMatchBootType.EQUALS, "onResult");
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher8);
        TransformationRule rule8 = new TransformationRule(classNameFilter1, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig8, true, false, null));
        rules.add(rule8);

        MethodInvocationDataGathererConfig dataGathererConfig9 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"val$callback"});
        // Internal-package twin of the consumer rule above, with the same prefix matching and
        // val$callback path.
        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor");
        StringMatchBoot methodNameMatcher9 = new StringMatchBoot(StringMatchBootType.EQUALS, "onResult");
        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher9);
        TransformationRule rule9 = new TransformationRule(classNameFilter2, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig9, true, false, null));
        rules.add(rule9);

    }

    /**
     * Name-only variant: the class name string goes straight to MatchClassNameFilter, and the
     * method is matched by exact name with no parameter list, so overloads of the method are not
     * told apart.
     */
    private TransformationRule createClassMatchRule(String className, String method, Class<? extends AMethodInterceptor> interceptor) {
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, method);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, methodNameMatcher);
        return new TransformationRule(classNameFilter, interceptor);
    }

    /**
     * Signature variant: exact class name plus a MethodInfo holding the method name and its
     * parameter type names, written as binary names such as
     * com.mongodb.connection.ClusterSettings$Builder. Only the cluster-creation rules use it,
     * since createCluster has several overloads.
     */
    private TransformationRule createClassMatchRule(String className, String methodName, String[] paramsList, Class<? extends AMethodInterceptor> interceptor) {
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, className);
        MethodInfo methodInfo = new MethodInfo(methodName, paramsList);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        return new TransformationRule(classNameFilter, interceptor);
    }

}
