/*
 * Sets up bytecode instrumentation for WebSphere's JAX-RPC web service stack. The constructor
 * registers the two WebSphere dispatcher servlets as servlet entry points with the snapshot
 * service and binds the interceptor classes in the registry. applyRules then builds one rule set
 * between startApplyingNewSet and finishApplyingNewSet: a server-side rule on the JAX-RPC handler,
 * a client-side rule on the client connection, a correlation rule on the outbound HTTP channel and
 * a servlet rule for both dispatcher servlets. A retransformation failure anywhere in the set is
 * reported through the logger instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.WASHttpCorelationInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class WASJAXRPCRuleApplier extends AWebserviceRuleApplier {
	
    

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WASJAXRPCRuleApplier");

    /**
     * Full class names, matched exactly; they are passed to addClassMapping so that transactions
     * entering through either servlet are labelled as a WebSphere web service servlet.
     */
    public static final String WAS_DISPATCHER_SERVLET = "com.ibm.ws.webservices.engine.transport.http.WebServicesServlet";
    public static final String WAS_AXIS_2_DISPATCHER_SERVLET = "com.ibm.ws.websvcs.transport.http.WASAxis2Servlet";

    private static final String WAS_HTTP_CHANNEL = "com.ibm.ws.webservices.engine.transport.http.HttpOutboundChannelConnection";
    private static final String WAS_HTTP_CHANNEL_METHOD = "prepareHttpRequestHeaders";

    private static final String WAS_JAX_RPC_HANDLER = "com.ibm.ws.webservices.engine.handlers.jaxrpc.JAXRPCHandler";
    private static final String WAS_JAX_RPC_CLIENT_WS_ENGINE = "com.ibm.ws.webservices.engine.client.Connection";

    private static final String INVOKE_METHOD = "invoke";
    private static final String INVOKE_ENGINE_METHOD = "invokeEngine";

    /**
     * Holds the rule set built by applyRules and is created with this class's logger.
     */
    private final BCIRuleApplier ruleApplier;

    public WASJAXRPCRuleApplier(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase snapshotService) {
        super(bciEngineService);
        ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        //register the dispatcher servlets with the tx snapshot service
        snapshotService.addClassMapping(WAS_DISPATCHER_SERVLET, CallType.SERVLET, "Websphere Webservice Servlet");
        snapshotService.addClassMapping(WAS_AXIS_2_DISPATCHER_SERVLET, CallType.SERVLET, "Websphere Webservice Servlet");
        
    	// Binds the server interceptor under its fully qualified class name; applyServerSideRules
    	// attaches this same class.
    	InterceptorClassRegistryBoot.bindClass(WASJAXRPCServiceInterceptor.class.getName(), WASJAXRPCServiceInterceptor.class);
        // The client interceptor is bound as an instance taken from the injector. If no injector
        // is available, no instance is bound, but the class bindings before and after still
        // happen.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if(dagger != null)
        	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.was61JAXRPCClientInterceptor());
        InterceptorClassRegistryBoot.bindClass(WASHttpCorelationInterceptor.class.getName(), WASHttpCorelationInterceptor.class);
    }

    public void applyRules() {
        try {

            // Every applyInterceptor call below must fall between start and finish so that the
            // rules go in as one set.
            ruleApplier.startApplyingNewSet();

            applyServerSideRules();
            applyClientSideRules();

            applyCorrelationRules();

            applyServletRule(WAS_DISPATCHER_SERVLET, WAS_AXIS_2_DISPATCHER_SERVLET);

            ruleApplier.finishApplyingNewSet(); //must be last
        } catch (UnableToRetransformException e) {
            // A rule that cannot be retransformed ends the whole set here: finishApplyingNewSet is
            // skipped, and the error is reported under the simple class name plus ".applyRules()".
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    private void applyClientSideRules() {
        // Matches only the method named exactly invokeEngine on the client Connection class and
        // attaches WAS61JAXRPCClientInterceptor to it.
        MatchClassNameFilter wasJaxRPCClientFilter = new MatchClassNameFilter(WAS_JAX_RPC_CLIENT_WS_ENGINE,
                new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_ENGINE_METHOD));

        
        TransformationRule wasJaxRPCClientRule = new TransformationRule(wasJaxRPCClientFilter, WAS61JAXRPCClientInterceptor.class);
        
        ruleApplier.applyInterceptor(wasJaxRPCClientRule);
    }

    private void applyServerSideRules() {
        // Server side: the exact-match invoke method of the JAX-RPC handler gets
        // WASJAXRPCServiceInterceptor.
        MatchClassNameFilter wasJaxRPCServiceFilter = new MatchClassNameFilter(WAS_JAX_RPC_HANDLER,
                new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_METHOD));
      
        TransformationRule wasJaxRPCServiceRule = new TransformationRule(wasJaxRPCServiceFilter, WASJAXRPCServiceInterceptor.class);
          
        ruleApplier.applyInterceptor(wasJaxRPCServiceRule);
    }

    private void applyCorrelationRules() {
    	// The constructor already binds this class, so each call to applyRules binds it again.
    	InterceptorClassRegistryBoot.bindClass(WASHttpCorelationInterceptor.class.getName(), WASHttpCorelationInterceptor.class);
        // Attaches WASHttpCorelationInterceptor to the method named exactly
        // prepareHttpRequestHeaders on the outbound HTTP channel connection.
        MatchClassNameFilter httpSenderFilter = new MatchClassNameFilter(WAS_HTTP_CHANNEL,
                new StringMatchBoot(StringMatchBootType.EQUALS, WAS_HTTP_CHANNEL_METHOD));
        
        TransformationRule httpSenderRule = new TransformationRule(httpSenderFilter, WASHttpCorelationInterceptor.class);
 
        ruleApplier.applyInterceptor(httpSenderRule);
    }

    /**
     * Overrides the inherited accessor so that it returns this class's static logger.
     */
    @Override
    protected IADLogger getLogger() {
        return logger;
    }

}
