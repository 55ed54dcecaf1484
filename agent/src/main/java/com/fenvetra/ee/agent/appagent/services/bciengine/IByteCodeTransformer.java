package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoadListener;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

public interface IByteCodeTransformer extends ClassFileTransformer
{
    void addClassLoadListener(IClassLoadListener listener);
    /**
     * Variant of the ClassFileTransformer transform with an extra context hint.
     */
    byte[] transform( ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer,
            Object contextHint) ;

    /**
     * Transforms the BCI byte code
     *
     * @param loader the ClassLoader for the class
     * @param className the fully qualified class name with / namespace separators
     * @param classBeingRedefined the class as defined in the VM should there be an existing definition
     * @param classfileBuffer the bytecode in the current buffer
     * @param contextHint a context hint. See the concrete implementer
     * @return the transformed buffer if transformed, or null if unchanged 
     */
    byte[] doTransform( ClassLoader loader,
            String className,
            Class<?> classBeingRedefined,
            byte[] classfileBuffer,
            Object contextHint) throws TimeoutWaitingForLockException;

    /**
     * Sets the handler used to schedule classes whose instrumentation had to be deferred
     */
    void setDeferredBCIHandler(IDeferredClassBCIHandler deferredBCIHandler);

    /**
     * Notifies the agent that we were unable to instrument a class because of a timeout.
     *
     * @param className the classname we were unable to instrument
     * @param loader the Classloader for the class we were unable to instrument
     * @param clazz the class we were unable to instrument
     */
    void notifyTransformationTimeout(String className, ClassLoader loader, Class<?> clazz);

    /**
     * Marks whether the current thread is redefining classes
     *
     * @param use true while redefining, false otherwise
     */
    void setClassRedefinitionOnCurrentThread(boolean use);

    /**
     * Directory where transformed class bytes are written, if set.
     */
    String getBCIWriteClassDirectory();

    void setBCIWriteClassDirectory(String BCIWriteClassDirectory);

}
