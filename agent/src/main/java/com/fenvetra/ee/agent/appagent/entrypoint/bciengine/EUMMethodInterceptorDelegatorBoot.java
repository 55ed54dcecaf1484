/*
 * Gives instrumented page writers static hooks that hand header and footer script injection to the
 * end user monitoring delegator the agent registers. Each hook reads the volatile delegator once.
 * It runs only when that delegator is set and the agent is not disabled, and it logs and swallows
 * any throwable so the page write goes on. The String overloads take the page text; the byte
 * overloads take raw bytes plus their encoding.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Static entry points instrumented page writers call to inject end user monitoring script.
 */
public final class EUMMethodInterceptorDelegatorBoot
{
    /**
     * Writes the header or footer script into a page; the bytes are null when the page text is
     * passed as a String in place of the encoding.
     */
    public interface Injector
    {
        void injectHeader(Object writer, byte[] bytes, String encodingOrText, Object invokedClassInstance);

        void injectFooter(Object writer, byte[] bytes, String encodingOrText, Object invokedClassInstance);
    }

    private static volatile IEUMMethodInterceptorDelegator delegator;

    private EUMMethodInterceptorDelegatorBoot()
    {
    }

    public static void register(IEUMMethodInterceptorDelegator implementation)
    {
        delegator = implementation;
    }

    /**
     * @return the id instrumented code passes back, or null before the delegator is registered
     */
    public static Object register(Injector injector)
    {
        // Before the delegator is registered, the injector is not stored anywhere and null comes
        // back, so the injector has no effect.
        IEUMMethodInterceptorDelegator d = delegator;
        return d == null ? null : d.register(injector);
    }

    public static void safeParseAndInjectHeaderJS(Object writer, String methodParam, Object invokedClassInstance,
                                                  int uniqueId)
    {
        IEUMMethodInterceptorDelegator d = delegator;
        // isDisabled is also true while no base delegator is registered, so these hooks stay inert
        // until both delegators are in place.
        if (d != null && !BaseMethodInterceptorDelegatorBoot.isDisabled())
        {
            try
            {
                d.safeParseAndInjectHeaderJS(writer, methodParam, invokedClassInstance, uniqueId);
            }
            catch (Throwable t)
            {
                // Logged through the base delegator holder, which falls back to the console and
                // never throws itself.
                BaseMethodInterceptorDelegatorBoot.safeError(t);
            }
        }
    }

    public static void safeParseAndInjectFooterJS(Object writer, String methodParam, Object invokedClassInstance,
                                                  int uniqueId)
    {
        IEUMMethodInterceptorDelegator d = delegator;
        if (d != null && !BaseMethodInterceptorDelegatorBoot.isDisabled())
        {
            try
            {
                d.safeParseAndInjectFooterJS(writer, methodParam, invokedClassInstance, uniqueId);
            }
            catch (Throwable t)
            {
                BaseMethodInterceptorDelegatorBoot.safeError(t);
            }
        }
    }

    /**
     * Byte variant: the fragment comes as raw bytes with the encoding needed to read it; the
     * checks and error handling match the String overloads above.
     */
    public static void safeParseAndInjectHeaderJS(Object writer, byte[] methodParam, String encoding,
                                                  Object invokedClassInstance, int uniqueId)
    {
        IEUMMethodInterceptorDelegator d = delegator;
        if (d != null && !BaseMethodInterceptorDelegatorBoot.isDisabled())
        {
            try
            {
                d.safeParseAndInjectHeaderJS(writer, methodParam, encoding, invokedClassInstance, uniqueId);
            }
            catch (Throwable t)
            {
                BaseMethodInterceptorDelegatorBoot.safeError(t);
            }
        }
    }

    public static void safeParseAndInjectFooterJS(Object writer, byte[] methodParam, String encoding,
                                                  Object invokedClassInstance, int uniqueId)
    {
        IEUMMethodInterceptorDelegator d = delegator;
        if (d != null && !BaseMethodInterceptorDelegatorBoot.isDisabled())
        {
            try
            {
                d.safeParseAndInjectFooterJS(writer, methodParam, encoding, invokedClassInstance, uniqueId);
            }
            catch (Throwable t)
            {
                BaseMethodInterceptorDelegatorBoot.safeError(t);
            }
        }
    }
}
