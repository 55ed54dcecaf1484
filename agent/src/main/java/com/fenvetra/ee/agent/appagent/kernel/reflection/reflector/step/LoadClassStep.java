/*
 * Loads the named class through the class loader passed to run, ignoring target and params, and
 * returns the Class object so later steps can use it as their target.
 */
package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.ReflectorCache;

/**
 * Step which loads a Class object
 */
public class LoadClassStep extends ReflectorCache {
    private final String className;

    public LoadClassStep(String className) {
        this.className = className;
    }

    @Override
    public Object run(ClassLoader cl, Object target, Object... params) throws ReflectorException {
        try {
            return findClass(cl, className);
        } catch (ClassNotFoundException e) {
            throw new ReflectorException(e);
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("LoadClassStep");
        sb.append("{className='").append(className).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
