/*
 * Builds the set of bytecode transformation rules that attach OkHttp interceptors to the legacy
 * com.squareup.okhttp client and to okhttp3 clients, and returns it through getRuleSet. Each rule
 * pairs a filter with an interceptor class and sometimes with a CustomActivityContext. A filter is
 * a class or interface name plus a method name or signature. The async rules link enqueue on a
 * Call to the later Callback.onResponse or onFailure through an activity ID: it is produced from
 * the Call at enqueue and consumed from the callback's first argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OkHttpClientRules implements IRules {

    /**
     * Built in the constructor and never replaced, so every getRuleSet call returns the same
     * RuleSet.
     */
    private final RuleSet ruleSet;

    @Inject
    public OkHttpClientRules() {
        ruleSet = createRules();
    }

    private RuleSet createRules() {
        // A HashSet keeps no insertion order, so the order of the add calls below does not order
        // the rules.
        final Set<TransformationRule> rules = new HashSet<TransformationRule>();

        //Rule1 : legacy com.squareup.okhttp client
        final MatchClassNameFilter m1 = new MatchClassNameFilter(OkHttpConstants.CALL_CLASS, new StringMatchBoot(StringMatchBootType.EQUALS, OkHttpConstants.EXECUTE_METHOD));
        // Matches by exact method name only; unlike the enqueue and callback rules below, no
        // parameter types are given.
        rules.add(new TransformationRule(m1, OkHttpResponseTimeInterceptor.class));

        //Rule on the HttpEngine constructor
        final MatchClassNameFilter initFilter = new MatchClassNameFilter(OkHttpConstants.ENGINE_CLASS, new StringMatchBoot(StringMatchBootType.EQUALS, OkHttpConstants.INIT));
        // INIT is the JVM's name for a constructor, so this rule fires when an HttpEngine is
        // constructed.
        rules.add(new TransformationRule(initFilter, OkHttpTransactionDecorator.class));

        //Rule2 : OkHttp 3.x & 4.x
        final MatchInterfaceFilter mi = new MatchInterfaceFilter(OkHttpConstants.CALL_INTERFACE_V3_AND_V4, new StringMatchBoot(StringMatchBootType.EQUALS, OkHttpConstants.EXECUTE_METHOD));
        rules.add(new TransformationRule(mi, OkHttpV3And4ExitPointInterceptor.class));

        //Rule3 : OkHttp 3.x & 4.x Async calls
        final MethodInfo enqueue = new MethodInfo(OkHttpConstants.ENQUEUE_METHOD, new String[]{OkHttpConstants.CALLBACK_INTERFACE_V3_AND_V4});
        // enqueue is matched with its single Callback parameter type, and this one filter drives
        // the three rules that follow.
        final MatchInterfaceFilter miEnqueue = new MatchInterfaceFilter(OkHttpConstants.CALL_INTERFACE_V3_AND_V4, enqueue);
        rules.add(new TransformationRule(miEnqueue, OkHttpV3And4AsyncExitPointInterceptor.class));

        //Rule to mark the start of the async exit
        rules.add(new TransformationRule(miEnqueue, OkHttpV3AndV4AsyncExitStartInterceptor.class));

        //Rule to produce the activity ID
        final MethodInvocationDataGathererConfig exitPointConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{OkHttpConstants.THIS});
        CustomActivityContext activityContext = CustomActivityContextHelper.createCustomActivityContext(exitPointConfig, true, true, null);
        rules.add(new TransformationRule(miEnqueue, ActivityInProcessProducerInterceptor.class, activityContext));

        //Now we need the rules for the callbacks: starting with success and then errors
        final MethodInfo onResponse = new MethodInfo(OkHttpConstants.ON_RESPONSE_METHOD, new String[]{OkHttpConstants.CALL_INTERFACE_V3_AND_V4, OkHttpConstants.RESPONSE_CLASS_V3_AND_V4});
        final MatchInterfaceFilter miOnResponse = new MatchInterfaceFilter(OkHttpConstants.CALLBACK_INTERFACE_V3_AND_V4, onResponse);
        rules.add(new TransformationRule(miOnResponse, OkHttpV3AndV4AsyncExitEndInterceptor.class));

        //Now we need to add the rule for the converting the call to activity ID
        final MethodInvocationDataGathererConfig exitPointConfig2 = MIDCUtils.createPositionDataGathererConfig(new String[]{OkHttpConstants.THIS}, 0);
        // Differs from the producer's context only in the third argument, false instead of true.
        CustomActivityContext activityContext2 = CustomActivityContextHelper.createCustomActivityContext(exitPointConfig2, true, false, null);
        rules.add(new TransformationRule(miOnResponse, ActivityInProcessConsumerInterceptor.class, activityContext2));

        //Now add the rule for the onFailure
        final MethodInfo onFailure = new MethodInfo(OkHttpConstants.ON_FAILURE_METHOD, new String[]{OkHttpConstants.CALL_INTERFACE_V3_AND_V4, OkHttpConstants.IOEXCEPTION_CLASS});
        // onFailure gets the same end and consumer interceptors as onResponse, so a failed async
        // call is closed the same way as a successful one.
        final MatchInterfaceFilter miOnFailure = new MatchInterfaceFilter(OkHttpConstants.CALLBACK_INTERFACE_V3_AND_V4, onFailure);
        rules.add(new TransformationRule(miOnFailure, OkHttpV3AndV4AsyncExitEndInterceptor.class));

        // A separate but identical config to exitPointConfig2; position 0 is again the Call
        // argument, here of onFailure(Call, IOException).
        final MethodInvocationDataGathererConfig exitPointConfig3 = MIDCUtils.createPositionDataGathererConfig(new String[]{OkHttpConstants.THIS}, 0);
        CustomActivityContext activityContext3 = CustomActivityContextHelper.createCustomActivityContext(exitPointConfig3, true, false, null);
        rules.add(new TransformationRule(miOnFailure, ActivityInProcessConsumerInterceptor.class, activityContext3));

        return new RuleSet("OkHttp Client rules", rules);
    }

    @Override
    public RuleSet getRuleSet() {
        return ruleSet;
    }
}
