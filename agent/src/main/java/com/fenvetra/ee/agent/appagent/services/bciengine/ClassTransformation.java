/*
 * Retransforms already-loaded classes through java.lang.instrument.Instrumentation. The
 * instrumentation, engine, event handler, memory check and scheduler are handed to the
 * AClassTransformation superclass. registerForRetransform adds a ClassFileTransformer to the JVM.
 * It asks for retransform capability only when isRetransformClassesSupported says the JVM allows
 * it, and only then marks the object active. The two actualRetransform overloads each ask the JVM
 * to retransform a set of classes in one call. Afterwards they notify callbacks, either once per
 * class or once for the whole set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassContainer;
import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;

/**
 * Class transformation backed by java.lang.instrument.Instrumentation.
 * Allows re-transforming classes that were already loaded.
 */
public class ClassTransformation extends AClassTransformation
{


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ClassTransformation");

    public ClassTransformation(Instrumentation instrumentation,
                               Lazy<IBCIEngineService> bciEngineRef,
                               IAgentEventDataHandler agentEventHandler,
                               IMemoryLimitCheck memoryLimitCheck,
                               IAgentSchedulerManager schedulerManager) {

        super(instrumentation,bciEngineRef,agentEventHandler,memoryLimitCheck,schedulerManager);
    }

    @Override
    protected boolean isModifiableClass(Class<?> theClass)
    {
        // Delegates to the JVM, which reports primitive and array types as not modifiable.
        return getInstrumentation().isModifiableClass(theClass);
    }

    /**
     * Determines whether or not the current JVM supports retransformation
     *
     * @return true if retransformation is supported, false otherwise
     */
    @Override
    public boolean isRetransformClassesSupported()
    {
        // Any exception from the capability check is logged and turned into false, not only an
        // unsupported JVM, so registration falls back to a transformer that does not see
        // retransformations.
        try
        {
            return getInstrumentation().isRetransformClassesSupported();
        }
        catch (Exception e)
        {
            String message = "Class retransformation NOT supported, error encountered while checking retransformation capability " + e;
            logger.warn(message);
            return false;
        }
    }

    /**
     * Registers the transformer, as retransform capable if the JVM supports it
     *
     * @param transformer a ClassFileTransformer that will take a classname and a classbyte array, and return a new classbyte array
     */
    @Override
    public void registerForRetransform(ClassFileTransformer transformer)
    {

        String message;

        // The boolean passed to addTransformer says whether the transformer may see
        // retransformations. Passing true on a JVM without support throws
        // UnsupportedOperationException, which is why the capability is checked first.
        if (isRetransformClassesSupported()){
            getInstrumentation().addTransformer(transformer, true);
            // Active is set only in the capable branch; the other branch leaves the superclass
            // flag untouched.
            super.setActive(true);
            message = "Class retransformation supported in current JVM version";
        }

        else{
            getInstrumentation().addTransformer(transformer, false);
            message = "Class retransformation NOT supported in current JVM version";
        }

        logger.info(message);

        // Whichever branch ran, the outcome is both logged and sent as an agent event.
        sendAgentEvent("Class Re-Modification", message);
    }

    @Override
    void actualRetransform(ClassContainer[] classContainers) throws UnableToRetransformException {


        // This call sits outside the try, so an UnableToRetransformException it throws reaches the
        // caller before any JVM call is made.
        testOKToRetransform(classContainers.length);

        // classes[i] is filled from classContainers[i], so both arrays share the same order.
        Class [] classes = new Class[classContainers.length];
        try {

            for (int i = 0; i < classContainers.length; i++) {
                ClassContainer classContainer = classContainers[i];
                classes[i] = classContainer.getClazz();
            }

            logger.info("Re-transforming batch of " + classContainers.length + " classes");
            // The whole batch goes to the JVM in one call. If it throws
            // UnmodifiableClassException, the catch below logs it and no callback runs.
            getInstrumentation().retransformClasses(classes);

            int containerIndex = 0;
            for (int i = 0; i < classes.length; i++) {
                Class<?> aClass = classes[i];

                // Because the order matches, the forward scan normally finds classes[i] at
                // containerIndex i. With containers A, B, C, i=0 matches at index 0 and leaves
                // containerIndex at 1, then i=1 matches at 1, and so on. Containers skipped by the
                // scan are never revisited.
                while(containerIndex < classContainers.length){
                    ClassContainer classContainer = classContainers[containerIndex];
                    if(classContainer.getClazz().equals(aClass)){
                        ClassTransformationCallback classTransformationCallback = classContainer.getCallback();

                        if(classTransformationCallback != null){
                            // after one class has been transformed, we may alert the application context that
                            // this Class is now available for use
                            try {
                                // Each callback runs in its own try, so a failing callback is
                                // logged and later classes in the batch are still notified.
                                classTransformationCallback.alertClassTransformationComplete(aClass);
                            } catch (Throwable e) {
                                logger.warn("Error occurred while invoking BCI callback", e);
                            }
                        }

                        // Now move on to the next class in the batch
                        containerIndex++;
                        break;
                    }
                    containerIndex++;
                }
            }

        } catch (UnmodifiableClassException e) {
            // Only UnmodifiableClassException is caught here; other exceptions from
            // retransformClasses propagate to the caller.
            logger.warn("Error retransforming class :" + Arrays.toString(classes), e);

        }


    }

    /**
     * Uses one callback for the whole set, invoked only after retransformClasses returns normally.
     * Unlike the batch overload, it does not call testOKToRetransform first.
     */
    @Override
    protected void actualRetransform(ClassTransformationCallback callback, Class[] classes)
    {

        try {

            logger.info("Re-transforming " + classes.length + " classes");
            getInstrumentation().retransformClasses(classes);

            if(callback != null){

                callback.alertClassCollectionTransformationComplete(classes);
            }

        } catch (UnmodifiableClassException e) {
            logger.warn("Error retransforming class :" + Arrays.toString(classes), e);

        }

    }


}
