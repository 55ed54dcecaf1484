/*
 * Maps integer ids to EUM injectors so that instrumented code can carry a plain int and later
 * reach its injector. register hands out ids from a counter and stores each injector in a
 * concurrent map. The four safe methods look the id up and forward the writer, content and invoked
 * instance to the injector's header or footer injection, doing nothing when the id is unknown.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IEUMMethodInterceptorDelegator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class EUMMethodInterceptorDelegatorImpl implements IEUMMethodInterceptorDelegator
{

    private AtomicInteger uniqueId = new AtomicInteger(0);

    private Map<Integer, EUMMethodInterceptorDelegatorBoot.Injector> idMap = new ConcurrentHashMap<Integer, EUMMethodInterceptorDelegatorBoot.Injector>();

    /**
     * String variant: passes null in the byte-content slot and puts the string where the byte
     * variants pass their encoding.
     */
    public final void safeParseAndInjectHeaderJS(Object writer, String methodParam, Object invokedClassInstance, int uniqueId)
    {
        EUMMethodInterceptorDelegatorBoot.Injector injector = idMap.get(uniqueId);
        if(injector != null)
        {
            injector.injectHeader(writer, null, methodParam, invokedClassInstance);
        }
    }

    public final void safeParseAndInjectFooterJS(Object writer, String methodParam, Object invokedClassInstance, int uniqueId)
    {
        EUMMethodInterceptorDelegatorBoot.Injector injector = idMap.get(uniqueId);
        if(injector != null)
        {
            injector.injectFooter(writer, null, methodParam, invokedClassInstance);
        }
    }

    public final void safeParseAndInjectHeaderJS(Object writer, byte[] methodParam, String encoding, Object invokedClassInstance, int uniqueId)
    {
        EUMMethodInterceptorDelegatorBoot.Injector injector = idMap.get(uniqueId);
        if(injector != null)
        {
            injector.injectHeader(writer, methodParam, encoding, invokedClassInstance);
        }
    }

    public final void safeParseAndInjectFooterJS(Object writer, byte[] methodParam, String encoding, Object invokedClassInstance, int uniqueId)
    {
        EUMMethodInterceptorDelegatorBoot.Injector injector = idMap.get(uniqueId);
        if(injector != null)
        {
            injector.injectFooter(writer, methodParam, encoding, invokedClassInstance);
        }
    }

    /**
     * Returns the id boxed as an Object; because the counter starts at 0 and is incremented first,
     * the first call yields 1 and the second 2. Nothing here removes entries, so every registered
     * injector stays in the map.
     */
    public final Object register(EUMMethodInterceptorDelegatorBoot.Injector injector)
    {
        int id = uniqueId.incrementAndGet();
        idMap.put(id, injector);
        return id;
    }
}
