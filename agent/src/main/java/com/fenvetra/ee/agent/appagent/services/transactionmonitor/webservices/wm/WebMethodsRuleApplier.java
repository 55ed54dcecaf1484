/*
 * Registers bytecode rules so that agent interceptors run inside webMethods classes: on outbound
 * HTTP calls, on inbound HTTP handling, and for HTTP error codes. The constructor binds
 * interceptor instances from the injector into the fast interceptor registry. It then creates a
 * separate BCIRuleApplier that receives every rule. applyRules opens a new rule set on that
 * applier, adds the client, receiver-correlation and error rules in that order, and closes the
 * set. A retransformation failure is reported through the exception's own sendError.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.ArrayList;
import java.util.List;

public class WebMethodsRuleApplier extends BCIRuleApplier {
    /**
     * Used by applyRules and applyReceiverCorrelationRules; the constructor's logger parameter
     * goes to the superclass and the inner applier instead.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.WebMethodsRuleApplier");

    public static final String WM_SERVER_CORRELATION = "com.wm.app.b2b.server.HTTPSOAPHandler";
    /**
     * Matches process only when its single parameter is ProtocolState, so other process overloads
     * on the SOAP handler are left alone.
     */
    public static final MethodInfo WM_SERVER_CORRELATION_METHOD = new MethodInfo("process", new String[]{"com.wm.app.b2b.server.ProtocolState"});
    public static final String STRING_CLASS = "java.lang.String";
    public static final String POST_METHOD = "post";
    public static final String GET_METHOD = "get";

    public static final String WEB_METHODS_HTTP_TRANSPORT_CLASS = "com.wm.app.b2b.server.wss.HTTPTransportSender";
    public static final String WEB_METHODS_SEND_REQUEST_METHOD = "sendRequest";

    public static final String WEB_METHODS_HTTP_CONTEXT_CLASS = "com.wm.net.HttpContext";

    public static final String COM_WM_APP_B2B_SERVER_HTTPINVOKE_HANDLER = "com.wm.app.b2b.server.HTTPInvokeHandler";
    public static final String COM_WM_APP_B2B_SERVER_PROTOCOL_STATE = "com.wm.app.b2b.server.ProtocolState";
    public static final String COM_WM_APP_B2B_SERVER_CONTENT_HANDLER = "com.wm.app.b2b.server.ContentHandler";
    public static final String COM_WM_LANG_NS_NSNAME = "com.wm.lang.ns.NSName";
    public static final String INVOKE_PROCESS_METHOD = "_process";
    public static final String MESSAGE_PROCESS_METHOD = "process";

    public static final String COM_WM_APP_B2B_SERVER_HTTPMESSAGE_HANDLER = "com.wm.app.b2b.server.HTTPMessageHandler";

    /**
     * The applier that actually collects the rules; the inherited superclass state is not used by
     * applyRules.
     */
    protected final BCIRuleApplier webMethodsRuleApplier;

    public WebMethodsRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
        super(logger, bciEngine);

        // With a null injector no interceptor instance is bound, but the inner applier is still
        // created and applyRules can still add its rules.
        ServiceComponent component = LifeCycleManager.getInjector();
        if (component != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.getWebMethodsTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.webMethodsHTTPClientInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.getWebMethodsServerCorrelationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.getWebMethodsHTTPServerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.getWebMethodsHttpErrorCodeInterceptor());

        }
        webMethodsRuleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    /**
     * All three rule groups go into one set between startApplyingNewSet and finishApplyingNewSet.
     * If any step throws UnableToRetransformException, the remaining steps are skipped, including
     * finishApplyingNewSet.
     */
    public void applyRules() {
        try {
            webMethodsRuleApplier.startApplyingNewSet();
            applyHTTPRules(webMethodsRuleApplier);
            applyReceiverCorrelationRules(webMethodsRuleApplier);
            applyErrorRules(webMethodsRuleApplier);
            webMethodsRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Puts the correlation interceptor on HTTPSOAPHandler.process(ProtocolState). It puts the HTTP
     * server interceptor on two methods: HTTPInvokeHandler._process with the exact parameter list
     * (ProtocolState, ContentHandler, NSName), and HTTPMessageHandler.process.
     */
    private void applyReceiverCorrelationRules(BCIRuleApplier ruleApplier) {
        MatchClassNameFilter wmCorrelationFilter = new MatchClassNameFilter(WM_SERVER_CORRELATION, WM_SERVER_CORRELATION_METHOD);
        TransformationRule wmCorrelationRule = new TransformationRule(wmCorrelationFilter, WebMethodsServerCorrelationInterceptor.class);
        ruleApplier.applyInterceptor(wmCorrelationRule);

        // Web Methods HTTP Receiver rule
        logger.info("Applying Web Methods HTTP Receiver rules");
        MatchClassNameFilter webMethodsFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTPINVOKE_HANDLER,
                new MethodInfo(INVOKE_PROCESS_METHOD,
                        new String[]{COM_WM_APP_B2B_SERVER_PROTOCOL_STATE, COM_WM_APP_B2B_SERVER_CONTENT_HANDLER, COM_WM_LANG_NS_NSNAME}));
        TransformationRule webMethodsHttpRule = new TransformationRule(webMethodsFilter, WebMethodsHTTPServerInterceptor.class);
        ruleApplier.applyInterceptor(webMethodsHttpRule);

        // The method is matched by an exact name comparison with no parameter types given, so
        // every overload named process on HTTPMessageHandler is instrumented.
        MatchClassNameFilter webMethodsFilter1 = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTPMESSAGE_HANDLER,
                new StringMatchBoot(StringMatchBootType.EQUALS, MESSAGE_PROCESS_METHOD));
        TransformationRule webMethodsHttpRule1 = new TransformationRule(webMethodsFilter1, WebMethodsHTTPServerInterceptor.class);
        ruleApplier.applyInterceptor(webMethodsHttpRule1);

    }

    /**
     * Adds client rules on HttpContext: post with three signatures whose middle argument differs
     * (byte[], InputStream, String), and get(String, String). Both go to the HTTP client
     * interceptor. Every sendRequest overload on HTTPTransportSender goes to the transaction
     * decorator.
     */
    private void applyHTTPRules(BCIRuleApplier ruleApplier) {

        // WebMethods HTTP Client rule
        MethodInfo bytePost = new MethodInfo(POST_METHOD, new String[]{STRING_CLASS, "byte[]", STRING_CLASS});
        MethodInfo streamPost = new MethodInfo(POST_METHOD, new String[]{STRING_CLASS, "java.io.InputStream", STRING_CLASS});
        MethodInfo stringPost = new MethodInfo(POST_METHOD, new String[]{STRING_CLASS, STRING_CLASS, STRING_CLASS});
        // Sized for the three post overloads listed; all three share one filter, so a single rule
        // covers them.
        List<MethodInfo> postMethods = new ArrayList<MethodInfo>(3);
        postMethods.add(bytePost);
        postMethods.add(streamPost);
        postMethods.add(stringPost);

        MatchClassNameFilter wmHTTPClientFilter = new MatchClassNameFilter(WEB_METHODS_HTTP_CONTEXT_CLASS,
                postMethods);
        TransformationRule wmHttpClientRule = new TransformationRule(wmHTTPClientFilter, WebMethodsHTTPClientInterceptor.class);
        ruleApplier.applyInterceptor(wmHttpClientRule);


        // WebMethods Transaction rule
        MatchClassNameFilter webMethodsFilter = new MatchClassNameFilter(WEB_METHODS_HTTP_TRANSPORT_CLASS,
                new StringMatchBoot(StringMatchBootType.EQUALS, WEB_METHODS_SEND_REQUEST_METHOD));
        TransformationRule transactionRule = new TransformationRule(webMethodsFilter, WebMethodsTransactionDecorator.class);
        ruleApplier.applyInterceptor(transactionRule);

        // WebMethods HTTP Client rule
        MatchClassNameFilter webMethodsFilter1 = new MatchClassNameFilter(WEB_METHODS_HTTP_CONTEXT_CLASS,
                new MethodInfo(GET_METHOD, new String[]{STRING_CLASS, STRING_CLASS}));
        TransformationRule clientGetRule = new TransformationRule(webMethodsFilter1, WebMethodsHTTPClientInterceptor.class);
        ruleApplier.applyInterceptor(clientGetRule);

    }

    /**
     * Targets the same two receiver methods as applyReceiverCorrelationRules. Each of those
     * methods therefore carries both the HTTP server interceptor and the error-code interceptor.
     */
    private void applyErrorRules(BCIRuleApplier ruleApplier) {
        // Web Methods HTTP Receiver error rule
        MatchClassNameFilter webMethodsFilter = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTPINVOKE_HANDLER,
                new MethodInfo(INVOKE_PROCESS_METHOD,
                        new String[]{COM_WM_APP_B2B_SERVER_PROTOCOL_STATE, COM_WM_APP_B2B_SERVER_CONTENT_HANDLER, COM_WM_LANG_NS_NSNAME}));
        TransformationRule webMethodsHttpRule = new TransformationRule(webMethodsFilter, WebMethodsHttpErrorCodeInterceptor.class);
        ruleApplier.applyInterceptor(webMethodsHttpRule);

        MatchClassNameFilter webMethodsFilter1 = new MatchClassNameFilter(COM_WM_APP_B2B_SERVER_HTTPMESSAGE_HANDLER,
                new StringMatchBoot(StringMatchBootType.EQUALS, MESSAGE_PROCESS_METHOD));
        TransformationRule webMethodsHttpRule1 = new TransformationRule(webMethodsFilter1, WebMethodsHttpErrorCodeInterceptor.class);
        ruleApplier.applyInterceptor(webMethodsHttpRule1);
    }

}
