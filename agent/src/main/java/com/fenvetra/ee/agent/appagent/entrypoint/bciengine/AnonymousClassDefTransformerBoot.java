package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Target of the trap placed around anonymous class definitions: the trapped call passes the
 * host class, the class bytes and the constant pool patches, and defines whatever bytes this
 * returns.
 */
public final class AnonymousClassDefTransformerBoot
{
    private static volatile IAnonymousClassDefTransformer transformer;

    private AnonymousClassDefTransformerBoot()
    {
    }

    public static void register(IAnonymousClassDefTransformer implementation)
    {
        transformer = implementation;
    }

    /**
     * Returns the bytes unchanged when no transformer is registered or it fails or gives null.
     */
    public static byte[] classDefTrap(Class<?> hostClass, byte[] data, Object[] cpPatches)
    {
        // Read once, so registration during the call cannot swap the transformer mid-call.
        IAnonymousClassDefTransformer t = transformer;
        if (t == null)
        {
            return data;
        }
        try
        {
            byte[] result = t.classDefTrap(hostClass, data, cpPatches);
            return result != null ? result : data;
        }
        catch (Throwable e)
        {
            // The trap runs inside the application's class definition, so any failure falls back
            // to the original bytes instead of throwing.
            BaseMethodInterceptorDelegatorBoot.safeError(e);
            return data;
        }
    }
}
