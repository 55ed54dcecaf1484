package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;

import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * A class that will handle the deferred re-transformation of classes
 */
class DeferredClassRetransformer extends ADeferredClassRetransformer<Class<?>>
{
    DeferredClassRetransformer(Instrumentation instrumentation, IMemoryLimitCheck memoryLimitCheck)
    {
        super(instrumentation, memoryLimitCheck);
    }

    /**
     * Adds a single Class<?> to the list of classes to retransform
     *
     * @param clazz the Class to retransform
     * @param classLoaderNotUsedHere the Classloader of the class (unused here)
     * @param classesToRetransform the List of Class<?> that will be split across different agent-threads for re-transformation
     */
    @Override
    protected boolean classInspected(Class clazz, ClassLoader classLoaderNotUsedHere, byte[] classBytesNotUsedHere,
                                     List<Class<?>> classesToRetransform)
    {
        // if we made it to this point, we validated that the clazz needs to be reinstrumented
        classesToRetransform.add(clazz);
        // Always true; this path never times out since it transforms nothing itself.
        return true;	
    }

    /**
     * Processes the List of approved Class<?>, performing the actual re-instrumentation
     */
    @Override
    protected void processApprovedClasses(List<Class<?>> classesToRetransform, int numberOfSubmittedClasses)
    {
        // convert classesToRetransform from the List to an array
        Class<?> [] arrayOfClasses = classesToRetransform.toArray(new Class[classesToRetransform.size()]);

        logger.info("Re-transforming " + arrayOfClasses.length + " out of " + numberOfSubmittedClasses + " classes deferred for BCI");

        // perform the bci retransformation
        try
        {
            // The registered transformers produce the new bytes during this call, so no bytes are
            // needed here.
            instrumentation.retransformClasses(arrayOfClasses);
        }
        catch (Exception e)
        {
            // just show a stack trace if there's a problem
            e.printStackTrace(System.err);
        }
    }

    @Override
    public boolean areClassBytesRequired() {
        // Class bytes are not needed, because the JVM supplies them to the transformers.
        return false;
    }
}
