/*
 * Declares how already-loaded classes are put through transformation again: by Class object, by
 * name, or by a change in the rule set. Each of these calls reports through a
 * ClassTransformationCallback and can fail with UnableToRetransformException.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;

import java.lang.instrument.ClassFileTransformer;
import java.util.Set;

public interface IClassTransformation
{
    boolean isRetransformClassesSupported();

    boolean isRedefineClassesSupported();
    
    void retransformClass(ClassTransformationCallback callback, Class<?>... classes) throws UnableToRetransformException;

    void retransformClass(ClassTransformationCallback callback, String... className) throws UnableToRetransformException;

    void retransformClassesForRule(
            ClassTransformationCallback callback,
            Set<AClassTransformationRule> rulesToAdd,
            Set<AClassTransformationRule> rulesToRemove, 
            boolean includeAllLoaded) throws UnableToRetransformException;

    /**
     * Takes a standard java.lang.instrument ClassFileTransformer rather than a
     * ClassTransformationCallback.
     */
    void registerForRetransform(ClassFileTransformer classFileTransformer);

    void pingForRetransform();
}
