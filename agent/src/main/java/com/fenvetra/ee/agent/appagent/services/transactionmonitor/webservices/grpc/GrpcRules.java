/*
 * Builds one set of transformation rules per instance to instrument gRPC server and client calls.
 * Field initialisation calls createRuleSet, which fills a single HashSet with entry, exit and
 * correlation rules. Each rule pairs a class-and-method filter with an interceptor class. Some
 * rules also carry a custom activity context built from a data-gatherer config over the
 * intercepted object itself. getRuleSet hands back that same RuleSet on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcClientExitInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class GrpcRules implements IRules {

    // ---------------------------------------------------
    // Constants
    // ---------------------------------------------------

    private static final String GRPC_RULE_CONTEXT = "Grpc Rules";

    // ---------------------------------------------------
    // Fields
    // ---------------------------------------------------

    // Generated rule set
    private final RuleSet ruleSet = createRuleSet();

    // ---------------------------------------------------
    // Public Methods
    // ---------------------------------------------------

    @Override
    public RuleSet getRuleSet() {
        // Returns the set built at construction; it is not rebuilt, so a new GrpcRules instance is
        // needed for a fresh set.
        return ruleSet;
    }

    // ---------------------------------------------------
    // Private/Helper Methods
    // ---------------------------------------------------

    private RuleSet createRuleSet() {

        // Create a collection to hold all the rules.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Entry rules
        addEntryRules(rules);

        // Exit rules
        addExitRules(rules);

        // Correlation rules
        addCorrelationRules(rules);

        // All rules are wrapped under the single label GRPC_RULE_CONTEXT.
        return new RuleSet(GRPC_RULE_CONTEXT, rules);
    }

    /**
     * Server-side entry: the unary and streaming call handlers get the same two interceptors on
     * startCall(ServerCall, Metadata). ServerCallImpl.close(Status, Metadata) gets the completion
     * interceptor, so a call is marked when it starts and completed when it closes.
     */
    private void addEntryRules(Set<TransformationRule> rules) {
        // Unary server calls
        MethodInfo methodInfo = new MethodInfo(GrpcConstants.START_CALL_METHOD, new String[] { GrpcConstants.SERVER_CALL_CLASS,
                GrpcConstants.METADATA_CLASS });

        MatchClassNameFilter filter = new MatchClassNameFilter(
                GrpcConstants.UNARY_CALL_HANDLER_CLASS,
                methodInfo);

        // One filter backs two rules, so the same startCall runs both the entry interceptor and
        // the async entry marker.
        rules.add(new TransformationRule(filter, GrpcEntryInterceptor.class));
        rules.add(new TransformationRule(filter, GrpcAsyncEntryMarkerInterceptor.class));

        // Streaming server calls
        MethodInfo methodInfo1 = new MethodInfo(GrpcConstants.START_CALL_METHOD, new String[] { GrpcConstants.SERVER_CALL_CLASS,
                GrpcConstants.METADATA_CLASS });

        // Same startCall signature as the unary case; only the handler class differs.
        MatchClassNameFilter filter1 = new MatchClassNameFilter(
                GrpcConstants.STREAMING_CALL_HANDLER_CLASS,
                methodInfo1);

        rules.add(new TransformationRule(filter1, GrpcEntryInterceptor.class));
        rules.add(new TransformationRule(filter1, GrpcAsyncEntryMarkerInterceptor.class));

        // Async Entry completion
        MethodInfo methodInfo2 = new MethodInfo(GrpcConstants.CLOSE_METHOD, new String[] { GrpcConstants.STATUS_CLASS,
                GrpcConstants.METADATA_CLASS });

        // Completion is hooked on ServerCallImpl.close instead of on a handler, so it runs when
        // the server sends the call's final status.
        MatchClassNameFilter filter2 = new MatchClassNameFilter(
                GrpcConstants.SERVER_CALL_IMPL_CLASS,
                methodInfo2);

        rules.add(new TransformationRule(filter2, GrpcAsyncEntryCompletionInterceptor.class));
    }

    /**
     * Client-side exit: ClientCallImpl.start(Listener, Metadata) opens the exit and produces an
     * activity. closeObserver(Listener, Status, Metadata) and cancel(String, Throwable) each end
     * the exit and consume that activity.
     */
    private void addExitRules(Set<TransformationRule> rules) {
        // container for GetterChains to collect arguments
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { GrpcConstants.THIS });

        // Exit start: ClientCallImpl.start
        MethodInfo methodInfo = new MethodInfo(GrpcConstants.START_METHOD, new String[] { GrpcConstants.CLIENTCALL_LISTENER_CLASS,
                GrpcConstants.METADATA_CLASS });

        // start gets three rules: the client exit interceptor, the async exit start marker, and an
        // activity producer whose context has its first flag false.
        MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter(
                GrpcConstants.CLIENT_CALL_IMPL_CLASS,
                methodInfo);
        rules.add(new TransformationRule(matchClassNameFilter, GrpcClientExitInterceptor.class));
        rules.add(new TransformationRule(matchClassNameFilter, GrpcAsyncExitStartInterceptor.class));
        // Activity producer on exit start
        rules.add(new TransformationRule(matchClassNameFilter, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper
                .createCustomActivityContext(dataGathererConfig, false, false, null)));
 
        // Exit end: ClientCallImpl.closeObserver
        MethodInfo methodInfo1 = new MethodInfo(GrpcConstants.CLOSE_OBSERVER_METHOD, new String[] {
                GrpcConstants.CLIENTCALL_LISTENER_CLASS, GrpcConstants.STATUS_CLASS, GrpcConstants.METADATA_CLASS });

        // closeObserver is matched on the same ClientCallImpl class as start, with a
        // three-argument signature.
        MatchClassNameFilter matchClassNameFilter1 = new MatchClassNameFilter(
                GrpcConstants.CLIENT_CALL_IMPL_CLASS,
                methodInfo1);

        // Both end points, closeObserver and cancel, use the same interceptor pair; each consumer
        // context has its first flag true, the opposite of the producer on start.
        rules.add(new TransformationRule(matchClassNameFilter1, GrpcAsyncExitEndInterceptor.class));

        // Activity consumer on exit end
        rules.add(new TransformationRule(matchClassNameFilter1, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper
                .createCustomActivityContext(dataGathererConfig, true, false, null)));

        /*
         * Cancel/Exit end for the client calls that are cancelled in the middle
         */
        MethodInfo cancelMethod = new MethodInfo(GrpcConstants.CANCEL_METHOD, new String[] { "java.lang.String", "java.lang.Throwable" });
        // cancel is matched by its (String, Throwable) signature, with the parameter types written
        // as literal java.lang names.
        MatchClassNameFilter cancelFilter = new MatchClassNameFilter(GrpcConstants.CLIENT_CALL_IMPL_CLASS, cancelMethod);
        rules.add(new TransformationRule(cancelFilter, GrpcAsyncExitEndInterceptor.class));
        // A new context is built for each rule from the shared data-gatherer config, instead of
        // reusing one context object.
        rules.add(new TransformationRule(cancelFilter, ActivityInProcessConsumerInterceptor.class, CustomActivityContextHelper
                .createCustomActivityContext(dataGathererConfig, true, false, null)));
    }

    /*
     * Correlation rules for the server call listeners.
     */
    private void addCorrelationRules(Set<TransformationRule> rules) {
        // Server Producer
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { GrpcConstants.THIS });

        // Producer context for listener construction; its first flag is true, the reverse of the
        // client-side producer on start.
        CustomActivityContext activityContext = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false,
                null);

        // Filters on ServerCall$Listener as the super class and on the constructor name, so a
        // producer runs whenever such a listener is created.
        MatchSuperClassNameFilter filter2 = new MatchSuperClassNameFilter(
                GrpcConstants.LISTENER_SUPER_CLASS,
                new StringMatchBoot(StringMatchBootType.EQUALS, GrpcConstants.INIT_METHOD));

        rules.add(new TransformationRule(filter2, ActivityInProcessProducerInterceptor.class, activityContext));

        // Server Consumer (onMessage, onHalfClose, onReady)
        CustomActivityContext activityContext1 = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false,
                false, null);
        // Consumer context for the processing callbacks; its first flag is false, unlike the
        // producer and completion contexts in this method.
        MatchSuperClassNameFilter filter3 = new MatchSuperClassNameFilter(
                GrpcConstants.LISTENER_SUPER_CLASS, 
                GrpcConstants.STREAM_PROCESSING_METHODS);
        rules.add(new TransformationRule(filter3, ActivityInProcessConsumerInterceptor.class, activityContext1));

        // Server Consumer Completion (onCancel, onComplete)
        CustomActivityContext activityContext2 = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true,
                false, null);
        // Completion callbacks get their own rule, and its context has the same flags as the
        // producer context above.
        MatchSuperClassNameFilter filter4 = new MatchSuperClassNameFilter(
                GrpcConstants.LISTENER_SUPER_CLASS, 
                GrpcConstants.STREAM_COMPLETION_METHODS);
        // Three contexts are built here, each created separately, although the producer and
        // completion contexts use identical arguments.
        rules.add(new TransformationRule(filter4, ActivityInProcessConsumerInterceptor.class, activityContext2));
    }
}
