/*
 * Registers the bytecode rules that trace Cassandra CQL traffic: exit points in the DataStax
 * drivers, hooks that correlate requests and responses as messages are encoded and decoded, and
 * interceptors that continue the transaction on the receiving side. start builds the
 * BCIRuleApplier that every apply method uses, so start must run before applyInterceptors.
 * applyInterceptors wraps the rules of applyRules, applyDataStax2Rules and applyDataStax4Rules in
 * one set, between startApplyingNewSet and finishApplyingNewSet. bindInterceptors separately binds
 * the five DataStax interceptor instances taken from the injector. The message class names are
 * built from PACKAGE_PREFIXES and CLIENT_SIDE_MESSAGES, which come from CQLRemotingUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.SingleSpecifiedMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax1ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.DatastaxExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class CQLRemotingRuleApplier extends CQLRemotingUtil {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CQLRemotingRuleApplier");

    /**
     * Built in start from this class's logger and the BCI engine; every rule in this class is
     * applied through it.
     */
    private BCIRuleApplier ruleApplier;


    public CQLRemotingRuleApplier(IConfigManager configManager) {
    }

    public void start(IBCIEngineService bciEngine,
                      ITransactionSnapshotServiceBase snapshotService,
                      TransactionMatchPointConfig matchPointConfig,
                      ServiceEndPointConfiguration serviceEndPointConfig) {
        ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }


    public void bindInterceptors() {
        // With no injector available, the method returns without binding anything.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // Each of the five bound instances belongs to a DataStax interceptor class named in a
            // rule below: DatastaxExitPointInterceptor in applyDataStax2Rules,
            // Datastax1ExitPointInterceptor in applyRules, and the three Datastax4 classes in
            // applyDataStax4Rules.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.datastaxExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.datastax1ExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.datastax4ExitPointInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.datastax4AsyncExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.datastax4AsyncExitEndInterceptor());
        }
    }

    public void applyInterceptors() {

        try {
            // All rules applied between the start and finish calls form one new set.
            ruleApplier.startApplyingNewSet();

            // If any rule throws UnableToRetransformException, the rules after it and
            // finishApplyingNewSet are skipped, and the error is reported through sendError,
            // tagged with this class and method name.
            applyRules();
            applyDataStax2Rules();
            applyDataStax4Rules();


            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".applyInterceptors()");
        }
    }


    private void applyDataStax2Rules() {

        // speculative execution query
        MethodInfo methodInfo = new MethodInfo("query",
                "boolean",
                new String[]{"com.datastax.driver.core.Host"});
        // Unlike the filters below, which match a method name alone, this filter uses MethodInfo,
        // so it matches only query taking a Host and returning boolean on the nested
        // SpeculativeExecution class.
        MatchClassNameFilter filter = new MatchClassNameFilter("com.datastax.driver.core.RequestHandler$SpeculativeExecution", methodInfo);
        TransformationRule rule = new TransformationRule(filter, DatastaxExitPointInterceptor.class);
        ruleApplier.applyInterceptor(rule);


        // MatchClassNameFilter for onSet
        MatchClassNameFilter onSetFilter = new MatchClassNameFilter("com.datastax.driver.core.RequestHandler$SpeculativeExecution", new StringMatchBoot(StringMatchBootType.EQUALS, "onSet"));
        // A failure can show up in SpeculativeExecution.onSet or in
        // RequestHandler.setFinalException, so both methods carry CQLErrorInterceptor.
        TransformationRule onSetRule = new TransformationRule(onSetFilter, CQLErrorInterceptor.class);
        ruleApplier.applyInterceptor(onSetRule);

        // matchClassNameFilter for setFinalException
        MatchClassNameFilter setFinalExceptionFilter = new MatchClassNameFilter("com.datastax.driver.core.RequestHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalException"));
        TransformationRule setFinalExceptionRule = new TransformationRule(setFinalExceptionFilter, CQLErrorInterceptor.class);
        ruleApplier.applyInterceptor(setFinalExceptionRule);
    }

    private void applyDataStax4Rules() {

        // Almost same thing needed to be applied on
        //      com.datastax.oss.driver.internal.core.cql.CqlPrepareHandler and
        //      com.datastax.oss.driver.internal.core.cql.CqlRequestHandler
        // method that will actually start exit point is onThrottleReady


        //
        // for prepare handler
        //

        MatchClassNameFilter prepareThrottleFilter = new MatchClassNameFilter("com.datastax.oss.driver.internal.core.cql.CqlPrepareHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "onThrottleReady"));
        // The same filter is used for two rules, so onThrottleReady of CqlPrepareHandler carries
        // both Datastax4ExitPointInterceptor and Datastax4AsyncExitStartInterceptor.
        TransformationRule prepareThrottleExitRule = new TransformationRule(prepareThrottleFilter, Datastax4ExitPointInterceptor.class);
        ruleApplier.applyInterceptor(prepareThrottleExitRule);

        TransformationRule p2 = new TransformationRule(prepareThrottleFilter, Datastax4AsyncExitStartInterceptor.class);
        ruleApplier.applyInterceptor(p2);

        //
        // for request handler
        //

        MatchClassNameFilter requestThrottleFilter = new MatchClassNameFilter("com.datastax.oss.driver.internal.core.cql.CqlRequestHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "onThrottleReady"));
        TransformationRule requestThrottleExitRule = new TransformationRule(requestThrottleFilter, Datastax4ExitPointInterceptor.class);
        // CqlRequestHandler gets the same pair of interceptors on onThrottleReady as
        // CqlPrepareHandler.
        ruleApplier.applyInterceptor(requestThrottleExitRule);

        TransformationRule r2 = new TransformationRule(requestThrottleFilter, Datastax4AsyncExitStartInterceptor.class);
        ruleApplier.applyInterceptor(r2);

        // close to exit for async

        MatchClassNameFilter prepareFinalResultFilter = new MatchClassNameFilter("com.datastax.oss.driver.internal.core.cql.CqlPrepareHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalResult"));
        // Each start on onThrottleReady has a matching end: setFinalResult and setFinalError on
        // both handler classes carry Datastax4AsyncExitEndInterceptor, which makes four rules in
        // all.
        TransformationRule prepareFinalResultRule = new TransformationRule(prepareFinalResultFilter, Datastax4AsyncExitEndInterceptor.class);
        ruleApplier.applyInterceptor(prepareFinalResultRule);

        MatchClassNameFilter requestFinalResultFilter = new MatchClassNameFilter("com.datastax.oss.driver.internal.core.cql.CqlRequestHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalResult"));
        TransformationRule requestFinalResultRule = new TransformationRule(requestFinalResultFilter, Datastax4AsyncExitEndInterceptor.class);
        ruleApplier.applyInterceptor(requestFinalResultRule);


        MatchClassNameFilter prepareFinalErrorFilter = new MatchClassNameFilter("com.datastax.oss.driver.internal.core.cql.CqlPrepareHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalError"));
        TransformationRule prepareFinalErrorRule = new TransformationRule(prepareFinalErrorFilter, Datastax4AsyncExitEndInterceptor.class);
        ruleApplier.applyInterceptor(prepareFinalErrorRule);

        MatchClassNameFilter requestFinalErrorFilter = new MatchClassNameFilter("com.datastax.oss.driver.internal.core.cql.CqlRequestHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalError"));
        TransformationRule requestFinalErrorRule = new TransformationRule(requestFinalErrorFilter, Datastax4AsyncExitEndInterceptor.class);
        ruleApplier.applyInterceptor(requestFinalErrorRule);
        // The gatherer config collects the invoked handler object ("this"). One config is shared
        // by the producer on onThrottleReady and the two consumers on setFinalResult and
        // setFinalError of CqlRequestHandler.
        MethodInvocationDataGathererConfig requestDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});

        // One class matcher is reused for all three activity filters on CqlRequestHandler.
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.datastax.oss.driver.internal.core.cql.CqlRequestHandler");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "onThrottleReady");
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        // The producer passes false as the second argument of createCustomActivityContext, and the
        // consumers below pass true. The third and fourth arguments are false and null in all six
        // activity rules.
        TransformationRule rule8 = new TransformationRule(classNameFilter, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(requestDataGathererConfig, false, false, null));
        ruleApplier.applyInterceptor(rule8);

        StringMatchBoot setFinalResultMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalResult");
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher, setFinalResultMatcher);
        // A request can end in success or in error, so a consumer is placed on both setFinalResult
        // and setFinalError.
        TransformationRule rule9 = new TransformationRule(classNameFilter1, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(requestDataGathererConfig, true, false, null));
        ruleApplier.applyInterceptor(rule9);

        StringMatchBoot setFinalErrorMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalError");
        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher, setFinalErrorMatcher);
        TransformationRule rule10 = new TransformationRule(classNameFilter2, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(requestDataGathererConfig, true, false, null));
        ruleApplier.applyInterceptor(rule10);


        // CqlPrepareHandler gets the same producer and two consumers, with a gatherer config of
        // its own.
        MethodInvocationDataGathererConfig prepareDataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});

        StringMatchBoot prepareClassNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "com.datastax.oss.driver.internal.core.cql.CqlPrepareHandler");
        StringMatchBoot prepareOnThrottleMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "onThrottleReady");
        MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(prepareClassNameMatcher, prepareOnThrottleMatcher);
        TransformationRule rule11 = new TransformationRule(classNameFilter3, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(prepareDataGathererConfig, false, false, null));
        ruleApplier.applyInterceptor(rule11);

        StringMatchBoot prepareSetFinalResultMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalResult");
        MatchClassNameFilter classNameFilter4 = new MatchClassNameFilter(prepareClassNameMatcher, prepareSetFinalResultMatcher);
        TransformationRule rule12 = new TransformationRule(classNameFilter4, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(prepareDataGathererConfig, true, false, null));
        ruleApplier.applyInterceptor(rule12);

        StringMatchBoot prepareSetFinalErrorMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "setFinalError");
        MatchClassNameFilter classNameFilter5 = new MatchClassNameFilter(prepareClassNameMatcher, prepareSetFinalErrorMatcher);
        TransformationRule rule13 = new TransformationRule(classNameFilter5, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(prepareDataGathererConfig, true, false, null));
        ruleApplier.applyInterceptor(rule13);


    }

    private void applyRules() {

        MatchClassNameFilter queryFilter = new MatchClassNameFilter("com.datastax.driver.core.RequestHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "query"));

        // This targets query on the outer RequestHandler; applyDataStax2Rules instead targets
        // query on the nested SpeculativeExecution.
        TransformationRule rule = new TransformationRule(queryFilter, Datastax1ExitPointInterceptor.class);
        ruleApplier.applyInterceptor(rule);


        // outgoing correlation on encode of each client side message class

        for (String packagePrefix : PACKAGE_PREFIXES) {
            for (String messageSuffix : CLIENT_SIDE_MESSAGES) {
                // Every prefix is joined with every suffix. For example, two prefixes and three
                // suffixes give six encode rules here.
                String messageClass = packagePrefix + messageSuffix;

                MatchClassNameFilter filter = new MatchClassNameFilter(messageClass, new StringMatchBoot(StringMatchBootType.EQUALS, "encode"));
                TransformationRule msgRule = new TransformationRule(filter, CQLRemotingOutgoingCorrelationInterceptor.class);
                ruleApplier.applyInterceptor(msgRule);
            }
        }


        // incoming correlation interceptor

        MatchClassNameFilter incomingCorrelationFilter = new MatchClassNameFilter("org.apache.cassandra.transport.Message$ProtocolDecoder", new StringMatchBoot(StringMatchBootType.EQUALS, "decode"));
        // This is the Cassandra server's own decoder; the driver-side decoder under
        // com.datastax.cassandra is handled further down.
        TransformationRule incomingCorrelationRule = new TransformationRule(incomingCorrelationFilter, CQLRemotingIncomingCorrelationInterceptor.class);
        ruleApplier.applyInterceptor(incomingCorrelationRule);


        // server side transaction continuation

        MatchClassNameFilter serverSideEntrypointFilter = new MatchClassNameFilter("org.jboss.netty.handler.execution.ExecutionHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "handleUpstream"));
        // handleUpstream on the Netty ExecutionHandler is where the continuation interceptor picks
        // up the transaction on the server side.
        TransformationRule serverSideEntrypointRule = new TransformationRule(serverSideEntrypointFilter, CQLRemotingTransactionContinuationInterceptor.class);
        ruleApplier.applyInterceptor(serverSideEntrypointRule);

        // mark execution of each message class version

        for (String packagePrefix : PACKAGE_PREFIXES) {

            for (String messageSuffix : CLIENT_SIDE_MESSAGES) {

                String messageClass = packagePrefix + messageSuffix;

                // This covers the same prefix and suffix combinations as the encode loop, but
                // hooks execute with CQLRemotingMessageMarkerInterceptor.
                MatchClassNameFilter filter = new MatchClassNameFilter(messageClass, new StringMatchBoot(StringMatchBootType.EQUALS, "execute"));
                TransformationRule msgRule = new TransformationRule(filter, CQLRemotingMessageMarkerInterceptor.class);
                ruleApplier.applyInterceptor(msgRule);
            }
        }


        // server side exit call for the response
        MethodSignature serverSideExitPointMethodSig = new MethodSignature("write", "Lorg/jboss/netty/channel/ChannelFuture;", OBJECT_PARAM_TYPES);
        SingleSpecifiedMethodFilter serverSideExitPointMethodFilter = new SingleSpecifiedMethodFilter(serverSideExitPointMethodSig);
        MatchClassNameFilter serverSideExitPointFilter = new MatchClassNameFilter("org.jboss.netty.channel.AbstractChannel", serverSideExitPointMethodFilter);
        TransformationRule serverSideExitRule = new TransformationRule(serverSideExitPointFilter, CQLRemotingResponseExitInterceptor.class);
        ruleApplier.applyInterceptor(serverSideExitRule);

        // server side outgoing correlation for the response

        MatchClassNameFilter serverSideResponseFilter = new MatchClassNameFilter("org.apache.cassandra.transport.messages.ResultMessage",
                new StringMatchBoot(StringMatchBootType.EQUALS, "encode"));
        // ResultMessage and ErrorMessage are the two response types the response exit interceptor
        // accepts, and both get outgoing correlation on encode.
        TransformationRule serverSideResponseRule = new TransformationRule(serverSideResponseFilter, CQLRemotingOutgoingCorrelationInterceptor.class);
        ruleApplier.applyInterceptor(serverSideResponseRule);

        // same for error responses

        MatchClassNameFilter errorMessageResponseFilter = new MatchClassNameFilter("org.apache.cassandra.transport.messages.ErrorMessage",
                new StringMatchBoot(StringMatchBootType.EQUALS, "encode"));
        TransformationRule errorMessageResponseRule = new TransformationRule(errorMessageResponseFilter, CQLRemotingOutgoingCorrelationInterceptor.class);
        ruleApplier.applyInterceptor(errorMessageResponseRule);


        // interceptor into which we must apply correlation code
        MatchClassNameFilter clientSideIncomingCorrelationFilter = new MatchClassNameFilter("com.datastax.cassandra.transport.Message$ProtocolDecoder", new StringMatchBoot(StringMatchBootType.EQUALS, "decode"));
        // This is the driver-side counterpart of the server decoder rule above, using the same
        // incoming correlation interceptor.
        TransformationRule clientSideIncomingCorrelationRule = new TransformationRule(clientSideIncomingCorrelationFilter, CQLRemotingIncomingCorrelationInterceptor.class);
        ruleApplier.applyInterceptor(clientSideIncomingCorrelationRule);

        // interceptor for response, messageReceived
        MatchClassNameFilter clientSideResponseEntryPointFilter = new MatchClassNameFilter("com.datastax.driver.core.Connection$Dispatcher", new StringMatchBoot(StringMatchBootType.EQUALS, "messageReceived"));
        // The continuation interceptor used on the server's handleUpstream is also applied to
        // messageReceived of the driver's Connection$Dispatcher.
        TransformationRule clientSideResponseRule = new TransformationRule(clientSideResponseEntryPointFilter, CQLRemotingTransactionContinuationInterceptor.class);
        ruleApplier.applyInterceptor(clientSideResponseRule);

    }


}
