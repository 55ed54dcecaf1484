/*
 * Registers WebLogic web service instrumentation with the bytecode engine. The constructor adds
 * servlet class mappings to the snapshot service, binds the service interceptor class and, when an
 * injector exists, binds three prebuilt fast interceptor instances. applyRules then applies four
 * rules inside one start/finish rule set: server handleRequest, client handleResponse, and two on
 * WebLogic's HttpURLConnection for request writing and getInputStream. A retransformation failure
 * is reported through the exception's sendError and the method returns normally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WLSHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class WLSJAXRPCRuleApplier
{
    public static final String WLS_JAX_RPC_DISPATCHER_SERVLET_PREFIX =
        "weblogic.wsee.server.servlet.";

    /**
     * This and the next servlet name are used only as snapshot class mappings in the constructor,
     * not as transformation targets.
     */
    public static final String WLS_JAX_WS_DISPATCHER_SERVLET =
        "weblogic.wsee.jaxws.JAXWSServlet";

    public static final String WLS_JAX_WS_DISPATCHER_SERVLET_2 =
        "weblogic.wsee.jaxws.JAXWSWebAppServlet";

    public static final String WLS_JAX_RPC_SERVER_COMPONENT_HANDLER =
        "weblogic.wsee.ws.dispatch.server.ComponentHandler";
    public static final String HANDLE_REQUEST_METHOD = "handleRequest";

    public static final String WLS_JAX_RPC_CLIENT_DISPATCHER =
        "weblogic.wsee.ws.dispatch.client.ClientDispatcher";
    public static final String WLS_JAX_RPC_CLIENT_DISPATCHER_METHOD =
        "handleResponse";

    /**
     * One class serves both the correlation rule and the response time rule; the two differ only
     * by the method name matched.
     */
    public static final String WLS_HTTP_CORELATION =
        "weblogic.net.http.HttpURLConnection";
    public static final String WLS_HTTP_CORELATION_METHOD = "writeRequests";
    public static final String WLS_HTTP_RESPONSE_TIME_METHOD = "getInputStream";

    private static final IADLogger logger = ADLoggerFactory
        .getLogger("com.fenvetra.WLSJAXRPCRuleApplier");

    private final BCIRuleApplier ruleApplier;

    public WLSJAXRPCRuleApplier(IBCIEngineService bciEngineService,
                                            ITransactionSnapshotServiceBase snapshotService) {
        // Built with this class's logger, so messages from rule application go to that logger.
        this.ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        snapshotService.addClassMapping(WLS_JAX_WS_DISPATCHER_SERVLET,
            CallType.SERVLET, "Weblogic Webservice Servlet");
        snapshotService.addClassMapping(WLS_JAX_WS_DISPATCHER_SERVLET_2,
            CallType.SERVLET, "Weblogic Webservice Servlet");
        // The service interceptor is bound by class, while the client, correlation and response
        // time interceptors below are bound as injector-built instances.
        InterceptorClassRegistryBoot.bindClass(WLSJAXRPCServiceInterceptor.class
            .getName(), WLSJAXRPCServiceInterceptor.class);
        ServiceComponent  dagger = LifeCycleManager.getInjector();
        // With no injector, the three instances are not bound here, yet applyRules still installs
        // rules naming their classes.
        if (dagger != null) {
          FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpGetInputStreamInterceptor());
          FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wlsJAXRPCClientInterceptor());
          FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.wlsHTTPCorrelationInterceptor());
        }
    }

    public void applyRules()
    {
        try {
            // All four rules go into one set between start and finish; if any of them throws
            // UnableToRetransformException, the rules after it are not applied and
            // finishApplyingNewSet is not reached.
            ruleApplier.startApplyingNewSet();
            applyServerRules();
            applyClientRules();
            applyCorelationRules();
            applyResponseTimeRules();
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Matches the WebLogic HttpURLConnection method whose name equals writeRequests and attaches
     * WLSHTTPCorrelationInterceptor to it.
     */
    private void applyCorelationRules()
    {
        MatchClassNameFilter wlCorelationFilter =
            new MatchClassNameFilter(WLS_HTTP_CORELATION, new StringMatchBoot(
                StringMatchBootType.EQUALS, WLS_HTTP_CORELATION_METHOD));
        TransformationRule wlCorelationRule =
            new TransformationRule(wlCorelationFilter,
                                   WLSHTTPCorrelationInterceptor.class);
        ruleApplier.applyInterceptor(wlCorelationRule);
    }

    /**
     * Matches getInputStream on the same HttpURLConnection class and reuses the generic HTTP
     * getInputStream interceptor instead of a WebLogic-specific one.
     */
    private void applyResponseTimeRules()
    {
        MatchClassNameFilter wlRTFilter =
            new MatchClassNameFilter(WLS_HTTP_CORELATION, new StringMatchBoot(
                StringMatchBootType.EQUALS, WLS_HTTP_RESPONSE_TIME_METHOD));
        TransformationRule wlRTRule =
            new TransformationRule(wlRTFilter,
                                   HTTPGetInputStreamInterceptor.class);

        ruleApplier.applyInterceptor(wlRTRule);
    }

    /**
     * Matches handleResponse on the client dispatcher and attaches the JAX-RPC client exit
     * interceptor.
     */
    private void applyClientRules()
    {
        MatchClassNameFilter wlClientFilter =
            new MatchClassNameFilter(WLS_JAX_RPC_CLIENT_DISPATCHER,
                                     new StringMatchBoot(
                                         StringMatchBootType.EQUALS,
                                         WLS_JAX_RPC_CLIENT_DISPATCHER_METHOD));
        TransformationRule wlClientRule =
            new TransformationRule(wlClientFilter,
                                   WLSJAXRPCClientInterceptor.class);
        ruleApplier.applyInterceptor(wlClientRule);
    }

    /**
     * Matches handleRequest on the server component handler and attaches the JAX-RPC service entry
     * interceptor.
     */
    private void applyServerRules()
    {
        MatchClassNameFilter wlServiceFilter =
            new MatchClassNameFilter(WLS_JAX_RPC_SERVER_COMPONENT_HANDLER,
                                     new StringMatchBoot(
                                         StringMatchBootType.EQUALS,
                                         HANDLE_REQUEST_METHOD));
        TransformationRule wlServiceRule =
            new TransformationRule(wlServiceFilter,
                                   WLSJAXRPCServiceInterceptor.class);
        ruleApplier.applyInterceptor(wlServiceRule);
    }
}
