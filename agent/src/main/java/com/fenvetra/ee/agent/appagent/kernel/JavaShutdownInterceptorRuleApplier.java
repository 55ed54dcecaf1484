/*
 * Sets up the agent's hook into JVM shutdown by binding a JavaShutdownInterceptor instance and
 * then installing a transformation rule on the run and runHooks methods of
 * java/lang/ApplicationShutdownHooks. Construction does the binding, and applyRules does the rule
 * work: it lifts the system exclusion for that one class, builds a class-and-method filter, and
 * applies it through a BCIRuleApplier that requests retransformation. A retransformation failure
 * is logged, not rethrown.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodNameListMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.SingleSpecifiedRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

class JavaShutdownInterceptorRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JavaShutdownInterceptorRuleApplier");

    /**
     * Internal slash-separated form; the runtime filter below converts it to dotted form,
     * java.lang.ApplicationShutdownHooks.
     */
    private static final String CLASS_NAME = "java/lang/ApplicationShutdownHooks";
    private static final String RUN_METHOD_NAME = "run";
    private static final String RUN_HOOKS_METHOD_NAME = "runHooks";

    /**
     * Each constructed applier binds a new interceptor instance in the fast-interceptor registry.
     */
    JavaShutdownInterceptorRuleApplier() {

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JavaShutdownInterceptor());
    }

    void applyRules() {

        // System
        // Exclude override
        SystemExcludeOverride excludeOverride = new SystemExcludeOverride(new StringMatchBoot(
                StringMatchBootType.EQUALS, CLASS_NAME));
        // The override is an EQUALS match on exactly this class name, so no other system class is
        // opened to the rule.
        try {
            IBCIEngineService bciEngine = TransactionMonitoringService.getTransactionMonitor().getBciEngine();
            bciEngine.geTransformationRuleEngine().overrideSystemExclude(excludeOverride);

            Set<String> methodNameSet = new HashSet<String>();
            methodNameSet.add(RUN_METHOD_NAME);
            methodNameSet.add(RUN_HOOKS_METHOD_NAME);

            // Both the bytecode-name filter and the runtime-name filter must match the same class,
            // while the method filter admits only run and runHooks.
            ClassMethodFilter cmf = new ClassMethodFilter(new SingleSpecifiedClassFilter(CLASS_NAME),
                    new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS,
                            CLASS_NAME.replace('/', '.'))), new ALLByteCodeClassFilter(),
                    new MethodNameListMatchFilter(methodNameSet));

            TransformationRule rule = new TransformationRule(cmf, JavaShutdownInterceptor.class);
            final boolean forceRetransformClass = true;
            BCIRuleApplier bciRuleApplier = new BCIRuleApplier(logger, bciEngine, forceRetransformClass);

            // The single rule is applied between start and finish as one new set.
            bciRuleApplier.startApplyingNewSet();
            bciRuleApplier.applyInterceptor(rule);
            bciRuleApplier.finishApplyingNewSet();

        } catch (UnableToRetransformException e) {
            // Reported with the context string JavaShutdownInterceptorRuleApplier.applyRules();
            // the exception is not rethrown, so callers continue normally.
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }
}
