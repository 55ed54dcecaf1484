/*
 * Holds the fully qualified class names, method names and method signatures that the servlet
 * instrumentation matches against, mostly in parallel javax and jakarta forms. The names are plain
 * strings, so using them loads no servlet, container or framework class. Each MethodInfo constant
 * pairs a method name with a "void" return and an ordered array of parameter class names. The two
 * list methods gather the six HttpServlet entry points for each namespace into a new unmodifiable
 * list on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServletRuleConstants
{
    /**
     * The private constructor prevents instantiation from outside; only the static members are
     * meant to be used.
     */
    private ServletRuleConstants()
    {

    }

    /**
     * Of these names, service, doGet, doPost, doPut and doDelete are combined with parameter types
     * further down into MethodInfo values. doHandle and handle get no MethodInfo in this class.
     */
    public static final String SERVICE_METHOD_NAME = "service";
    public static final String DO_GET_METHOD_NAME = "doGet";
    public static final String DO_POST_METHOD_NAME = "doPost";
    public static final String DO_PUT_METHOD_NAME = "doPut";
    public static final String DO_DELETE_METHOD_NAME = "doDelete";
    public static final String DO_HANDLE_METHOD_NAME = "doHandle";
    public static final String HANDLE_METHOD_NAME = "handle";

    /**
     * Each javax constant that has a JAKARTA_ twin differs from it only in the package prefix.
     */
    public static final String GENERIC_SERVLET_CLASS = "javax.servlet.GenericServlet";
    public static final String JAKARTA_GENERIC_SERVLET_CLASS = "jakarta.servlet.GenericServlet";
    public static final String SERVLET_REQUEST = "javax.servlet.ServletRequest";
    public static final String SERVLET_RESPONSE = "javax.servlet.ServletResponse";
    public static final String JAKARTA_SERVLET_REQUEST = "jakarta.servlet.ServletRequest";
    /**
     * This line declares two constants: the jakarta ServletResponse name and the javax
     * HttpServletRequest name. HttpServletRequest is the first parameter type of every HttpServlet
     * signature below.
     */
    public static final String JAKARTA_SERVLET_RESPONSE = "jakarta.servlet.ServletResponse";    public static final String HTTP_SERVLET_REQUEST = "javax.servlet.http.HttpServletRequest";
    public static final String HTTP_SERVLET_RESPONSE = "javax.servlet.http.HttpServletResponse";
    public static final String JAKARTA_HTTP_SERVLET_REQUEST = "jakarta.servlet.http.HttpServletRequest";
    public static final String JAKARTA_HTTP_SERVLET_RESPONSE = "jakarta.servlet.http.HttpServletResponse";
    public static final String HTTP_COOKIE_CLASS = "javax.servlet.http.Cookie";
    public static final String JAKARTA_HTTP_COOKIE_CLASS = "jakarta.servlet.http.Cookie";
    /**
     * These are the HttpServlet base classes whose service and doXxx methods the MethodInfo lists
     * below describe.
     */
    public static final String SERVLET_BASE_CLASS_NAME = "javax.servlet.http.HttpServlet";
    public static final String JAKARTA_SERVLET_BASE_CLASS_NAME = "jakarta.servlet.http.HttpServlet";
    public static final String TOMCAT_JSP_ENGINE_SERVLET = "org.apache.jasper.servlet.JspServlet";
    public static final String MULE_SERVLET = "org.mule.transport.servlet.MuleReceiverServlet";
    public static final String HESSIAN_SERVLET = "com.caucho.hessian.server.HessianServlet";
    public static final String BURLAP_SERVLET = "com.caucho.burlap.server.BurlapServlet";

    /**
     * JETTY_SERVLET holds the Jetty ContextHandler class, not a servlet class. The other two
     * constants are handler containers.
     */
    public static final String JETTY_SERVLET = "org.eclipse.jetty.server.handler.ContextHandler";
    public static final String JETTY_HANDLER_LIST = "org.eclipse.jetty.server.handler.HandlerList";
    public static final String JETTY_HANDLER_COLLECTION = "org.eclipse.jetty.server.handler.ContextHandlerCollection";

    /**
     * The NIO handler interface and its requestReceived callback form a separate class and method
     * pair, outside the servlet API.
     */
    public static final String APACHE_NIO_HANDLER = "org.apache.http.nio.NHttpServiceHandler";
    public static final String APACHE_NIO_RECEIVE_METHOD = "requestReceived";

    /**
     * The handler's method name has the same value as HANDLE_METHOD_NAME.
     */
    public static final String TIBCO_HTTP_HANDLER = "com.tibco.bw.service.binding.bwhttp.httpcomponents.BwHttpRequestHandler";
    public static final String TIBCO_HTTP_HANDLER_METHOD = "handle";

    /**
     * These are JSP runtime base classes for three containers, each matched by name only.
     */
    public static final String WEBLOGIC_JSP_BASE_SERVLET = "weblogic.servlet.jsp.JspBase";
    public static final String WEBSPHERE_JSP_BASE_SERVLET = "com.ibm.ws.jsp.runtime.HttpJspBase";
    public static final String TOMCAT_JSP_BASE_SERVLET = "org.apache.jasper.runtime.HttpJspBase";
    /**
     * This is the container's connector-level response class, distinct from the servlet response
     * interfaces above.
     */
    public static final String COYOTE_RESPONSE = "org.apache.catalina.connector.Response"; 

    /**
     * Only the javax FacesServlet name is defined; there is no jakarta counterpart here.
     */
    public static final String JSF_BASE_SERVLET = "javax.faces.webapp.FacesServlet";

    /**
     * These hold the same strings as HTTP_SERVLET_RESPONSE and JAKARTA_HTTP_SERVLET_RESPONSE, so
     * either constant name refers to the same interface.
     */
    public static final String HTTP_SERVLET_RESPONSE_INTF = "javax.servlet.http.HttpServletResponse";
    public static final String JAKARTA_HTTP_SERVLET_RESPONSE_INTF = "jakarta.servlet.http.HttpServletResponse";
    /**
     * These response method names carry no parameter types in this class.
     */
    public static final String HTTP_SERVLET_RESPONSE_SEND_ERROR_METHOD = "sendError";

    public static final String HTTP_SERVLET_RESPONSE_RESET_METHOD = "reset";
    public static final String HTTP_SERVLET_RESPONSE_SET_HEADER_METHOD = "setHeader";
    public static final String HTTP_SERVLET_RESPONSE_SET_STATUS_METHOD = "setStatus";
    
    /**
     * The $ is the JVM separator for a nested class, so this names Status inside Results, paired
     * with its apply method.
     */
    public static final String HTTP_PLAY_FOR_SCALA_RESULTS_STATUS_CLASS = "play.api.mvc.Results$Status";
    public static final String HTTP_PLAY_FOR_SCALA_APPLY_METHOD = "apply";

    /**
     * The trailing $ names the class of the Scala singleton object Action. Each class constant
     * here is followed by its method name.
     */
    public static final String HTTP_PLAY_FOR_SCALA_ACTION_CLASS = "play.api.mvc.Action$";
    public static final String HTTP_PLAY_FOR_SCALA_ACTION_INVOKE_METHOD = "invokeBlock";
    public static final String HTTP_PLAY_FOR_JAVA_ACTION_CLASS = "play.core.j.JavaAction";
    public static final String HTTP_PLAY_FOR_JAVA_ACTION_CREATE_RESULT_METHOD = "createResult";

    public static final String JSON_OBJECT_CLASS = "org.json.JSONObject";
    /**
     * This is one comma-and-space separated string naming two methods, not an array.
     */
    public static final String JSON_OBJECT_GET_METHODS = "get, getString";

    /**
     * The Filter interface names are paired with FilterChain, the third doFilter parameter.
     */
    public static final String FILTER_INTERFACE = "javax.servlet.Filter";
    public static final String FILTER_CHAIN_PARAM = "javax.servlet.FilterChain";
    public static final String JAKARTA_FILTER_INTERFACE = "jakarta.servlet.Filter";
    /**
     * This line declares both the jakarta FilterChain name and the Spring DispatcherServlet class.
     * FrameworkServlet, on the next line, is the superclass of DispatcherServlet.
     */
    public static final String JAKARTA_FILTER_CHAIN_PARAM = "jakarta.servlet.FilterChain";    public static final String SPRING_FRAMEWORK_DISPATCHER_SERVLET = "org.springframework.web.servlet.DispatcherServlet";
    public static final String SPRING_FRAMEWORK_FRAMEWORK_SERVLET = "org.springframework.web.servlet.FrameworkServlet";

    
    /**
     * This is the adapter that runs a reactive Spring handler as a servlet.
     */
    public static final String SPRING_WEBFLUX = "org.springframework.http.server.reactive.ServletHttpHandlerAdapter";

    /**
     * doFilter names both FILTER_METHOD_INFO variants; doService and doDispatch name
     * DO_SERVICE_METHOD_INFO and DO_DISPATCH_METHOD_INFO.
     */
    public static final String DO_FILTER_METHOD = "doFilter";
    public static final String DO_SERVICE = "doService";
    public static final String DO_DISPATCH = "doDispatch";

    /**
     * These are the default static-content servlet, the async context implementation, the facade
     * passed to applications, and the internal connector Request that the facade wraps.
     */
    public static final String TOMCAT_DEFAULT_SERVLET = "org.apache.catalina.servlets.DefaultServlet";
    public static final String TOMCAT_ASYNC_CONTEXT = "org.apache.catalina.core.AsyncContextImpl";
    public static final String TOMCAT_SERVLET_REQUEST_FACADE = "org.apache.catalina.connector.RequestFacade";
    public static final String TOMCAT_SERVLET_REQUEST = "org.apache.catalina.connector.Request";
    
    public static final String WEBLOGIC_FILE_SERVLET = "weblogic.servlet.FileServlet";
    public static final String WEBLOGIC_ASYNC_CONTEXT = "weblogic.servlet.internal.async.AsyncContextImpl";
    public static final String WEBLOGIC_FUTURE_SERVLET = "weblogic.servlet.FutureResponseServlet";
    
    public static final String GWT_DEFAULT_SERVLET = "com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet";

    /**
     * startAsync is declared on ServletRequest, while dispatch and complete belong to
     * AsyncContext.
     */
    public static final String SERVLET_ASYNC_CONTEXT = "javax.servlet.AsyncContext";
    public static final String JAKARTA_SERVLET_ASYNC_CONTEXT = "jakarta.servlet.AsyncContext";

    public static final String ASYNC_DISPATCH_METHOD = "dispatch";
    public static final String ASYNC_COMPLETE_METHOD = "complete";
    public static final String ASYNC_START_ASYNC_METHOD = "startAsync";    

    /**
     * These are dotted key strings rather than class names; no code in this class reads them.
     */
    public static final String URI_CONTEXT = "uri.context";
    public static final String SERVLET_PATH = "servlet.path";
    public static final String SERVLET_CONTEXT = "servlet.context";

    // List of param objects of the generic servlet request methods
    // Note the order should match the order of method parameters.
    protected final static String[] SERVLET_REQUEST_PARAMS = new String[]{SERVLET_REQUEST, SERVLET_RESPONSE };
    protected final static String[] JAKARTA_SERVLET_REQUEST_PARAMS = new String[]{JAKARTA_SERVLET_REQUEST, JAKARTA_SERVLET_RESPONSE };

    /**
     * These arrays are protected, so they can be reached within this package, while the MethodInfo
     * objects built from them are public.
     */
    protected final static String[] SERVLET_FILTER_PARAMS = new String[]{SERVLET_REQUEST, SERVLET_RESPONSE, FILTER_CHAIN_PARAM};
    /**
     * Describes void doFilter(ServletRequest, ServletResponse, FilterChain).
     */
    public static final MethodInfo FILTER_METHOD_INFO = new MethodInfo(DO_FILTER_METHOD, "void", SERVLET_FILTER_PARAMS);
    protected final static String[] JAKARTA_SERVLET_FILTER_PARAMS = new String[]{JAKARTA_SERVLET_REQUEST, JAKARTA_SERVLET_RESPONSE, JAKARTA_FILTER_CHAIN_PARAM};
    public static final MethodInfo JAKARTA_FILTER_METHOD_INFO = new MethodInfo(DO_FILTER_METHOD, "void", JAKARTA_SERVLET_FILTER_PARAMS);

    // List of param objects which are of type HTTP_SERVLET_REQUEST
    // Note the order should match the order of method parameters.
    protected final static String[] HTTP_SERVLET_REQUEST_PARAMS = new String[]{HTTP_SERVLET_REQUEST, HTTP_SERVLET_RESPONSE};
    protected final static String[] JAKARTA_HTTP_SERVLET_REQUEST_PARAMS = new String[]{JAKARTA_HTTP_SERVLET_REQUEST, JAKARTA_HTTP_SERVLET_RESPONSE};

    /**
     * doDispatch and doService use only the javax HTTP pair; no jakarta MethodInfo is defined for
     * them.
     */
    public static final MethodInfo DO_DISPATCH_METHOD_INFO = new MethodInfo(DO_DISPATCH, "void", HTTP_SERVLET_REQUEST_PARAMS);
    public static final MethodInfo DO_SERVICE_METHOD_INFO = new MethodInfo(DO_SERVICE, "void", HTTP_SERVLET_REQUEST_PARAMS);
    
    /**
     * These HttpServlet-level signatures are private and reach callers only through
     * getServletMethodInfos.
     */
    private static final MethodInfo DO_DELETE_METHOD_INFO = new MethodInfo(DO_DELETE_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    private static final MethodInfo DO_PUT_METHOD_INFO = new MethodInfo(DO_PUT_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    private static final MethodInfo DO_POST_METHOD_INFO = new MethodInfo(DO_POST_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    private static final MethodInfo DO_GET_METHOD_INFO = new MethodInfo(DO_GET_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    /**
     * It differs from BASE_SERVICE_METHOD_INFO only in parameter types, since HttpServlet declares
     * both service overloads.
     */
    private static final MethodInfo SERVICE_METHOD_INFO = new MethodInfo(SERVICE_METHOD_NAME, "void", HTTP_SERVLET_REQUEST_PARAMS);
    
    /**
     * This is the GenericServlet-level service(ServletRequest, ServletResponse). Unlike the HTTP
     * variants, it is public.
     */
    public static final MethodInfo BASE_SERVICE_METHOD_INFO = new MethodInfo(SERVICE_METHOD_NAME, "void", SERVLET_REQUEST_PARAMS);
    
    /**
     * These are the same five HTTP signatures with jakarta parameter types; they are reachable
     * through getJakartaServletMethodInfos.
     */
    private static final MethodInfo JAKARTA_DO_DELETE_METHOD_INFO = new MethodInfo(DO_DELETE_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    private static final MethodInfo JAKARTA_DO_PUT_METHOD_INFO = new MethodInfo(DO_PUT_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    private static final MethodInfo JAKARTA_DO_POST_METHOD_INFO = new MethodInfo(DO_POST_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    private static final MethodInfo JAKARTA_DO_GET_METHOD_INFO = new MethodInfo(DO_GET_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    private static final MethodInfo JAKARTA_SERVICE_METHOD_INFO = new MethodInfo(SERVICE_METHOD_NAME, "void", JAKARTA_HTTP_SERVLET_REQUEST_PARAMS);
    
    public static final MethodInfo JAKARTA_BASE_SERVICE_METHOD_INFO = new MethodInfo(SERVICE_METHOD_NAME, "void", JAKARTA_SERVLET_REQUEST_PARAMS);

    /**
     * This is a JVM method descriptor: HttpServletRequest and HttpServletResponse in slash form as
     * the two parameters, and V for a void return. It matches SERVICE_METHOD_INFO, and no jakarta
     * descriptor is defined.
     */
    protected static final String SERVLET_SERVICE_METHOD_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    /**
     * Builds a new list on each call in this order: generic service, HTTP service, doGet, doPost,
     * doPut, doDelete. The list is unmodifiable, so add or remove calls on it throw
     * UnsupportedOperationException.
     */
    public static List<MethodInfo> getServletMethodInfos()
    {
        // NUMBER_OF_SERVLET_METHODS is declared at the end of the class but is a compile-time
        // constant, so it is already 6 here. A seventh add would only grow the list past its
        // initial capacity.
        List<MethodInfo> servletMethods = new ArrayList<MethodInfo>(NUMBER_OF_SERVLET_METHODS);
        servletMethods.add(BASE_SERVICE_METHOD_INFO);
        servletMethods.add(SERVICE_METHOD_INFO);
        servletMethods.add(DO_GET_METHOD_INFO);
        servletMethods.add(DO_POST_METHOD_INFO);
        servletMethods.add(DO_PUT_METHOD_INFO);
        servletMethods.add(DO_DELETE_METHOD_INFO);

        return Collections.unmodifiableList(servletMethods);
    }

    /**
     * Same six entries in the same order as getServletMethodInfos, but with jakarta parameter
     * types.
     */
    public static List<MethodInfo> getJakartaServletMethodInfos()
    {
        List<MethodInfo> servletMethods = new ArrayList<MethodInfo>(NUMBER_OF_SERVLET_METHODS);
        servletMethods.add(JAKARTA_BASE_SERVICE_METHOD_INFO);
        servletMethods.add(JAKARTA_SERVICE_METHOD_INFO);
        servletMethods.add(JAKARTA_DO_GET_METHOD_INFO);
        servletMethods.add(JAKARTA_DO_POST_METHOD_INFO);
        servletMethods.add(JAKARTA_DO_PUT_METHOD_INFO);
        servletMethods.add(JAKARTA_DO_DELETE_METHOD_INFO);

        return Collections.unmodifiableList(servletMethods);
    }
    /**
     * Matches the six add calls in each list method and serves only as their initial capacity.
     */
    private static final int NUMBER_OF_SERVLET_METHODS = 6;
}
