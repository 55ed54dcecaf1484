/*
 * Instruments the onReady method of GlassFish's LifecycleModuleService so that
 * GlassfishLifecycleEventInterceptor runs when it does, and passes listener registrations on to
 * that one interceptor instance. The constructor binds the interceptor, then installs a set
 * holding this single rule. Listeners added later through addListener are still notified, because
 * the interceptor reads its list each time the method ends.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IGlassfishLifecycleEventListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class GlassfishLifecycleEventsRuleApplier implements IGlassfishLifecycleEventsRuleApplier
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.glassfish.LifecycleEventsRuleApplier");
    private static final String GF_LIFECYCLE_CLZ = "com.sun.enterprise.v3.server.LifecycleModuleService";
    private static final String GF_LIFECYCLE_ON_READY = "onReady";

    private final BCIRuleApplier ruleApplier;
    private final GlassfishLifecycleEventInterceptor interceptor = new GlassfishLifecycleEventInterceptor();

    public GlassfishLifecycleEventsRuleApplier(IBCIEngineService bciEngine) {
        // Bound before initialize applies the rule, so the instrumented method reaches this
        // instance and the listeners it holds.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);

        ruleApplier = new BCIRuleApplier(logger, bciEngine);

        initialize();
    }

    private void initialize() {
        ruleApplier.startApplyingNewSet();

        MatchClassNameFilter filter =
                new MatchClassNameFilter(GF_LIFECYCLE_CLZ,
                        new StringMatchBoot(StringMatchBootType.EQUALS, GF_LIFECYCLE_ON_READY));
        TransformationRule rule = new TransformationRule(filter, GlassfishLifecycleEventInterceptor.class);

        ruleApplier.applyInterceptor(rule);
        try {
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // A retransform failure is logged, not thrown, so construction still completes.
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    @Override
    public void addListener(IGlassfishLifecycleEventListener listener) {
        interceptor.addListener(listener);
    }
}
