/*
 * Registers the bytecode interception rules for JAX-WS RI. The constructor binds the client and
 * service interceptor instances from the injector into the boot registry, but only when an
 * injector exists. applyRules wraps one rule set between startApplyingNewSet and
 * finishApplyingNewSet. Client rules target invoke on both SEIStub classes, and server rules
 * target invoke on both InvokerTube$2 classes, with each of these classes exempted from the system
 * exclude list. The two dispatcher servlets are also exempted but get no interceptor here. A
 * retransform failure anywhere in the set is reported through sendError instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class JAXWSRIRuleApplier {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JAXWSRIRuleApplier");
	/**
	 * Two names are covered: the standalone package and the com.sun.xml.internal copy bundled in
	 * the JDK. Either may be the one loaded.
	 */
	public static final String JAXWS_CLIENT_STUB_CLASS = "com.sun.xml.ws.client.sei.SEIStub";
	public static final String JAXWS_CLIENT_STUB_CLASS_2 = "com.sun.xml.internal.ws.client.sei.SEIStub";
	/**
	 * $2 is the second anonymous class inside InvokerTube; the name must match exactly, so a
	 * change in that class's layout would stop the match.
	 */
	public static final String JAXWS_ENDPOINT_HANDLER_CLASS = "com.sun.xml.ws.server.InvokerTube$2";
	public static final String JAXWS_INTERNAL_ENDPOINT_HANDLER_CLASS = "com.sun.xml.internal.ws.server.InvokerTube$2";
	/**
	 * The two servlet names are only exempted from the system exclude list. No interception rule
	 * is attached to them.
	 */
	public static final String JAXWS_RI_DISPATCHER_SERVLET = "com.sun.xml.ws.transport.http.servlet.WSServlet";
	public static final String JAXWS_RI_DISPATCHER_SPRING_SERVLET = "com.sun.xml.ws.transport.http.servlet.WSSpringServlet";
	
	
	/**
	 * Matched with EQUALS against method names, so only methods named exactly invoke are selected.
	 */
	public static final String INVOKE_METHOD = "invoke";
	
	private final IBCIEngineService bciEngine;
	private final BCIRuleApplier ruleApplier;
	
	public JAXWSRIRuleApplier(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase snapshotService) {
		bciEngine = bciEngineService;
		ruleApplier = new BCIRuleApplier(logger, bciEngineService);
		// When the injector is null, nothing is bound here and the interceptor rules are still
		// applied.
		ServiceComponent dagger = LifeCycleManager.getInjector();
		if (dagger!=null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxWSRIClientInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jaxWSRIServiceInterceptor());
		}
	}
	
	public void applyRules() {
		
		try {
			// If a step below throws UnableToRetransformException, finishApplyingNewSet is skipped
			// and control goes straight to the catch.
			ruleApplier.startApplyingNewSet();
			
			applyClientRules();
			
			applyServerRules();
			
			// JAXWS_RI_DISPATCHER_SERVLET is exempted from the system exclude list.
			bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(
						new StringMatchBoot(
								StringMatchBootType.EQUALS, 
								JAXWS_RI_DISPATCHER_SERVLET)));

			// JAXWS_RI_DISPATCHER_SPRING_SERVLET is exempted from the system exclude list.
			bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(
						new StringMatchBoot(
								StringMatchBootType.EQUALS, 
								JAXWS_RI_DISPATCHER_SPRING_SERVLET)));
			
			ruleApplier.finishApplyingNewSet();
		} catch (UnableToRetransformException e){
			// The simple class name plus ".applyRules()" is passed as the context text for the
			// report.
			e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
		}
	}
	
	private void applyServerRules() {
		applyServerEndpointRule(JAXWS_ENDPOINT_HANDLER_CLASS);
		applyServerEndpointRule(JAXWS_INTERNAL_ENDPOINT_HANDLER_CLASS);
	}
	

	/**
	 * For each handler class, the exclude override is registered before the interception rule is
	 * applied.
	 */
	private void applyServerEndpointRule(String endpointHandlerClass) {
		// On server side rule is applied to endpoint handler class
		MatchClassNameFilter endPointInterceptorFilter = new MatchClassNameFilter(
				endpointHandlerClass,
				new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_METHOD));

		// Server-side calls go to JAXWSRIServiceInterceptor, whereas the client stubs use
		// JAXWSRIClientInterceptor.
		TransformationRule endPointRule = new TransformationRule(endPointInterceptorFilter, JAXWSRIServiceInterceptor.class); 

		// The endpoint handler class is exempted from the system exclude list.
		bciEngine.geTransformationRuleEngine()
				.overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS,
						endpointHandlerClass)));

		ruleApplier.applyInterceptor(endPointRule);
	}

	private void applyClientRules() {
		// Client calls are intercepted on the invoke() method of SEIStub,
		// both the standalone and the JDK-internal variant.
		MatchClassNameFilter wlClientFilter = new MatchClassNameFilter(JAXWS_CLIENT_STUB_CLASS,
				new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_METHOD));
		// The same three steps, filter, override and apply, are repeated below for the
		// JDK-internal stub name.
		TransformationRule wlServiceRule = new TransformationRule(wlClientFilter, JAXWSRIClientInterceptor.class);
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, JAXWS_CLIENT_STUB_CLASS)));
		ruleApplier.applyInterceptor(wlServiceRule);
		
		// Only the class name differs from the first rule; the method filter and interceptor class
		// are the same.
		MatchClassNameFilter wlClientFilter1 = new MatchClassNameFilter(JAXWS_CLIENT_STUB_CLASS_2,
				new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_METHOD));
		TransformationRule wlServiceRule1 = new TransformationRule(wlClientFilter1, JAXWSRIClientInterceptor.class);
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, JAXWS_CLIENT_STUB_CLASS_2)));
		ruleApplier.applyInterceptor(wlServiceRule1);
	
	}


}
