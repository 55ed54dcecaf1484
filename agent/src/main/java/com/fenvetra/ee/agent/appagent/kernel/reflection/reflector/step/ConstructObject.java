package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.ReflectorCache;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Constructor;

/**
 * Creates a new object and returns it.
 */
public class ConstructObject extends ReflectorCache {
    private final String className;
    private final String[] paramTypes;
    private final String cacheKey;

    /**
     * A new instance of className will be constructed.
     *
     * @param className the name of the class to load from the provided classloader
     */
    public ConstructObject(String className, String... argTypes) {
        this.className = className;
        this.paramTypes = argTypes;
        // Every constructor shares the "<init>" prefix, so the key differs only by parameter
        // types.
        this.cacheKey = "<init>(" + StringOperations.toCommaSepString(this.paramTypes) + ")";
    }

    @Override
    public Object run(ClassLoader cl, Object target, Object... params) throws ReflectorException {
        try {
            // The class is resolved through the given loader on each run, so the same step can
            // serve different loaders.
            Class clazz = findClass(cl, className);
            Class[] paramClassTypes = getParamTypeClasses(cl, paramTypes);
            Constructor c = findConstructor(clazz, paramClassTypes, cacheKey);
            return c.newInstance(params);
        } catch (Exception e) {
            throw new ReflectorException(e);
        }
    }
}
