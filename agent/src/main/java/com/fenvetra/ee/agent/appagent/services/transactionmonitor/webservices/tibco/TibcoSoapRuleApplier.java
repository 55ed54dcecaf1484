/*
 * Installs the bytecode rule that makes Tibco's default SOAP application class an intercepted
 * entry point. Construction builds a BCIRuleApplier and binds the interceptor instance taken from
 * the injector. applyRules then registers one TransformationRule that attaches
 * TibcoSoapEntryPointInterceptor to the processMessage method of that class, placed between start
 * and finish calls on the applier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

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
 * The set of rules required to enable transaction detection for the Tibco SOAP libraries
 */
public class TibcoSoapRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TibcoSoapRuleApplier");

    private static final String TIBCO_DEFAULT_SOAP_CLASS =
            "com.tibco.bw.service.binding.bwhttp.impl.DefaultSoapApplication";
    private static final String TIBCO_DEFAULT_SOAP_METHOD = "processMessage";

    private final BCIRuleApplier ruleApplier;

    public TibcoSoapRuleApplier(IBCIEngineService bciEngineService) {
        ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        // Binding happens in the constructor, so the interceptor instance is registered before
        // applyRules can transform the class.
        bindInterceptors();
    }

    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // If the injector is not available yet, nothing is bound and no error is raised.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.tibcoSoapEntryPointInterceptor());
        }
    }

    public void applyRules() {
        try {
            ruleApplier.startApplyingNewSet();

            // The class name must match the full name exactly, and the method name is compared
            // with EQUALS against "processMessage".
            MatchClassNameFilter tibcoSoapFilter =
                    new MatchClassNameFilter(
                            TIBCO_DEFAULT_SOAP_CLASS,
                            new StringMatchBoot(StringMatchBootType.EQUALS, TIBCO_DEFAULT_SOAP_METHOD));

            TransformationRule tibcoSoapRule =
                    new TransformationRule(tibcoSoapFilter, TibcoSoapEntryPointInterceptor.class);
            ruleApplier.applyInterceptor(tibcoSoapRule);

            // Skipped when an earlier step throws, because control jumps straight to the catch
            // block.
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // The error is reported under the label "TibcoSoapRuleApplier.applyRules()", built
            // from the simple class name.
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }
}
