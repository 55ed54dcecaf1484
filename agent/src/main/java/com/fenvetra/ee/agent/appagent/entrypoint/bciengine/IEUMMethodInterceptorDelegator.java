package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Injects end user monitoring script into pages written by instrumented code; injectors are
 * reached by the id {@link #register} hands out.
 */
public interface IEUMMethodInterceptorDelegator
{
    void safeParseAndInjectHeaderJS(Object writer, String methodParam, Object invokedClassInstance, int uniqueId);

    void safeParseAndInjectFooterJS(Object writer, String methodParam, Object invokedClassInstance, int uniqueId);

    /**
     * The encoding belongs to the bytes in methodParam; the String overloads carry the page text
     * itself.
     */
    void safeParseAndInjectHeaderJS(Object writer, byte[] methodParam, String encoding, Object invokedClassInstance,
                                    int uniqueId);

    void safeParseAndInjectFooterJS(Object writer, byte[] methodParam, String encoding, Object invokedClassInstance,
                                    int uniqueId);

    /**
     * The returned id is what instrumented code later passes back to reach this injector.
     */
    Object register(EUMMethodInterceptorDelegatorBoot.Injector injector);
}
