/*
 * Sets up Glue instrumentation: construction registers both interceptors with the boot registries,
 * and applyRules installs two transformation rules through a BCIRuleApplier within one
 * start/finish set. One rule intercepts send on the Glue HTTP message class for correlation. The
 * other intercepts the JavaToSOAP invoke, whose operation name the HTTP correlation reads later.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class GlueRuleApplier {
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.singularty.GlueRuleApplier");
	/**
	 * Class and method names matched by the transformation rules; GLUE_HTTP_CORELATION_METHOD is
	 * compared for equality against method names.
	 */
	public static final String GLUE_HTTP_CORRELATION = "electric.http.HTTPMessage";
	public static final String GLUE_HTTP_CORELATION_METHOD = "send";
	private static final String JAVA_TO_SOAP = "electric.soap.java.reference.JavaToSOAP";
	private static final MethodInfo INVOKE_METHOD;

	private final BCIRuleApplier ruleApplier;

	static {
		// Matches invoke only with this exact parameter list, so the first argument seen by
		// GlueJavaToSOAPCallInterceptor is the SOAPOperation.
		INVOKE_METHOD = new MethodInfo("invoke", new String[] {
				"electric.soap.wsdl.SOAPOperation", "java.lang.Object[]" });
	}

	public GlueRuleApplier(IBCIEngineService bciEngineService,
			ITransactionSnapshotServiceBase snapshotService) {
		this.ruleApplier = new BCIRuleApplier(logger, bciEngineService);


		// register our interceptors regardless if we apply
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GlueJavaToSOAPCallInterceptor());


		// With an injector, the HTTP interceptor instance comes from it together with its scrubber
		// dependency; without one, only the class is bound under its name.
		ServiceComponent dagger = LifeCycleManager.getInjector();
		if (dagger != null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
					dagger.glueHTTPCorrelationInterceptor());

		} else {
			InterceptorClassRegistryBoot.bindClass(
					GlueHTTPCorrelationInterceptor.class.getName(),
					GlueHTTPCorrelationInterceptor.class);
		}
	}

    /**
     * Rules must be applied between startApplyingNewSet and finishApplyingNewSet. If either
     * applyInterceptor throws UnableToRetransformException, finishApplyingNewSet is skipped and
     * the error is reported through the logger with this method's name.
     */
    public void applyRules() {
		try {
			this.ruleApplier.startApplyingNewSet();

			// Correlate Glue HTTP client
			MatchClassNameFilter glueCorrelationFilter = new MatchClassNameFilter(
					GLUE_HTTP_CORRELATION,
					new StringMatchBoot(StringMatchBootType.EQUALS,
							GLUE_HTTP_CORELATION_METHOD));

			TransformationRule glueCorrelationRule = new TransformationRule(
					glueCorrelationFilter,
					GlueHTTPCorrelationInterceptor.class);

			this.ruleApplier.applyInterceptor(glueCorrelationRule);

			// Capture operation from glue JavaToSOAP client

			MatchClassNameFilter invokeFilter = new MatchClassNameFilter(
					JAVA_TO_SOAP, INVOKE_METHOD);

			TransformationRule glueJavaToSOAPCallRule = new TransformationRule(
					invokeFilter, GlueJavaToSOAPCallInterceptor.class);

			this.ruleApplier.applyInterceptor(glueJavaToSOAPCallRule);

			this.ruleApplier.finishApplyingNewSet();
		} catch (UnableToRetransformException e) {
			e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
		}
	}

}
