package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Limiters are used in two phases, a check before transforming and a notice after, so a check
 * alone never counts a class.
 */
public interface ITransformationLimiter {

    /**
     * Determines if a class can be transformed
     *
     * @throws TransformationLimitExceededException if the class may not be transformed
     */
    void checkApply(String className, ClassLoader classLoader, AClassTransformationRule rule) throws TransformationLimitExceededException;

    /**
     * Advises that transformation has been applied to a class
     */
    void transformationApplied(String className, AClassTransformationRule rule);
}
