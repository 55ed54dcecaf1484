package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.List;

/**
 * A class that will handle the deferred redefinition of classes
 */
class DeferredClassInstrumenter extends ADeferredClassRetransformer<ClassDefinition>
{
    private final IByteCodeTransformer bcTransformer;

    DeferredClassInstrumenter(Instrumentation instrumentation, IByteCodeTransformer transformer,
                              IMemoryLimitCheck memoryLimitCheck)
    {
        super(instrumentation, memoryLimitCheck);
        this.bcTransformer = transformer;

    }

    /**
     * Transforms a single Class<?> into bytecode for redefinition if necessary
     *
     * @param clazz the Class to retransform
     * @param classLoader the Classloader of the class
     * @param classBytes the original bytes of the class
     * @param classesToRedefine the List of ClassDefinitions that will be split across different agent-threads for re-definition
     * @return true if re-transformation should continue, false if the lock to instrument timed out
     */
    @Override
    protected boolean classInspected(Class clazz, ClassLoader classLoader, byte[] classBytes, List<ClassDefinition> classesToRedefine)
    {
        // retransform the clazz to modified class bytes
        try
        {
            // Class names are passed in internal form with slashes; a null result means the class
            // needs no change.
            byte[] newClassBytes = bcTransformer.doTransform(classLoader,  clazz.getName().replace('.', '/'), clazz, classBytes, null);

            if (newClassBytes != null)
            {
                // amend the list of ClassDefinitions to include the new ClassBytes
                classesToRedefine.add(new ClassDefinition(clazz, newClassBytes));
            }
        }
        catch (TimeoutWaitingForLockException e)
        {
            logger.warn("Timout waiting for lock to instrument "+clazz.getName()+", might try again later");
            // Returning false tells the caller to stop this pass so the class can be retried
            // later.
            return false;
        }
        
        return true;
    }

    /**
     * Processes the List of approved Class<?>, performing the actual re-instrumentation
     */
    @Override
    protected void processApprovedClasses(List<ClassDefinition> classDefinitions,int numberOfSubmittedClasses){
        // convert the List of approved Class Definitions to an array we can instrument in one go
        ClassDefinition[] classDefinitionArray = classDefinitions.toArray(new ClassDefinition[classDefinitions.size()]);

        // The count of redefined classes can be lower than the number submitted, since unchanged
        // classes are dropped.
        logger.info("Redefining " + classDefinitionArray.length + " classes out of " + numberOfSubmittedClasses +
                " deferred for BCI inspection");

        // mark the current thread as redefining classes while redefineClasses runs
        bcTransformer.setClassRedefinitionOnCurrentThread(true);
        try
        {
            // One redefineClasses call for the whole array; a failure is logged and no class in it
            // is counted as redefined.
            instrumentation.redefineClasses(classDefinitionArray);
        }
        catch (Exception e)
        {
            logger.error("Error while redefining " + classDefinitionArray.length + " classes", e);
        }
        finally
        {
            // always clear this flag
            bcTransformer.setClassRedefinitionOnCurrentThread(false);
        }
    }

    @Override
    public boolean areClassBytesRequired() {
        // Redefinition needs the original bytes to transform, unlike retransformation.
        return true;
    }
}
