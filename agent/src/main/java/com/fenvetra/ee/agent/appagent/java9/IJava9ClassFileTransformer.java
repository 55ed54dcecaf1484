package com.fenvetra.ee.agent.appagent.java9;

import java.security.ProtectionDomain;

/**
 * Called back by the module-aware class file transformer with the module of the class being
 * transformed, passed as Object.
 */
public interface IJava9ClassFileTransformer
{
    /**
     * module is null when the transformer was called through the overload without a module.
     */
    byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                     ProtectionDomain protectionDomain, byte[] classfileBuffer, Object module);
}
