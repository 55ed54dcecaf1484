/*
 * Installs the instrumentation for the Oc4J web service client as one rule set.
 * StreamingSender._sendImpl is routed to Oc4JWSClientInterceptor, and
 * HTTPClient.HttpURLConnection.connect is routed to Oc4JHTTPCorrelationInterceptor. The
 * constructor binds both interceptor instances from the LifeCycleManager injector when one exists,
 * and applyRules then adds the two rules between starting and finishing a new set. Failure to
 * retransform is reported rather than thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Applies the instrumentation for the Oc4J web service client: one rule on the streaming sender's send
 * method for the web service exit call, and one on HTTPClient.HttpURLConnection.connect for correlating
 * transactions across the HTTP boundary.
 */
public class Oc4JRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Oc4JRuleApplier");

    private final BCIRuleApplier ruleApplier;

    /**
     * Public, so other code can use the same class name that the HTTP rule matches.
     */
    public static final String HTTP_URLCONNECTION = "HTTPClient.HttpURLConnection";

    private static final String STREAMING_SENDER = "oracle.j2ee.ws.client.StreamingSender";
    private static final String SEND_IMPL = "_sendImpl";

    private static final String CONNECT = "connect";

    public Oc4JRuleApplier(IBCIEngineService bciEngine) {
        ruleApplier = new BCIRuleApplier(logger, bciEngine);
        ServiceComponent injector = LifeCycleManager.getInjector();
        // Without an injector, no interceptor instances are bound here, but applyRules still
        // registers both rules.
        if (injector != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.oc4JWSClientInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(injector.oc4JHTTPCorrelationInterceptor());
        }
    }

    public void applyRules() {
        try {
            // Both rules are added inside the bracket formed by startApplyingNewSet and
            // finishApplyingNewSet, so they are applied as one set.
            ruleApplier.startApplyingNewSet();

            // The method name is matched by equality, so only a method named exactly _sendImpl on
            // StreamingSender is selected. Oc4JWSInvokeInfo reads that method's first argument as
            // the service URL and its second as the call state.
            MatchClassNameFilter matchSenderFilter = new MatchClassNameFilter(STREAMING_SENDER, new StringMatchBoot(StringMatchBootType.EQUALS,
                    SEND_IMPL));
            TransformationRule senderRule = new TransformationRule(matchSenderFilter, Oc4JWSClientInterceptor.class);
            ruleApplier.applyInterceptor(senderRule);

            MatchClassNameFilter matchHttpFilter = new MatchClassNameFilter(HTTP_URLCONNECTION, new StringMatchBoot(StringMatchBootType.EQUALS,
                    CONNECT));
            TransformationRule httpRule = new TransformationRule(matchHttpFilter, Oc4JHTTPCorrelationInterceptor.class);
            ruleApplier.applyInterceptor(httpRule);


            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // When retransformation fails, finishApplyingNewSet is skipped and the error is
            // reported under the label "Oc4JRuleApplier.applyRules()".
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

}
