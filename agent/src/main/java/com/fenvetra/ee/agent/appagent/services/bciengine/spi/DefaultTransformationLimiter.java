package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The default implementation for transformation limiters. If a given interceptor has been applied to at least
 * the configured maximum number of classes then no more transformations will be allowed for it.
 * This is a mechanism that prevents lengthy JVM startup by a given interceptor.
 */
public class DefaultTransformationLimiter implements ITransformationLimiter {

    /**
     * Caps how many classes each interceptor class may be applied to. Rules that are not
     * TransformationRule instances are never limited.
     */
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DefaultTransformationLimiter");

    /**
     * Counts how many classes each interceptor class has been applied to. An entry appears only
     * after the first successful application.
     */
    private final ConcurrentHashMap<Class<? extends AMethodInterceptor>, ADInteger> mapOfInterceptorsToUse;

    /**
     * Shared instance. The public constructor still allows separate limiters with their own
     * counts.
     */
    private static final DefaultTransformationLimiter INSTANCE = new DefaultTransformationLimiter();

    public static DefaultTransformationLimiter getInstance() {
        return INSTANCE;

    }

    // max transformations per interceptor
    private int maxTransformationPerInterceptor = BCIEngineConstants.MAX_TRANSFORMATIONS_PER_INTERCEPTOR_DEFAULT;

    /**
     * The counts start empty, so every interceptor is allowed until transformationApplied records
     * a use.
     */
    public DefaultTransformationLimiter() {
       
        mapOfInterceptorsToUse = new ADConcurrentHashMap<Class<? extends AMethodInterceptor>, ADInteger>();

    }

    /**
     * check to see if the rule being applied is already used too many times.
     * 
     * @param className
     *            the class name
     * @param classLoader
     *            the classloader
     * @param rule
     *            rule being applied
     * @throws TransformationLimitExceededException
     *             thrown if too many usages abandon the transformation
     */
    @Override
    public void checkApply(final String className, ClassLoader classLoader, AClassTransformationRule rule) throws TransformationLimitExceededException {

        // Only a TransformationRule carries an interceptor. For any other rule this is null and
        // the check is skipped.
        Class<? extends AMethodInterceptor> interceptorClass =
                (rule instanceof TransformationRule ? ((TransformationRule) rule).getInterceptor() : null);
        // An interceptor with no recorded uses passes. The limit is reached when uses is greater
        // than or equal to the max, so with a max of 500 the 501st class is refused.
        if (interceptorClass != null) {
            ADInteger uses = mapOfInterceptorsToUse.get(interceptorClass);
            if (uses != null) {
                logger.traceParams("Maximum transformations per interceptor: {}", maxTransformationPerInterceptor);
                if (uses.get() >= maxTransformationPerInterceptor) {
                    final String transformationExceptionReason;
                    String desc = InterceptorClassRegistryBoot.getInterceptorDescription(interceptorClass);
                    transformationExceptionReason = String.format(
                            "Max transformations %s reached for interceptor %s when loading class %s", uses, desc,
                            className);
                    logger.debug(transformationExceptionReason);
                    throw new TransformationLimitExceededException(transformationExceptionReason);
                }
            }
        }
    }

    /**
     * Must be called after each successful application; otherwise checkApply never sees the count
     * grow.
     */
    @Override
    public void transformationApplied(String className, AClassTransformationRule rule) {
        Class<? extends AMethodInterceptor> interceptorClass =
                (rule instanceof TransformationRule ? ((TransformationRule) rule).getInterceptor() : null);
        if (interceptorClass != null) {
            ADInteger uses = mapOfInterceptorsToUse.get(interceptorClass);
            // putIfAbsent settles concurrent first uses. If another thread inserted first, its
            // counter is used so no increment is lost to a discarded object.
            if (uses == null) {
                uses = new ADInteger(0);
                ADInteger oldUses = mapOfInterceptorsToUse.putIfAbsent(interceptorClass, uses);
                if(oldUses != null){
                    uses = oldUses;
                }
            }
            uses.increment();
        }
    }

    /**
     * A change takes effect on the next checkApply and applies to counts already recorded.
     * Lowering the limit can immediately block interceptors that are already over it.
     */
    public void setMaxTransformationPerInterceptor(int maxTransformationPerInterceptor) {
        this.maxTransformationPerInterceptor = maxTransformationPerInterceptor;
    }

}
