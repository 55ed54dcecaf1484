/*
 * Builds and installs the bytecode-instrumentation rules that attach interceptors to MongoDB
 * driver classes. The constructor assembles all rules up front into one named RuleSet and hands
 * it, with the logger and the engine service, to a RuleSetApplier; applyRules later just delegates
 * to that applier. Each rule pairs a filter with an interceptor class. A filter is a class or
 * interface name plus a method name, and sometimes an exact parameter list; some rules also carry
 * a custom activity context built from a data gatherer. bindInterceptors separately registers the
 * injector's interceptor instances with the fast interceptor registry. Many rules are repeated for
 * the com.mongodb and com.mongodb.internal spellings of the same driver class, so either package
 * layout is matched.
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

/**
 * The only instance field is the final applier created in the constructor, so every applyRules
 * call on one instance hands the same rule set to the same applier.
 */
public class MongoDBRuleApplier implements MongoDBConstants {

    /**
     * The logger name is a fixed string rather than one derived from this class, and the same
     * logger is passed into the RuleSetApplier.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    /**
     * All rules are built eagerly here, before anything is instrumented; instrumentation waits for
     * applyRules.
     */
    public MongoDBRuleApplier(IBCIEngineService bciEngineService) {
        this.ruleSetApplier = new RuleSetApplier(
                logger,
                bciEngineService,
                createMongoDBRules()
        );
    }

    /**
     * Registers each MongoDB interceptor instance supplied by the injector with
     * FastInterceptorClassRegistryBoot. When LifeCycleManager has no injector (null), the method
     * returns without binding anything and without logging, so a call made at that point is a
     * silent no-op.
     */
    public void bindInterceptors() {
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();

        if (serviceComponent != null) {
            // There are twelve bindings, one per injector provider method, covering each
            // MongoDB-package interceptor class referenced by the rules below.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBAddCommandListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBCommandStartListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBCommandSucceededListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBCommandFailedListenerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBLastDitchCleanupInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBAsyncExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBAsyncExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBAsyncExitEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBStorePayloadInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent
                    .mongoDBAsyncConnectionErrorInterceptor());
        }
    }

    /**
     * Delegates to the applier built in the constructor, so the rules applied are the ones
     * assembled at construction time.
     */
    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    /**
     * Collects rules from five builder methods into one set and wraps it in a RuleSet named for
     * MongoDB. Because the container is a HashSet, insertion order is not kept, so the order of
     * the builder calls is not recorded. If TransformationRule defines value equality, rules built
     * from equal filters and interceptors collapse into one.
     */
    private RuleSet createMongoDBRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        createAddCommandListenerRules(rules);
        createMongoSyncRules(rules);
        createMongoAsyncRules(rules);
        createMongoAsyncCorrelationRules(rules);
        createMongoAsyncErrorRules(rules);

        RuleSet ruleSet = new RuleSet(
                "MongoDB Rules",
                rules
        );

        return ruleSet;
    }

    /**
     * Targets the driver's cluster and client factory methods with
     * MongoDBAddCommandListenerInterceptor. Each rule pins an exact parameter list, so only that
     * overload is matched. Overloads that differ by even one parameter type each need their own
     * rule, which is why the same method name appears several times.
     */
    private void createAddCommandListenerRules(Set<TransformationRule> rules) {
        // inject our CommandListener while the client cluster is being created
        TransformationRule createClusterRule = createClassMatchRule(
                "com.mongodb.Mongo",
                "createCluster",
                new String[] { "com.mongodb.connection.ClusterSettings", "java.util.List", "com.mongodb.MongoClientOptions" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(createClusterRule);

        // Same class and method as the previous rule, but taking ClusterSettings$Builder instead
        // of ClusterSettings; the previous rule's exact parameter list does not cover this
        // overload.
        TransformationRule createClusterBuilderRule = createClassMatchRule(
                "com.mongodb.Mongo",
                "createCluster",
                new String[] { "com.mongodb.connection.ClusterSettings$Builder", "java.util.List", "com.mongodb.MongoClientOptions" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(createClusterBuilderRule);

        // Four-parameter form adding a driver-information parameter. This rule and the next differ
        // only by ClusterSettings$Builder versus ClusterSettings in the first position.
        TransformationRule createClusterBuilderDriverInfoRule = createClassMatchRule(
                "com.mongodb.Mongo",
                "createCluster",
                new String[] { "com.mongodb.connection.ClusterSettings$Builder", "java.util.List", "com.mongodb.MongoClientOptions", "com.mongodb.client.MongoDriverInformation" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(createClusterBuilderDriverInfoRule);

        TransformationRule createClusterDriverInfoRule = createClassMatchRule(
                "com.mongodb.Mongo",
                "createCluster",
                new String[] { "com.mongodb.connection.ClusterSettings", "java.util.List", "com.mongodb.MongoClientOptions", "com.mongodb.client.MongoDriverInformation" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(createClusterDriverInfoRule);

        // Differs from the previous rule only in the package of the driver-information type:
        // com.mongodb here versus com.mongodb.client there. Listing both spellings means both are
        // matched.
        TransformationRule createClusterMongoDriverInfoRule = createClassMatchRule(
                "com.mongodb.Mongo",
                "createCluster",
                new String[] { "com.mongodb.connection.ClusterSettings", "java.util.List", "com.mongodb.MongoClientOptions", "com.mongodb.MongoDriverInformation" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(createClusterMongoDriverInfoRule);

        // The client implementation's createCluster is listed under both com.mongodb.client and
        // com.mongodb.client.internal, with identical two-parameter lists.
        TransformationRule clientImplRule = createClassMatchRule(
                "com.mongodb.client.MongoClientImpl",
                "createCluster",
                new String[] {"com.mongodb.MongoClientSettings", "com.mongodb.MongoDriverInformation"},
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(clientImplRule);

        TransformationRule internalClientImplRule = createClassMatchRule(
                "com.mongodb.client.internal.MongoClientImpl",
                "createCluster",
                new String[] {"com.mongodb.MongoClientSettings", "com.mongodb.MongoDriverInformation"},
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(internalClientImplRule);

        // Async client factory. StreamFactory appears twice, once per parameter of that type, so
        // the list keeps all five entries in order.
        TransformationRule asyncCreateMongoClientRule = createClassMatchRule(
                "com.mongodb.async.client.MongoClients",
                "createMongoClient",
                new String[] { "com.mongodb.async.client.MongoClientSettings", "com.mongodb.client.MongoDriverInformation", "com.mongodb.connection.StreamFactory", "com.mongodb.connection.StreamFactory", "java.io.Closeable" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(asyncCreateMongoClientRule);

        // Async createCluster takes four parameters, unlike createMongoClient above. It names the
        // driver-information type from com.mongodb rather than com.mongodb.client.
        TransformationRule asyncCreateClusterRule = createClassMatchRule(
                "com.mongodb.async.client.MongoClients",
                "createCluster",
                new String[] { "com.mongodb.async.client.MongoClientSettings", "com.mongodb.MongoDriverInformation", "com.mongodb.connection.StreamFactory", "com.mongodb.connection.StreamFactory" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(asyncCreateClusterRule);

        // The same four-parameter shape is repeated for the internal async client factory and the
        // reactive-streams factory, so each client flavour gets the listener interceptor.
        TransformationRule internalAsyncCreateClusterRule = createClassMatchRule(
                "com.mongodb.internal.async.client.AsyncMongoClients",
                "createCluster",
                new String[] { "com.mongodb.MongoClientSettings", "com.mongodb.MongoDriverInformation", "com.mongodb.connection.StreamFactory", "com.mongodb.connection.StreamFactory" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(internalAsyncCreateClusterRule);

        TransformationRule reactiveCreateClusterRule = createClassMatchRule(
                "com.mongodb.reactivestreams.client.MongoClients",
                "createCluster",
                new String[] { "com.mongodb.MongoClientSettings", "com.mongodb.MongoDriverInformation", "com.mongodb.connection.StreamFactory", "com.mongodb.connection.StreamFactory" },
                MongoDBAddCommandListenerInterceptor.class
        );
        rules.add(reactiveCreateClusterRule);
    }

    /**
     * Sync path: one rule on each of the listener class's three callbacks, plus a cleanup
     * interceptor on protocol execution. These use the name-only createClassMatchRule, so no
     * parameter list is given and methods are matched by name alone.
     */
    private void createMongoSyncRules(Set<TransformationRule> rules) {
        // commandStarted
        TransformationRule commandStartedRule = createClassMatchRule(
                "com.fenvetra.AppDynamicsMongoDBEventListener",
                "commandStarted",
                MongoDBCommandStartListenerInterceptor.class
        );
        rules.add(commandStartedRule);

        // commandSucceeded
        TransformationRule commandSucceededRule = createClassMatchRule(
                "com.fenvetra.AppDynamicsMongoDBEventListener",
                "commandSucceeded",
                MongoDBCommandSucceededListenerInterceptor.class
        );
        rules.add(commandSucceededRule);

        // commandFailed
        TransformationRule commandFailedRule = createClassMatchRule(
                "com.fenvetra.AppDynamicsMongoDBEventListener",
                "commandFailed",
                MongoDBCommandFailedListenerInterceptor.class
        );
        rules.add(commandFailedRule);

        // last-ditch cleanup on protocol execution
        TransformationRule queryProtocolRule = createClassMatchRule(
                "com.mongodb.connection.QueryProtocol",
                "execute",
                MongoDBLastDitchCleanupInterceptor.class
        );
        // QueryProtocol.execute is covered under both package names; the name-only match
        // instruments each execute overload present in either class.
        rules.add(queryProtocolRule);

        TransformationRule internalQueryProtocolRule = createClassMatchRule(
                "com.mongodb.internal.connection.QueryProtocol",
                "execute",
                MongoDBLastDitchCleanupInterceptor.class
        );
        rules.add(internalQueryProtocolRule);

        // CommandProtocolImpl.execute is listed only under the internal package, so a single rule
        // covers it.
        TransformationRule commandProtocolRule = createClassMatchRule(
                "com.mongodb.internal.connection.CommandProtocolImpl",
                "execute",
                MongoDBLastDitchCleanupInterceptor.class
        );
        rules.add(commandProtocolRule);
    }

    /**
     * Async path: MongoDBStorePayloadInterceptor goes where the server protocol executor starts an
     * async execution, and two interceptors go on the async listener's commandStarted. An end
     * interceptor also goes on the executor's onResult callbacks.
     */
    private void createMongoAsyncRules(Set<TransformationRule> rules) {
        // executeAsync
        TransformationRule executeAsyncRule = createClassMatchRule(
                "com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor",
                "executeAsync",
                MongoDBStorePayloadInterceptor.class
        );
        // executeAsync is matched by name only, under both connection package names, so every
        // executeAsync overload in either executor class is covered.
        rules.add(executeAsyncRule);

        TransformationRule internalExecuteAsyncRule = createClassMatchRule(
                "com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor",
                "executeAsync",
                MongoDBStorePayloadInterceptor.class
        );
        rules.add(internalExecuteAsyncRule);

        // async commandStarted
        TransformationRule asyncCommandStartedRule = createClassMatchRule(
                "com.appdynamics.AppDynamicsMongoDBAsyncEventListener",
                "commandStarted",
                MongoDBAsyncExitInterceptor.class
        );
        // The async listener's commandStarted gets two rules here with different interceptor
        // classes, and createMongoAsyncCorrelationRules adds a third (MongoDBProducerInterceptor),
        // so that one method carries several interceptors.
        rules.add(asyncCommandStartedRule);

        TransformationRule asyncCommandStartedStartRule = createClassMatchRule(
                "com.appdynamics.AppDynamicsMongoDBAsyncEventListener",
                "commandStarted",
                MongoDBAsyncExitStartInterceptor.class
        );
        rules.add(asyncCommandStartedStartRule);

        // onResult
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor");
        // This uses STARTSWITH rather than EQUALS on the class name. It matches
        // DefaultServerProtocolExecutor itself and any class whose name begins with it, for
        // example a nested class named ...DefaultServerProtocolExecutor$1, so onResult methods
        // declared in classes nested under the executor are caught too.
        StringMatchBoot onResultMethodMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "onResult");
        // This builds MatchClassNameFilter from two matchers directly, because neither
        // createClassMatchRule helper takes a match type for the class name.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, onResultMethodMatcher);
        TransformationRule onResultEndRule = new TransformationRule(classNameFilter, MongoDBAsyncExitEndInterceptor.class);
        rules.add(onResultEndRule);

        // The variables are reassigned for the internal-package spelling. The first rule is
        // already in the set, so reusing the names does not change it.
        classNameMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor");
        onResultMethodMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "onResult");
        classNameFilter = new MatchClassNameFilter(classNameMatcher, onResultMethodMatcher);
        onResultEndRule = new TransformationRule(classNameFilter, MongoDBAsyncExitEndInterceptor.class);
        rules.add(onResultEndRule);

    }

    /**
     * Attaches MongoDBAsyncConnectionErrorInterceptor to call for four callback interface names:
     * two nested interfaces, each under com.mongodb.operation and com.mongodb.internal.operation.
     * These filters are keyed by interface name rather than class name.
     */
    private void createMongoAsyncErrorRules(Set<TransformationRule> rules) {
        StringMatchBoot interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "com.mongodb.operation.OperationHelper$AsyncCallableWithConnection");
        // Each interface name is an EQUALS match, so only these exact nested-interface names
        // qualify. A fresh call matcher is created for each rule instead of reusing one.
        StringMatchBoot callMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "call");

        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, callMatcher);
        // The same interface names and method also get MongoDBConsumerInterceptor rules in
        // createMongoAsyncCorrelationRules, so call on them carries both interceptors.
        TransformationRule callErrorRule = new TransformationRule(interfaceFilter, MongoDBAsyncConnectionErrorInterceptor.class);
        rules.add(callErrorRule);

        interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "com.mongodb.operation.OperationHelper$AsyncCallableWithConnectionAndSource");
        callMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "call");

        interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, callMatcher);
        callErrorRule = new TransformationRule(interfaceFilter, MongoDBAsyncConnectionErrorInterceptor.class);
        rules.add(callErrorRule);

        interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnection");
        callMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "call");

        interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, callMatcher);
        callErrorRule = new TransformationRule(interfaceFilter, MongoDBAsyncConnectionErrorInterceptor.class);
        rules.add(callErrorRule);

        interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
                "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnectionAndSource");
        callMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "call");

        interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, callMatcher);
        callErrorRule = new TransformationRule(interfaceFilter, MongoDBAsyncConnectionErrorInterceptor.class);
        rules.add(callErrorRule);
    }

    /**
     * Correlation rules come in two kinds. Producer-side rules sit on the executors' execute
     * methods and on the async listener's commandStarted. Consumer-side rules sit on the
     * callbacks' call and on the server protocol executor's onResult. The first boolean passed to
     * createCustomActivityContext is false on every producer rule and true on every consumer rule;
     * the second boolean is always false and the last argument always null.
     */
    private void createMongoAsyncCorrelationRules(Set<TransformationRule> rules) {
        // This gatherer is built from position 0 and the single-element chain {"this"}. Each
        // producer rule gets a freshly created config rather than sharing one instance.
        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig = MIDCUtils
                .createPositionDataGathererConfig(new String[] {"this"}, 0);

        StringMatchBoot interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.operation.AsyncOperationExecutor");
        StringMatchBoot callMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");

        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, callMatcher);
        // Producer rule for execute, with ActivityInProcessProducerInterceptor, matched by the
        // AsyncOperationExecutor interface name.
        TransformationRule asyncOperationExecutorRule = new TransformationRule(interfaceFilter, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig, false, false, null)
        );
        rules.add(asyncOperationExecutorRule);

        // create a non-consumer producer match for com.mongodb.async.client.OperationExecutor.execute
        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig2 = MIDCUtils
                .createPositionDataGathererConfig(new String[] {"this"}, 0);

        // The same producer setup is repeated for three more executor interface names: the async
        // client, the internal async client and the reactive-streams client. Only the interface
        // string changes between them.
        StringMatchBoot interfaceNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.async.client.OperationExecutor");
        StringMatchBoot callMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");

        MatchInterfaceFilter interfaceFilter2 = new MatchInterfaceFilter(interfaceNameMatcher2, callMatcher2);
        TransformationRule asyncOperationExecutorRule2 = new TransformationRule(interfaceFilter2, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig2, false, false, null)
        );
        rules.add(asyncOperationExecutorRule2);

        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig3 = MIDCUtils
                .createPositionDataGathererConfig(new String[] {"this"}, 0);

        StringMatchBoot interfaceNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.internal.async.client.OperationExecutor");
        StringMatchBoot callMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");

        MatchInterfaceFilter interfaceFilter3 = new MatchInterfaceFilter(interfaceNameMatcher3, callMatcher3);
        TransformationRule asyncOperationExecutorRule3 = new TransformationRule(interfaceFilter3, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig3, false, false, null)
        );
        rules.add(asyncOperationExecutorRule3);

        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig4 = MIDCUtils
                .createPositionDataGathererConfig(new String[] {"this"}, 0);

        StringMatchBoot interfaceNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.reactivestreams.client.internal.OperationExecutor");
        StringMatchBoot callMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");

        MatchInterfaceFilter interfaceFilter4 = new MatchInterfaceFilter(interfaceNameMatcher4, callMatcher4);
        TransformationRule asyncOperationExecutorRule4 = new TransformationRule(interfaceFilter4, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig4, false, false, null)
        );
        rules.add(asyncOperationExecutorRule4);

        // Consumer gatherers use createInvokedDataGathererConfig with the field name this$0, which
        // in Java names an inner class's reference to its enclosing instance. The gathered value
        // is thus taken from the invoked callback's enclosing object, not from position 0 as on
        // the producer side.
        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig5 = MIDCUtils
                .createInvokedDataGathererConfig(new String[]{"this$0"});

        StringMatchBoot interfaceNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.operation.OperationHelper$AsyncCallableWithConnection");
        StringMatchBoot callMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");

        MatchInterfaceFilter interfaceFilter5 = new MatchInterfaceFilter(interfaceNameMatcher5, callMatcher5);
        TransformationRule asyncOperationHelperRule5 = new TransformationRule(interfaceFilter5, MongoDBConsumerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig5, true, false, null)
        );
        rules.add(asyncOperationHelperRule5);

        // methodInvocationDataGathererConfig5 is reassigned before each later consumer rule, so
        // every rule gets its own config even though the variable name is reused. The rule built
        // above keeps the instance it was given.
        methodInvocationDataGathererConfig5 = MIDCUtils
                .createInvokedDataGathererConfig(new String[]{"this$0"});

        // Together the four consumer rules cover both callback interfaces under both
        // com.mongodb.operation and com.mongodb.internal.operation.
        StringMatchBoot interfaceNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.operation.OperationHelper$AsyncCallableWithConnectionAndSource");
        StringMatchBoot callMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");

        MatchInterfaceFilter interfaceFilter6 = new MatchInterfaceFilter(interfaceNameMatcher6, callMatcher6);
        TransformationRule asyncOperationHelperRule6 = new TransformationRule(interfaceFilter6, MongoDBConsumerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig5, true, false, null)
        );
        rules.add(asyncOperationHelperRule6);

        methodInvocationDataGathererConfig5 = MIDCUtils
                .createInvokedDataGathererConfig(new String[] {"this$0"});

        interfaceNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnection");
        callMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");

        interfaceFilter6 = new MatchInterfaceFilter(interfaceNameMatcher6, callMatcher6);
        asyncOperationHelperRule6 = new TransformationRule(interfaceFilter6, MongoDBConsumerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig5, true, false, null)
        );
        rules.add(asyncOperationHelperRule6);

        methodInvocationDataGathererConfig5 = MIDCUtils
                .createInvokedDataGathererConfig(new String[] {"this$0"});

        interfaceNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnectionAndSource");
        callMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "call");

        interfaceFilter6 = new MatchInterfaceFilter(interfaceNameMatcher6, callMatcher6);
        asyncOperationHelperRule6 = new TransformationRule(interfaceFilter6, MongoDBConsumerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig5, true, false, null)
        );
        rules.add(asyncOperationHelperRule6);

        // producer on the async event listener's commandStarted
        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig6 = MIDCUtils
                .createPositionDataGathererConfig(new String[] {"this"}, 0);

        // Producer rule on the async listener's commandStarted with an exact class-name match.
        // This is the third interceptor on that method, next to the two from
        // createMongoAsyncRules.
        StringMatchBoot classMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.appdynamics.AppDynamicsMongoDBAsyncEventListener");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "commandStarted");

        MatchClassNameFilter methodNameClassFilter = new MatchClassNameFilter(classMatcher, methodNameMatcher);
        TransformationRule asyncClassNameRule = new TransformationRule(methodNameClassFilter, MongoDBProducerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig6, false, false, null)
        );
        rules.add(asyncClassNameRule);

        // This consumer gatherer reads the field val$callback, the Java name for a local variable
        // called callback captured by an inner class.
        MethodInvocationDataGathererConfig methodInvocationDataGathererConfig7 = MIDCUtils
                .createInvokedDataGathererConfig(new String[] {"val$callback"});

        // A prefix match, as in createMongoAsyncRules, so onResult in the executor and in classes
        // nested under it gets ActivityInProcessConsumerInterceptor alongside
        // MongoDBAsyncExitEndInterceptor.
        classMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "onResult");

        methodNameClassFilter = new MatchClassNameFilter(classMatcher, methodNameMatcher);
        TransformationRule internalServerProtocolRule = new TransformationRule(methodNameClassFilter, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig7, true, false, null)
        );
        rules.add(internalServerProtocolRule);

        // The gatherer is recreated so the internal-package rule below does not share the instance
        // given to the rule above.
        methodInvocationDataGathererConfig7 = MIDCUtils
                .createInvokedDataGathererConfig(new String[] {"val$callback"});

        classMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor");
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "onResult");

        methodNameClassFilter = new MatchClassNameFilter(classMatcher, methodNameMatcher);
        internalServerProtocolRule = new TransformationRule(methodNameClassFilter, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper
                        .createCustomActivityContext(methodInvocationDataGathererConfig7, true, false, null)
        );
        rules.add(internalServerProtocolRule);

    }

    /**
     * Name-only variant: the method name is matched with EQUALS and no parameter list, so any
     * overload with that name qualifies. The class name goes to MatchClassNameFilter as a plain
     * string, and no match type for it is chosen here.
     */
    private TransformationRule createClassMatchRule(String className,
                                                    String method,
                                                    Class<? extends AMethodInterceptor> interceptor) {
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, method);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, methodNameMatcher);
        return new TransformationRule(classNameFilter, interceptor);
    }

    /**
     * Signature variant: an EQUALS class-name match plus a MethodInfo holding the method name and
     * the ordered parameter type names. It is used where only particular overloads should be
     * instrumented. Parameter types are written fully qualified, with $ for nested classes, as in
     * ClusterSettings$Builder.
     */
    private TransformationRule createClassMatchRule(String className,
                                                    String methodName,
                                                    String[] paramsList,
                                                    Class<? extends AMethodInterceptor> interceptor) {
        StringMatchBoot classNameMatcher  = new StringMatchBoot(StringMatchBootType.EQUALS, className);
        MethodInfo methodInfo = new MethodInfo(methodName, paramsList);
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        return new TransformationRule(classNameFilter, interceptor);
    }

}
