/*
 * Builds one rule set that instruments Akka HTTP route entry points, Scala future callbacks,
 * response completion, client request rendering and connection pool callbacks by pairing class and
 * method matchers with interceptor classes. Each rule joins a MatchClassNameFilter with one
 * interceptor, and activity rules also carry a context whose data gatherer config walks a getter
 * path to the request or its URI path. Several methods, such as renderToSource,
 * RequestContextImpl.complete and the pool-slot callbacks, receive more than one rule. As a
 * result, several interceptors act on one call. All matched names come from
 * AkkaHttpRuleApplierConstants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

/**
 * Has no fields, so each getRuleSet call builds a fresh, independent set of rules.
 */
public class AkkaHttpRules implements IRules {

    /**
     * Rebuilds every matcher, filter and rule on each call and returns them wrapped in a single
     * RuleSet. Nothing is cached between calls.
     */
    @Override
    public RuleSet getRuleSet() {
        // A HashSet holds the rules, so the order in which they are added here is not kept in the
        // set.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_START_CLASS);
        // MethodInfo ties the match to an apply method whose parameter list is exactly one
        // HttpRequest. Other apply overloads on the class are left alone.
        MethodInfo methodInfo = new MethodInfo(AkkaHttpRuleApplierConstants.AKKA_HTTP_APPLY_METHOD, new String[]{AkkaHttpRuleApplierConstants.AKKA_HTTP_REQUEST_CLASS});
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, AkkaHttpEntryStartInterceptor.class);
        rules.add(rule);
        // Scala 212 Start
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.STARTSWITH, AkkaHttpRuleApplierConstants.AKKA_HTTP_SCALA_212_START_CLASS_PREFIX);
        // The lambda's apply is declared with an erased java.lang.Object parameter rather than
        // HttpRequest, so the parameter type is given that way. Both route entry forms share
        // AkkaHttpEntryStartInterceptor.
        MethodInfo methodInfo1 = new MethodInfo(AkkaHttpRuleApplierConstants.AKKA_HTTP_APPLY_METHOD, new String[]{"java.lang.Object"});
        MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodInfo1);
        TransformationRule rule1 = new TransformationRule(classNameFilter1, AkkaHttpEntryStartInterceptor.class);
        rules.add(rule1);
        // Scala 212 multi-node Start
        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.SCALA_CALLBACK_RUNNABLE_CLASS);
        // A method-name matcher in place of a MethodInfo matches every constructor of
        // CallbackRunnable, whatever its parameters.
        MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.INIT));
        TransformationRule rule2 = new TransformationRule(classNameFilter2, AkkaHttpStashInterceptor.class);
        rules.add(rule2);
        // Scala 212 multi-node End
        StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.SCALA_CALLBACK_RUNNABLE_CLASS);
        MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(classNameMatcher3, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.RUN_METHOD));
        // The same class gets a second rule on run. A callback is therefore intercepted once when
        // it is constructed, by the stash interceptor, and again when it runs, by the retriever
        // interceptor.
        TransformationRule rule3 = new TransformationRule(classNameFilter3, AkkaHttpRequestRetrieverInterceptor.class);
        rules.add(rule3);
        // Scala 212 multi-node Start
        StringMatchBoot classNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_MARSHAL_CLASS);
        MatchClassNameFilter classNameFilter4 = new MatchClassNameFilter(classNameMatcher4, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_TO_RESPONSE_FOR_METHOD));
        // Matching toResponseFor by name only means every overload of it on Marshal takes the
        // request-stash interceptor.
        TransformationRule rule4 = new TransformationRule(classNameFilter4, AkkaHttpRequestStashInterceptor.class);
        rules.add(rule4);
        // Scala 212 multi-node End
        StringMatchBoot classNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_REQUEST_CONTEXT);
        MatchClassNameFilter classNameFilter5 = new MatchClassNameFilter(classNameMatcher5, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.COMPLETE_METHOD));
        // RequestContextImpl.complete is matched again by rule21 below, so each call passes
        // through both AkkaHttpResponseInterceptor and AkkaHttpErrorCodeInterceptor.
        TransformationRule rule5 = new TransformationRule(classNameFilter5, AkkaHttpResponseInterceptor.class);
        rules.add(rule5);
        // Scala 212 singleton node
        StringMatchBoot classNameMatcher6 = new StringMatchBoot(StringMatchBootType.STARTSWITH, AkkaHttpRuleApplierConstants.AKKA_HTTP_SCALA_212_RESPONSE_CLASS_PREFIX);
        // STARTSWITH on the FastFuture lambda prefix covers every generated suffix. The method
        // matcher then restricts it to methods named apply.
        MatchClassNameFilter classNameFilter6 = new MatchClassNameFilter(classNameMatcher6, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_APPLY_METHOD));
        TransformationRule rule6 = new TransformationRule(classNameFilter6, AkkaHttpResponseInterceptor.class);
        rules.add(rule6);
        // Scala 211 singleton node
        StringMatchBoot classNameMatcher7 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_RESPONSE_COMPLETE_SCALA211_CLASS);
        MatchClassNameFilter classNameFilter7 = new MatchClassNameFilter(classNameMatcher7, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_APPLY_METHOD));
        // Exact match on the $1 anonymous function class, sending its apply to the same response
        // interceptor as the lambda and $2 forms.
        TransformationRule rule7 = new TransformationRule(classNameFilter7, AkkaHttpResponseInterceptor.class);
        rules.add(rule7);
        // Scala 211 multi-node node
        StringMatchBoot classNameMatcher8 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_RESPONSE_COMPLETE_CLASS);
        MatchClassNameFilter classNameFilter8 = new MatchClassNameFilter(classNameMatcher8, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_APPLY_METHOD));
        // The $2 counterpart of the previous rule. With both registered, the response interceptor
        // is attached to whichever of the two classes is loaded.
        TransformationRule rule8 = new TransformationRule(classNameFilter8, AkkaHttpResponseInterceptor.class);
        rules.add(rule8);
        // Scala 211 singleton node completed
        StringMatchBoot classNameMatcher9 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_SINGLE_NODE_END_CLASS);
        MatchClassNameFilter classNameFilter9 = new MatchClassNameFilter(classNameMatcher9, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.INIT));
        // Matching <init> means the single-node completion interceptor runs each time a
        // RouteResult.Complete is constructed.
        TransformationRule rule9 = new TransformationRule(classNameFilter9, AkkaHttpSingleNodeCompletionInterceptor.class);
        rules.add(rule9);
        // completeWith
        StringMatchBoot classNameMatcher10 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_MULTI_NODE_END_CLASS);
        MatchClassNameFilter classNameFilter10 = new MatchClassNameFilter(classNameMatcher10, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.COMPLETE_WITH));
        // DefaultPromise is the general Scala promise class, so this interceptor fires for every
        // completeWith call on such a promise, not only for HTTP handling.
        TransformationRule rule10 = new TransformationRule(classNameFilter10, AkkaHttpMultiNodeCompletionInterceptor.class);
        rules.add(rule10);

        // exit call
        StringMatchBoot classNameMatcher11 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_RENDER_CLASS);
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_RENDER_METHOD);
        // This one filter instance is shared by two TransformationRules, giving renderToSource
        // both an async exit-start interceptor and an exit interceptor. Rules 17 and 18 add two
        // activity interceptors on the same method, four in all.
        MatchClassNameFilter classNameFilter11 = new MatchClassNameFilter(classNameMatcher11, methodNameMatcher);
        TransformationRule rule11 = new TransformationRule(classNameFilter11, AsyncAkkaHttpExitStartInterceptor.class);
        rules.add(rule11);
        rule11 = new TransformationRule(classNameFilter11, AkkaHttpExitInterceptor.class);
        rules.add(rule11);

        // end async exit call
        StringMatchBoot classNameMatcher12 = new StringMatchBoot(StringMatchBootType.CONTAINS, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CLASS);
        // Substring matching is used because the pool-slot constant ends in an open "$anon$". The
        // method set keeps the instrumentation to onPush and onUpstreamFailure.
        MatchClassNameFilter classNameFilter12 = new MatchClassNameFilter(classNameMatcher12, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET);
        TransformationRule rule12 = new TransformationRule(classNameFilter12, AsyncAkkaHttpExitEndInterceptor.class);
        rules.add(rule12);

        StringMatchBoot classNameMatcher13 = new StringMatchBoot(StringMatchBootType.CONTAINS, AkkaHttpRuleApplierConstants.AKKA_HTTP_CONNECTION_POOL_CLASS);
        MatchClassNameFilter classNameFilter13 = new MatchClassNameFilter(classNameMatcher13, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET);
        // The Akka 2.5 connection slot class gets its own end interceptor on the same two
        // callbacks. Rule20 below adds a consumer activity there too.
        TransformationRule rule13 = new TransformationRule(classNameFilter13, AsyncAkka25HttpExitEndInterceptor.class);
        rules.add(rule13);

        // uri display Start
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(
                new String[]{AkkaHttpRuleApplierConstants.THIS, AkkaHttpRuleApplierConstants.URI, AkkaHttpRuleApplierConstants.PATH},
                0
        );
        StringMatchBoot classNameMatcher20 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_EXT_CLASS);
        // Form of the shared gateway method name used for Scala 2.11, per the constant's name. The
        // four parameter types pin the overload that takes request, pool settings, connection
        // context and logging adapter.
        MethodInfo methodInfo2 = new MethodInfo(AkkaHttpRuleApplierConstants.AKKA_HTTP_GATEWAY_METHOD_211, new String[]{
                AkkaHttpRuleApplierConstants.AKKA_HTTP_REQUEST_CLASS,
                AkkaHttpRuleApplierConstants.AKKA_HTTP_CONNECTIONPOOL_SETTINGS_CLASS,
                AkkaHttpRuleApplierConstants.AKKA_HTTP_CONNECTION_CONTEXT_CLASS,
                AkkaHttpRuleApplierConstants.AKKA_HTTP_LOGGING_ADAPTER_CLASS
        });
        MatchClassNameFilter classNameFilter14 = new MatchClassNameFilter(classNameMatcher20, methodInfo2);
        // Producer activity context built from a gatherer following this, uri and path at position
        // 0. Every producer rule here passes false, false, null, while the consumer rules pass
        // true as the first flag.
        TransformationRule rule14 = new TransformationRule(classNameFilter14, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig,
                        false, false, null));
        rules.add(rule14);

        MethodInvocationDataGathererConfig dataGathererConfig6 = MIDCUtils.createPositionDataGathererConfig(
                new String[]{AkkaHttpRuleApplierConstants.THIS, AkkaHttpRuleApplierConstants.URI, AkkaHttpRuleApplierConstants.PATH},
                0
        );
        StringMatchBoot classNameMatcher30 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_EXT_CLASS);
        // Same parameter list and gatherer as rule14, under the plain sharedGateway name. The
        // producer activity is then attached whichever name HttpExt declares.
        MethodInfo methodInfo3 = new MethodInfo(AkkaHttpRuleApplierConstants.AKKA_HTTP_GATEWAY_METHOD_212, new String[]{
                AkkaHttpRuleApplierConstants.AKKA_HTTP_REQUEST_CLASS,
                AkkaHttpRuleApplierConstants.AKKA_HTTP_CONNECTIONPOOL_SETTINGS_CLASS,
                AkkaHttpRuleApplierConstants.AKKA_HTTP_CONNECTION_CONTEXT_CLASS,
                AkkaHttpRuleApplierConstants.AKKA_HTTP_LOGGING_ADAPTER_CLASS
        });
        MatchClassNameFilter classNameFilter15 = new MatchClassNameFilter(classNameMatcher30, methodInfo3);
        TransformationRule rule15 = new TransformationRule(classNameFilter15, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig6,
                        false, false, null));
        rules.add(rule15);

        // Same this, uri, path getter path as the two gateway rules, but taken at position 1
        // instead of 0. It is used for PoolMaster.dispatchRequest.
        MethodInvocationDataGathererConfig dataGathererConfig8 = MIDCUtils.createPositionDataGathererConfig(
                new String[]{AkkaHttpRuleApplierConstants.THIS, AkkaHttpRuleApplierConstants.URI, AkkaHttpRuleApplierConstants.PATH},
                1
        );
        StringMatchBoot classNameMatcher21 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLMASTER_CLASS);
        StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_DISPATCH_REQUEST_METHOD);
        // Matched by method name alone, so every dispatchRequest overload on PoolMaster gets this
        // producer activity.
        MatchClassNameFilter classNameFilter16 = new MatchClassNameFilter(classNameMatcher21, methodNameMatcher3);
        TransformationRule rule16 = new TransformationRule(classNameFilter16, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig8,
                        false, false, null));
        rules.add(rule16);
        // uri display End

        // host display start
        MethodInvocationDataGathererConfig dataGathererConfig9 = MIDCUtils.createPositionDataGathererConfig(
                new String[]{AkkaHttpRuleApplierConstants.REQUEST, AkkaHttpRuleApplierConstants.URI, AkkaHttpRuleApplierConstants.PATH},
                0
        );

        StringMatchBoot classNameMatcher22 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_RENDER_CLASS);
        StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_RENDER_METHOD);
        MatchClassNameFilter classNameFilter17 = new MatchClassNameFilter(classNameMatcher22, methodNameMatcher4);
        // Consumer activity on renderToSource gathers request, uri and path at position 0. Its
        // first flag is true, which sets it apart from the producer rules.
        TransformationRule rule17 = new TransformationRule(classNameFilter17, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig9,
                        true, false, null));
        rules.add(rule17);

        // A second gatherer on the same render method stops at request rather than descending to
        // uri and path. It feeds a producer activity on renderToSource.
        MethodInvocationDataGathererConfig dataGathererConfig10 = MIDCUtils.createPositionDataGathererConfig(
                new String[]{AkkaHttpRuleApplierConstants.REQUEST},
                0
        );

        StringMatchBoot classNameMatcher23 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_RENDER_CLASS);
        StringMatchBoot methodNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_RENDER_METHOD);
        MatchClassNameFilter classNameFilter18 = new MatchClassNameFilter(classNameMatcher23, methodNameMatcher5);
        TransformationRule rule18 = new TransformationRule(classNameFilter18, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig10,
                        false, false, null));
        rules.add(rule18);

        // Invoked-style gatherer that walks REQUEST_GETTER_LIST step by step from the pool-slot
        // object to its request. It sits on the same classes and callbacks as rule12.
        MethodInvocationDataGathererConfig dataGathererConfig7 = MIDCUtils.createInvokedDataGathererConfig(AkkaHttpRuleApplierConstants.REQUEST_GETTER_LIST);
        StringMatchBoot classNameMatcher5_sub9 = new StringMatchBoot(StringMatchBootType.CONTAINS, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CLASS);
        MatchClassNameFilter classNameFilter19 = new MatchClassNameFilter(classNameMatcher5_sub9, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET);
        TransformationRule rule19 = new TransformationRule(classNameFilter19, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig7,
                        true, false, null));
        rules.add(rule19);

        // Akka 2.5 counterpart of the previous rule. It walks REQUEST_GETTER_LIST_AKKA25 from the
        // connection slot on the same callbacks as rule13.
        MethodInvocationDataGathererConfig dataGathererConfig7_25 = MIDCUtils.createInvokedDataGathererConfig(AkkaHttpRuleApplierConstants.REQUEST_GETTER_LIST_AKKA25);
        StringMatchBoot classNameMatcher5_sub9_25 = new StringMatchBoot(StringMatchBootType.CONTAINS, AkkaHttpRuleApplierConstants.AKKA_HTTP_CONNECTION_POOL_CLASS);
        MatchClassNameFilter classNameFilter20 = new MatchClassNameFilter(classNameMatcher5_sub9_25, AkkaHttpRuleApplierConstants.AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET);
        TransformationRule rule20 = new TransformationRule(classNameFilter20, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig7_25,
                        true, false, null));
        rules.add(rule20);
        // host display End

        // http response code
        StringMatchBoot classNameMatcher31 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.AKKA_HTTP_REQUEST_CONTEXT);
        StringMatchBoot methodNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpRuleApplierConstants.COMPLETE_METHOD);
        MatchClassNameFilter classNameFilter21 = new MatchClassNameFilter(classNameMatcher31, methodNameMatcher6);
        // Second rule on RequestContextImpl.complete, adding AkkaHttpErrorCodeInterceptor
        // alongside the response interceptor from rule5.
        TransformationRule rule21 = new TransformationRule(classNameFilter21, AkkaHttpErrorCodeInterceptor.class);
        rules.add(rule21);

        // The collected rules are returned under the fixed name "Akka Http rules".
        RuleSet ruleSet = new RuleSet("Akka Http rules", rules);

        return ruleSet;
    }

}
