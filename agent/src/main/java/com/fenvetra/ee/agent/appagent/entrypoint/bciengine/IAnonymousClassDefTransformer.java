package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Transforms the bytes of an anonymous class before it is defined.
 */
public interface IAnonymousClassDefTransformer
{
    /**
     * Returns the bytes to define in place of data.
     */
    byte[] classDefTrap(Class<?> hostClass, byte[] data, Object[] cpPatches);
}
