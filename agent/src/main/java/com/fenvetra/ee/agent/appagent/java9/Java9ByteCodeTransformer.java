package com.fenvetra.ee.agent.appagent.java9;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * Class file transformer that passes the module of the class being transformed on to the agent's
 * transformer. Loaded by name where modules exist.
 */
public class Java9ByteCodeTransformer implements ClassFileTransformer
{
    private final IJava9ClassFileTransformer delegate;

    public Java9ByteCodeTransformer(IJava9ClassFileTransformer delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Overrides the module-aware default so the module reaches the delegate; the delegate's result
     * is returned as is.
     */
    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
    {
        return delegate.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer, module);
    }

    /**
     * Also overridden so a call without a module still reaches the delegate, with null for the
     * module.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer)
    {
        return delegate.transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer, null);
    }
}
