/*
 * Holds the string names that OSB instrumentation matches against: fully qualified class names,
 * method names, a parameter type list, field names and map keys for OSB and WebLogic classes.
 * Every constant is protected static, so only classes in this package or subclasses can read them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

public class OSBConstants {

    protected static final String  OSB_SERVLET_ENTRY_CLASS                 = "com.bea.wli.sb.transports.http.wls.HttpTransportServlet";

    protected static final String  OSB_SERVLET_ENTRY_COMPLETION_CLASS      = "weblogic.servlet.internal.ServletResponseImpl";

    protected static final String  OSB_WEBSERVICE_ENTRY_CLASS              = "com.bea.alsb.flow.messaging.dispatcher.inbound.RequestResponseFlowDispatcher";

    protected static final String  OSB_WEBSERVICE_ENTRY_METHOD             = "dispatchToBPEL";

    /**
     * Parameter types are listed in declaration order as fully qualified names; the $ separates a
     * nested class from its outer class in JVM binary naming, so this form, not a dotted one,
     * matches a loaded class name.
     */
    protected static final String[]  OSB_WEBSERVICE_ENTRY_PARAMS            = { "com.bea.bpel.state.messaging.Message",
                                                                                "com.bea.bpel.messaging.InboundDispatcher$InboundContext",
                                                                                "com.bea.wli.sb.services.dispatcher.DispatchContext" };

    protected static final String  OSB_EXIT_POINT_CLASS                    = "com.bea.wli.sb.transports.http.HttpOutboundMessageContext";

    protected static final String  SEND_METHOD                             = "send";

    protected static final String  OSB_EXIT_POINT_END_INTERFACE            = "com.bea.wli.sb.transports.TransportSendListener";

    protected static final String  OSB_EXIT_POINT_END_METHOD               = "onReceiveResponse";

    protected static final String  OSB_EXIT_POINT_ERROR_END_METHOD         = "onError";

    protected static final String  OSB_WORK_ADAPTER                        = "com.bea.alsb.platform.weblogic.WlsWorkManagerServiceImpl$WorkAdapter";

    /**
     * <init> is the JVM's internal name for a constructor, so this names construction of the work
     * adapter rather than a regular method.
     */
    protected static final String OSB_WORK_ADAPTER_INIT                    = "<init>";

    protected static final String OSB_WORK_ADAPTER_RUN                     = "run";

    protected static final String  REF_CLASS                               = "com.bea.wli.config.Ref";

    protected static final String OSB_SERVLET_BINDING_TYPE                 = "Mixed";

    protected static final String REQUEST_KEY                              = "javax.servlet.http.request";

    protected static final String RESPONSE_KEY                             = "javax.servlet.http.response";

    protected static final String PROXY_REPOSITORY_CLASS                   = "com.bea.wli.sb.resources.service.ProxyRepository";

    protected static final String  THIS                                    = "this";

    protected static final String  GET                                     = "get";

    protected static final String  GET_RUNTIME                             = "getRuntime";

    protected static final String  SERVICE_REF                             = "_serviceRef";

    protected static final String  GET_OPAQUE_DATA                         = "getOpaqueData";

    protected static final String  RESPONSE                                = "response";

    /**
     * Held as one string of three chained getter calls, not split into separate method names.
     */
    protected static final String  BINDING_TYPE_GETTER_CHAIN               = "getConfiguration().getBindingType().getType()";

    protected static final String  SERVICE                                 = "_pLinkRef";

    protected static final String  OPERATION                               = "_operation";

    /**
     * Literal form of calling get with RESPONSE_KEY's text as the argument; it is not built from
     * GET and RESPONSE_KEY, so renaming either leaves this string unchanged.
     */
    protected static final String  GET_RESPONSE                            = "get(javax.servlet.http.response)";

}
