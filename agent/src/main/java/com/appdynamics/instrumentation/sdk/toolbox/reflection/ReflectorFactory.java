package com.appdynamics.instrumentation.sdk.toolbox.reflection;

/**
 * Hands plugins a new reflection builder of the class the agent registered at start. Before the
 * agent has initialized it, no builder can be had.
 */
public final class ReflectorFactory {

    /**
     * Volatile so a class set by initialize on one thread is seen by plugin threads without
     * locking.
     */
    private static volatile Class<? extends IReflectionBuilder> builderClass;

    /**
     * Holds no state; the single instance only gives access to getNewReflectionBuilder.
     */
    private static final ReflectorFactory INSTANCE = new ReflectorFactory();

    private ReflectorFactory() {
    }

    /**
     * Registers the builder class; it needs a public no-argument constructor.
     */
    public static void initialize(Class<? extends IReflectionBuilder> reflectionBuilderClass) {
        if (reflectionBuilderClass == null) {
            throw new IllegalArgumentException("reflection builder class must not be null");
        }
        // A later call replaces the class; builders already handed out are unaffected.
        builderClass = reflectionBuilderClass;
    }

    public static ReflectorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A new builder; IllegalStateException when no builder class was registered or it cannot be
     * instantiated.
     */
    public IReflectionBuilder getNewReflectionBuilder() {
        // Read once so the null check and the construction use the same class even if initialize
        // runs meanwhile.
        Class<? extends IReflectionBuilder> cls = builderClass;
        if (cls == null) {
            throw new IllegalStateException("ReflectorFactory has not been initialized");
        }
        try {
            // A new builder per call, since each builder accumulates its own steps.
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any construction failure, including a missing public no-argument constructor,
            // becomes this unchecked exception.
            throw new IllegalStateException("Cannot create reflection builder " + cls.getName(), e);
        }
    }
}
