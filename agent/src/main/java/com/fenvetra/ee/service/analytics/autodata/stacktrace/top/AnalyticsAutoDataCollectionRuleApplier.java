/*
 * Turns a list of method signatures into bytecode instrumentation rules that send matching methods
 * to the analytics auto-data interceptor. Construction binds the interceptor instance once. Each
 * applyRulesOnMethods call builds one class-and-method filter per signature and wraps it in an
 * AnalyticsTransformationRule that carries the signature's score and parameter types. It hands
 * those rules to the BCIRuleApplier between startApplyingNewSet and finishApplyingNewSet, then
 * resets the rate limit manager. removeInstrumentation runs the same start/finish pair with no
 * rules between them and then stops the rate limit manager instead of resetting it.
 */
package com.fenvetra.ee.service.analytics.autodata.stacktrace.top;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.IRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionInterceptor;
import com.fenvetra.ee.service.analytics.autodata.model.MethodSignature;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;

import java.util.Arrays;

public class AnalyticsAutoDataCollectionRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsDataCollectionRuleApplier");

    private final BCIRuleApplier ruleApplier;
    private final AnalyticsAutoDataCollectionInterceptor interceptor;
    private final IRateLimitManager rateLimitManager;

    public AnalyticsAutoDataCollectionRuleApplier(IBCIEngineService bciEngine, AnalyticsAutoDataCollectionInterceptor interceptor, IRateLimitManager rateLimitManager) {
        // Builds the BCIRuleApplier with this class's logger, so its messages appear under the
        // same logger name.
        this(new BCIRuleApplier(logger, bciEngine), interceptor, rateLimitManager);
    }

    protected AnalyticsAutoDataCollectionRuleApplier(BCIRuleApplier ruleApplier, AnalyticsAutoDataCollectionInterceptor interceptor, IRateLimitManager rateLimitManager) {
        this.ruleApplier = ruleApplier;
        this.interceptor = interceptor;
        this.rateLimitManager = rateLimitManager;
        // The interceptor instance is registered here, before any rule is applied, because the
        // rules created later name only the interceptor class.
        bindInterceptors();
    }

    public void applyRulesOnMethods(MethodSignature[] methodSignatures, int maxNumberOfRules) {
        // Null or empty input returns before the rate limit manager is reset.
        if (methodSignatures == null || methodSignatures.length == 0) {
            logger.info("There are no method signatures.");
            return;
        }
        logger.info("Trying to apply " + methodSignatures.length + " rules for analytics auto data instrumentation");
        try {
            ruleApplier.startApplyingNewSet();

            applyInterceptors(methodSignatures, maxNumberOfRules);

            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            logger.error("Failed to apply instrumentation for methods", e);
        }
        // Runs whether or not retransformation failed, since the exception is caught above.
        this.rateLimitManager.reset();
    }

    public void removeInstrumentation() {
        try {
            // Opens and closes a rule set with nothing applied in between; the error message below
            // calls this removing instrumentation for all methods.
            ruleApplier.startApplyingNewSet();
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            logger.error("Failed to remove instrumentation for all methods", e);
        }
        this.rateLimitManager.stop();
    }

    private void applyInterceptors(MethodSignature[] methodSignatures, int maxNumberOfRules) {
        int i = 0;
        // Applies at most maxNumberOfRules rules, taken in array order. Example: ten signatures
        // with a limit of three create rules for indices 0 to 2 and log seven as not applied; a
        // limit of zero or less applies none.
        while (i < methodSignatures.length && i < maxNumberOfRules) {
            MethodSignature methodSignature = methodSignatures[i];
            ClassMethodFilter filter = createMatchClassNameFilter(methodSignature);
            // Score and parameter types ride on the rule so AnalyticsTransformationRuleUtility can
            // read them back later from a transformation id.
            AnalyticsTransformationRule rule = new AnalyticsTransformationRule(filter,
                    (Class<? extends AMethodInterceptor>) (Class) AnalyticsAutoDataCollectionInterceptor.class,
                    methodSignature.getScore(),
                    methodSignature.getParameterTypes());
            ruleApplier.applyInterceptor(rule);
            i++;
            logger.info("Adding transformation rule for " + methodSignature);
        }
        if (i < methodSignatures.length)
        {
            logger.info("There are " + (methodSignatures.length - i) + " rules which were not applied.");
            if (logger.isDebugEnabled())
            {
                // Continues from the index where the apply loop stopped, so only the skipped
                // signatures are listed.
                for (; i < methodSignatures.length; i++) {
                    logger.debug("Method signature " + methodSignatures[i] +  " has not been instrumented");
                }
            }
        }
    }

    /**
     * Creates a matching class and method filter from the passed parameters.
     * Supports overloading via the parameter types array
     *
     * @param methodSignature the methodSignature which is used to create the class method filter
     * @return the created class method filter, or null if passed in parameters are invalid
     */
    private ClassMethodFilter createMatchClassNameFilter(MethodSignature methodSignature) {
        if (methodSignature == null) {
            return null;
        }

        String className = methodSignature.getClassName();
        String methodName = methodSignature.getMethodName();
        String[] parameterTypes = methodSignature.getParameterTypes();
        String returnType = methodSignature.getReturnValueType();

        // An empty or null parameter list tells the filter to ignore parameters. A null
        // parameterTypes array is passed on as an empty list.
        return TransformationRuleHelper.createClassMethodFilter(
                POJOMatchTypeBoot.MATCHES_CLASS,
                className,
                methodName,
                Arrays.asList(parameterTypes == null ? new String[0] : parameterTypes),
                parameterTypes == null || parameterTypes.length == 0,
                returnType,
                null,
                logger,
                null);
    }

    private void bindInterceptors() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
    }
}
