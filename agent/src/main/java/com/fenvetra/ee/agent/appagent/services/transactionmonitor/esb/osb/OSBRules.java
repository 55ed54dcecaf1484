/*
 * Builds the bytecode-instrumentation rules that trace requests through an Oracle Service Bus
 * server running on WebLogic. Each rule pairs a filter with an interceptor class. A filter matches
 * either a named class or implementations of a named interface, plus a method. Some rules also
 * carry an activity context built from a data-gatherer config. Entry, error, exit and split-join
 * rules are added to one set, and that set is wrapped in a RuleSet. Several rules come as producer
 * and consumer pairs. A producer interceptor runs where work starts, and a consumer interceptor
 * runs where it finishes. The two are linked by the object each side's gatherer reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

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

public class OSBRules implements IRules
{
    /**
     * Context label handed to the RuleSet so these rules can be told apart from other rule sets.
     */
    private static final String RULE_CONTEXT_OSB = "Weblogic OSB rules";

    /**
     * The four helpers write into one shared set, and none of them reads it. So the order of the
     * calls does not change which rules end up in the RuleSet.
     */
    public RuleSet getRuleSet()
    {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addOSBServletRulesToSet(rules);
        addOSBErrorRulesToSet(rules);
        addOSBExitRulesToSet(rules);
        addSplitJoinRulesToSet(rules);
        return new RuleSet(RULE_CONTEXT_OSB, rules);
    }

    /**
     * Adds the servlet rules that have no activity context: an entry rule on the outer servlet's
     * service(), a marker rule on the HTTP transport servlet's service(), and a completion rule on
     * the response's send().
     */
    private void addOSBServletRulesToSet(Set<TransformationRule> rules)
    {
        // -- weblogic.servlet.FutureResponseServlet.service()
        MatchClassNameFilter weblogicServletEntryFilter = new MatchClassNameFilter("weblogic.servlet.FutureResponseServlet",
                                                                                   new StringMatchBoot(StringMatchBootType.EQUALS, "service"));
        rules.add(new TransformationRule(
                weblogicServletEntryFilter,
                WeblogicServletEntryInterceptor.class
        ));

        // -- com.bea.wli.sb.transports.http.wls.HttpTransportServlet.service()
        MatchClassNameFilter osbServletEntryFilter = new MatchClassNameFilter(
                "com.bea.wli.sb.transports.http.wls.HttpTransportServlet",
                new StringMatchBoot(StringMatchBootType.EQUALS, "service")
        );
        // The marker interceptor takes service()'s second argument as its payload. The completion
        // rule below returns the object whose send() runs. Tracking a request from start to end
        // depends on these two being the same response instance.
        rules.add(new TransformationRule(
                osbServletEntryFilter,
                OSBServletEntryMarkerInterceptor.class
                )
        );

        // -- weblogic.servlet.internal.ServletResponseImpl.send()
        MatchClassNameFilter osbServletEntryCompletionFilter = new MatchClassNameFilter(
                "weblogic.servlet.internal.ServletResponseImpl",
                new StringMatchBoot(StringMatchBootType.EQUALS, "send"));
        // Matches every method named exactly send on the response class.
        // StringMatchBootType.EQUALS means a method named sendX would not match.
        rules.add(new TransformationRule(
                osbServletEntryCompletionFilter,
                OSBServletEntryCompletionInterceptor.class
        ));
    }

    /**
     * Adds activity producer and consumer rules around the servlet request. The producers run at
     * service() and at dispatchToBPEL, and the consumer runs at the response's setStatus().
     */
    private void addOSBErrorRulesToSet(Set<TransformationRule> rules)
    {
        // -- weblogic.servlet.FutureResponseServlet.service()
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1);
        // The flags and null passed here are the same ones used by every activity context in this
        // class. Only the gatherer config differs from one rule to the next.
        CustomActivityContext activityContext = CustomActivityContextHelper.createCustomActivityContext(
                dataGathererConfig, true, false, null);
        // This filter matches the same service() method as the entry rule in
        // addOSBServletRulesToSet. So that method carries two rules, each with its own
        // interceptor.
        MatchClassNameFilter weblogicServletEntryFilter = new MatchClassNameFilter("weblogic.servlet.FutureResponseServlet",
                                                                                   new StringMatchBoot(StringMatchBootType.EQUALS, "service"));
        rules.add(new TransformationRule(
                weblogicServletEntryFilter,
                ActivityInProcessProducerInterceptor.class, activityContext)); // for the entry point

        // Uses a three-step chain ending in response, read at position 1. The consumer on
        // setStatus() reads the invoked response itself, so this chain has to reach the same
        // object for the pair to link.
        MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createPositionDataGathererConfig(
                new String[]{"getOpaqueData", "get(javax.servlet.http.response)" , "response"}, 1);
        CustomActivityContext activityContext1 = CustomActivityContextHelper.createCustomActivityContext(
                dataGathererConfig1, true, false, null);

        // -- com.bea.alsb.flow.messaging.dispatcher.inbound.RequestResponseFlowDispatcher.dispatchToBPEL
        MethodInfo methodInfo = new MethodInfo("dispatchToBPEL", OSBConstants.OSB_WEBSERVICE_ENTRY_PARAMS);
        // Unlike the other filters, this one matches by MethodInfo: the method name plus the
        // parameter list in OSBConstants.OSB_WEBSERVICE_ENTRY_PARAMS. An overload of
        // dispatchToBPEL with other parameters is not matched.
        MatchClassNameFilter filter = new MatchClassNameFilter("com.bea.alsb.flow.messaging.dispatcher.inbound.RequestResponseFlowDispatcher",
                                                               methodInfo);
        rules.add(new TransformationRule(
                filter,
                ActivityInProcessProducerInterceptor.class, activityContext1)); // for the entry point

        // Reads the invoked object at setStatus(), which is the response instance. The producers
        // above gather from service()'s second argument or reach a response through their chain.
        MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        CustomActivityContext activityContext2 = CustomActivityContextHelper.createCustomActivityContext(
                dataGathererConfig2, true, false, null);
        // -- weblogic.servlet.internal.ServletResponseImpl.setStatus()
        MatchClassNameFilter osbServletEntryCompletionFilter = new MatchClassNameFilter(
                "weblogic.servlet.internal.ServletResponseImpl",
                new StringMatchBoot(StringMatchBootType.EQUALS, "setStatus"));
        rules.add(new TransformationRule(
                osbServletEntryCompletionFilter,
                ActivityInProcessConsumerInterceptor.class, activityContext2)); // for the exit point

    }

    /**
     * Adds the outbound HTTP call rules. send() carries three interceptors: exit point, exit start
     * and an activity producer. The interface filters match onReceiveResponse and onError on any
     * TransportSendListener implementation, so both the success path and the error path end the
     * async exit call.
     */
    private void addOSBExitRulesToSet(Set<TransformationRule> rules)
    {
        // -- com.bea.wli.sb.transports.http.HttpOutboundMessageContext.send()
        MatchClassNameFilter osbHttpOutboundFilter = new MatchClassNameFilter("com.bea.wli.sb.transports.http.HttpOutboundMessageContext",
                                                                              new StringMatchBoot(StringMatchBootType.EQUALS, "send"));

        // -- com.bea.wli.sb.transports.TransportSendListener.onReceiveResponse()
        MatchInterfaceFilter asyncResponseHandlerFilter = new MatchInterfaceFilter("com.bea.wli.sb.transports.TransportSendListener",
                                                                                   new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                                       "onReceiveResponse"));
        // -- com.bea.wli.sb.transports.TransportSendListener.onError()
        MatchInterfaceFilter asyncErrorResponseHandlerFilter = new MatchInterfaceFilter("com.bea.wli.sb.transports.TransportSendListener",
                                                                                   new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                                       "onError"));
        // -- send() - exit point
        rules.add(new TransformationRule(
                osbHttpOutboundFilter,
                OSBSoapExitPointInterceptor.class));
        // -- send()
        rules.add(new TransformationRule(
                osbHttpOutboundFilter,
                OSBSoapExitStartInterceptor.class));
        // -- after send() - for the async exitcall
        rules.add(new TransformationRule(
                asyncResponseHandlerFilter,
                OSBSoapExitEndInterceptor.class));
        // -- after send() - for the async exitcall - on error
        rules.add(new TransformationRule(
                asyncErrorResponseHandlerFilter,
                OSBSoapExitEndInterceptor.class));

        // The producer on send() reads argument position 0. The consumers read the invoked
        // listener. The pairing relies on that argument being the listener whose callback later
        // fires.
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
        CustomActivityContext activityContext = CustomActivityContextHelper.createCustomActivityContext(
                dataGathererConfig, true, false, null);
        // Reuses osbHttpOutboundFilter, so this is the third rule on the same send() method.
        rules.add(new TransformationRule(
                osbHttpOutboundFilter,
                ActivityInProcessProducerInterceptor.class, activityContext));

        MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        CustomActivityContext activityContext1 = CustomActivityContextHelper.createCustomActivityContext(
                dataGathererConfig1, true, false, null);
        // The success callback and the error callback share activityContext1, so both read the
        // same gatherer config and close the exit in the same way.
        rules.add(new TransformationRule(
                asyncResponseHandlerFilter,
                ActivityInProcessConsumerInterceptor.class, activityContext1));

        rules.add(new TransformationRule(
                asyncErrorResponseHandlerFilter,
                ActivityInProcessConsumerInterceptor.class, activityContext1));
    }

    /**
     * Links work that is handed to another thread. A producer runs when a WorkAdapter is
     * constructed, and a consumer runs when its run() executes.
     */
    private void addSplitJoinRulesToSet(Set<TransformationRule> rules)
    {
        // -- com.bea.alsb.platform.weblogic.WlsWorkManagerServiceImpl$WorkAdapter.<init>()
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        // The name <init> matches the constructor, so the producer fires on the thread that
        // creates the work item.
        CustomActivityContext activityContext = CustomActivityContextHelper.createCustomActivityContext(
                dataGathererConfig, true, false, null);
        rules.add(new TransformationRule(
                new MatchClassNameFilter("com.bea.alsb.platform.weblogic.WlsWorkManagerServiceImpl$WorkAdapter",
                                         new StringMatchBoot(StringMatchBootType.EQUALS,
                                                             "<init>")),
                ActivityInProcessProducerInterceptor.class,
                activityContext));

        // -- com.bea.alsb.platform.weblogic.WlsWorkManagerServiceImpl$WorkAdapter.run()
        MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        // Both the constructor rule and this run() rule read the invoked object. So the producer
        // and the consumer see the same WorkAdapter instance, even when run() executes on another
        // thread.
        CustomActivityContext activityContext1 = CustomActivityContextHelper.createCustomActivityContext(
                dataGathererConfig1, true, false, null);
        rules.add(new TransformationRule(
                new MatchClassNameFilter("com.bea.alsb.platform.weblogic.WlsWorkManagerServiceImpl$WorkAdapter",
                                         new StringMatchBoot(StringMatchBootType.EQUALS,
                                                             "run")),
                ActivityInProcessConsumerInterceptor.class,
                activityContext1));
    }
}
