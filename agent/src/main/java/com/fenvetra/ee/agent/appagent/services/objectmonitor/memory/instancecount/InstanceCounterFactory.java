package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Determines the appropriate instance counter to instantiate and instantiates it
 * 
 */
@Singleton public class InstanceCounterFactory {
    /* Private Types */
    private static enum InstanceCountingMechanism {
        NONE,
        JMAP_HISTO
    }

    /* Private Static Fields */
    private static final String SUN_JMAP_CLASS_NAME = "sun.tools.jmap.JMap";

    @Inject public InstanceCounterFactory() {
    }

    /**
     * Creates an instance counter based on the JVM.
     * 
     * @return Instance of IInstanceCounter, or null if no mechanism is available
     */
    public IInstanceCounter createInstanceCounter(InstanceCountingManager instanceCountingManager, IEventGenerationService eventService, IADLogger logger) {
        // Returns null when no mechanism is found, so callers must check for it before using the
        // counter.
        IInstanceCounter instanceCounter = null;
        InstanceCountingMechanism mechanism = identifyMechanismToUse(logger);

        if (mechanism == InstanceCountingMechanism.JMAP_HISTO) {
            instanceCounter = new JMapHistoInstanceCounter();
        } else {
            String msg = "Object instance counting could not be started. This feature is currently only supported for Sun JVMs. If you are using a Sun JVM and see this message, " +
                    "please make sure you are either using the JDK (and not JRE), or you must add tools.jar to your JVM classpath if using a JRE. If you are using JDK 9 or higher, " +
                    "you must add jdk.jcmd module to the classpath.";
            logger.info(msg);
            // The manager sends the unsupported-JVM event through the given service, once for
            // every failed create call.
            instanceCountingManager.sendEvent(eventService, msg);
        }

        return instanceCounter;
    }

    /**
     * Evaluates the classpath to determine what (if any)
     * object counting mechanism can be utilized.
     * 
     * @return IOCI mechanism enum
     */
    private InstanceCountingMechanism identifyMechanismToUse(IADLogger logger) {
        /* Check for JMAP */
        Class clazz = null;
        try {
            // Looked up through the system class loader, so the class counts only if it is on the
            // JVM classpath and not just visible to the agent loader.
            clazz = ClassLoader.getSystemClassLoader().loadClass(SUN_JMAP_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            logger.info("Cannot find class " + SUN_JMAP_CLASS_NAME + " in the classpath.");
        }

        if (clazz != null)
            return InstanceCountingMechanism.JMAP_HISTO;

        /* Otherwise use nothing, we will log */
        return InstanceCountingMechanism.NONE;
    }
}
