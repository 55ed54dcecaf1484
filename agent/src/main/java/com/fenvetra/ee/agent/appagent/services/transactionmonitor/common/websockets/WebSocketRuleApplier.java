/*
 * Instruments WebSocket classes by pairing class and method filters with interceptor classes and
 * passing each resulting TransformationRule to a BCIRuleApplier. The constructor binds the five
 * interceptor classes in the boot registry by class name, so they are already bound by the time
 * applyRules, called on a constructed instance, submits rules that name them. The rules fall into
 * two groups. Session lifecycle rules cover annotated open and close methods, Endpoint.onClose
 * overrides, and the Session addMessageHandler and removeMessageHandler methods. Receive rules
 * cover onMessage on Whole and Partial handlers and @OnMessage methods on annotated endpoints.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.HasSpecifiedAnnotationMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Class to apply custom transaction detection rules for WebSocket-based transactions.
 *
 * It registers interceptors for the session lifecycle (open, close, adding and removing message handlers) and for
 * onMessage(...) methods of message handlers and annotated endpoints.
 */
public class WebSocketRuleApplier extends BCIRuleApplier
{
    /**
     * The superclass and the inner ruleApplier are both given this logger, so their messages
     * appear under one name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WebSocketRuleApplier");
    
    /**
     * Matched as an interface, so every Session implementation class gets the add and remove
     * handler hooks.
     */
    final static String WS_SESSION = "javax.websocket.Session";
    private final static String WS_SESSION_ADDHANDLER_METHOD = "addMessageHandler";
    private final static String WS_SESSION_REMOVEHANDLER_METHOD = "removeMessageHandler";

    /**
     * Package-visible because WebSocketTransactionAcceptor reuses it as the class match in its
     * synthetic POJO rule.
     */
    final static String WS_ENDPOINT_ANNOTATION = "javax.websocket.server.ServerEndpoint";
    private final static String WS_ENDPOINT_ONOPEN_ANNOTATION = "javax.websocket.OnOpen";
    private final static String WS_ENDPOINT_ONMESSAGE_ANNOTATION = "javax.websocket.OnMessage";
    private final static String WS_ENDPOINT_ONCLOSE_ANNOTATION = "javax.websocket.OnClose";
    private final static String WS_ENDPOINT_CLASS = "javax.websocket.Endpoint";
    private final static String WS_ENDPOINT_ONCLOSE_METHOD = "onClose";

    /**
     * Nested interfaces are written with '$', the binary-name form used in class files, rather
     * than with a dot.
     */
    private final static String WS_HANDLER_WHOLE = "javax.websocket.MessageHandler$Whole";
    private final static String WS_HANDLER_PARTIAL = "javax.websocket.MessageHandler$Partial";
    private final static String WS_HANDLER_ONMESSAGE_METHOD = "onMessage";


    /**
     * A second applier, separate from the inherited one; every rule in this class is submitted
     * through it, never through super.
     */
    private final BCIRuleApplier ruleApplier;

    public WebSocketRuleApplier(IBCIEngineService bciEngine)
    {
        super(logger, bciEngine);

        // Register interceptor classes with class registry
        InterceptorClassRegistryBoot.bindClass(
                WebSocketOnOpenInterceptor.class.getName(),
                WebSocketOnOpenInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(
                WebSocketOnCloseInterceptor.class.getName(),
                WebSocketOnCloseInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(
                WebSocketMessageHandlerAddInterceptor.class.getName(),
                WebSocketMessageHandlerAddInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(
                WebSocketMessageHandlerRemoveInterceptor.class.getName(),
                WebSocketMessageHandlerRemoveInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(
                WebSocketReceiveInterceptor.class.getName(),
                WebSocketReceiveInterceptor.class);

        // Built with the same logger and engine that were passed to the superclass constructor.
        ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    /**
     * Lifecycle rules are submitted before receive rules; nothing records that rules were applied,
     * so a second call submits every rule again.
     */
    public void applyRules()
    {
        applySessionLifecycleRules();
        applyReceiveMessageRules();
    }

    private void applySessionLifecycleRules()
    {
        // Apply onOpen rule
        HasSpecifiedAnnotationMethodFilter openMethodFilter
                = new HasSpecifiedAnnotationMethodFilter(WS_ENDPOINT_ONOPEN_ANNOTATION);
        // The method filter is nested inside the class filter: only methods carrying @OnOpen,
        // inside classes carrying @ServerEndpoint, are matched.
        ClassMethodFilter onOpenFilter = new MatchClassAnnotationFilter(WS_ENDPOINT_ANNOTATION,
                                                                        openMethodFilter);
        TransformationRule onOpenRule = new TransformationRule(onOpenFilter,
                                                               WebSocketOnOpenInterceptor.class);
        ruleApplier.applyInterceptor(onOpenRule);

        // Apply onClose rules
        HasSpecifiedAnnotationMethodFilter closeMethodFilter
                = new HasSpecifiedAnnotationMethodFilter(WS_ENDPOINT_ONCLOSE_ANNOTATION);
        // Same class filter as the open rule, so @OnClose methods are hooked only on
        // @ServerEndpoint classes.
        ClassMethodFilter closeFilter = new MatchClassAnnotationFilter(WS_ENDPOINT_ANNOTATION,
                                                                       closeMethodFilter);
        TransformationRule closeRule = new TransformationRule(closeFilter,
                                                              WebSocketOnCloseInterceptor.class);
        ruleApplier.applyInterceptor(closeRule);

        // Covers programmatic endpoints: any method named exactly onClose in a class extending
        // Endpoint, matched by name alone.
        ClassMethodFilter onCloseFilter = new MatchSuperClassNameFilter(WS_ENDPOINT_CLASS,
                                                                        new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                            WS_ENDPOINT_ONCLOSE_METHOD));
        TransformationRule onCloseRule = new TransformationRule(onCloseFilter,
                                                                WebSocketOnCloseInterceptor.class);
        ruleApplier.applyInterceptor(onCloseRule);

        // EQUALS matching on the method name means every addMessageHandler overload on a Session
        // implementation shares this interceptor.
        ClassMethodFilter addHandlerFilter = new MatchInterfaceFilter(WS_SESSION,
                                                                      new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                          WS_SESSION_ADDHANDLER_METHOD));
        TransformationRule addHandlerRule = new TransformationRule(addHandlerFilter,
                                                                   WebSocketMessageHandlerAddInterceptor.class);
        ruleApplier.applyInterceptor(addHandlerRule);

        // Counterpart of the add rule, matched the same way on removeMessageHandler.
        ClassMethodFilter removeHandlerFilter = new MatchInterfaceFilter(WS_SESSION,
                                                                         new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                             WS_SESSION_REMOVEHANDLER_METHOD));
        TransformationRule removeHandlerRule = new TransformationRule(removeHandlerFilter,
                                                                      WebSocketMessageHandlerRemoveInterceptor.class);
        ruleApplier.applyInterceptor(removeHandlerRule);
    }

    private void applyReceiveMessageRules()
    {
        // Whole handlers receive complete messages, so each onMessage call becomes one receive
        // entry point.
        ClassMethodFilter onWholeMessageFilter
                = new MatchInterfaceFilter(WS_HANDLER_WHOLE,
                                           new StringMatchBoot(StringMatchBootType.EQUALS,
                                                               WS_HANDLER_ONMESSAGE_METHOD));
        TransformationRule onWholeMessageRule = new TransformationRule(onWholeMessageFilter, WebSocketReceiveInterceptor.class);
        ruleApplier.applyInterceptor(onWholeMessageRule);

        // Partial handlers receive fragments, so each fragment's onMessage call is intercepted on
        // its own.
        ClassMethodFilter onPartialMessageFilter
                = new MatchInterfaceFilter(WS_HANDLER_PARTIAL,
                                           new StringMatchBoot(StringMatchBootType.EQUALS,
                                                               WS_HANDLER_ONMESSAGE_METHOD));
        TransformationRule onPartialMessageRule = new TransformationRule(onPartialMessageFilter, WebSocketReceiveInterceptor.class);
        ruleApplier.applyInterceptor(onPartialMessageRule);

        // Uses the same @ServerEndpoint class filter as the open rule, so the invoked object here
        // is the endpoint instance that WebSocketOnOpenInterceptor used as its key in
        // WebSocketSessions.
        HasSpecifiedAnnotationMethodFilter annotationMethodFilter
                = new HasSpecifiedAnnotationMethodFilter(WS_ENDPOINT_ONMESSAGE_ANNOTATION);
        ClassMethodFilter annotationFilter
                = new MatchClassAnnotationFilter(WS_ENDPOINT_ANNOTATION,
                                                 annotationMethodFilter);
        TransformationRule annotationRule = new TransformationRule(annotationFilter, WebSocketReceiveInterceptor.class);
        ruleApplier.applyInterceptor(annotationRule);
    }
}
