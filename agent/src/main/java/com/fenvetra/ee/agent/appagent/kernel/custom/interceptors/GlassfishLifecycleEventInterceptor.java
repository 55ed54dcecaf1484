/*
 * Fast-tracked method interceptor that tells registered listeners when the intercepted method
 * finishes. It keeps no per-call state on entry, and because shouldCallOnMethodEnd returns true,
 * the end hook calls onReady on every listener in the order they were added, without looking at
 * the thrown exception or the return value. Its id is the ordinal of its entry in the fast
 * interceptor registry's Id enum.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IGlassfishLifecycleEventListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

public class GlassfishLifecycleEventInterceptor extends AFastTrackedMethodInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.glassfish.LifecycleEventInterceptor");

    private static final String NAME = "GlassfishLifecycleEventInterceptor";
    private static final String DESC = "interceptor." + NAME;

    private final int ID = FastInterceptorClassRegistry.Id.GlassfishLifecycleEventInterceptor.ordinal();

    private final List<IGlassfishLifecycleEventListener> listeners = new ArrayList<IGlassfishLifecycleEventListener>();

    public void addListener(IGlassfishLifecycleEventListener listener) {
        listeners.add(listener);
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
        // Returns null because nothing needs to pass from begin to end.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, int transformationId)
    {
        for (IGlassfishLifecycleEventListener service : listeners) {
            service.onReady();
        }
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

}
