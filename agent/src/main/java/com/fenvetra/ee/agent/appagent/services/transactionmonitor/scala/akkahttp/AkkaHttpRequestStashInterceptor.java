/*
 * On entry to the intercepted method, reads the invoked object's "value" field and, when it holds
 * something other than a Scala DefaultPromise, passes the call's first argument to
 * AkkaHttpIntrospector.setAkkaMarshalRequest. The end callback does nothing, and the interceptor's
 * id, name and description are fixed constants, with the id taken from the registry enum's
 * ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpRequestStashInterceptor extends AFastTrackedMethodInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpRequestStashInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AkkaHttpRequestStashInterceptor");
    private static final String NAME = "com.fenvetra.scala.AkkaHttpRequestStashInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpRequestStashInterceptor.ordinal();
    private static final String DESC = "entry.scala.akka.http.AkkaHttpRequestStashInterceptor";

    @Inject
    public AkkaHttpRequestStashInterceptor() {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        try {
            // The field is read reflectively, so any object without a "value" field raises
            // ReflectionException and nothing is stashed.
            final Object potentialResponse = ReflectionUtility.getField(invokedObject, "value");
            // Only a non-null value whose class name differs from
            // scala.concurrent.impl.Promise$DefaultPromise leads to the stash; a null field or
            // that promise class skips it.
            if (potentialResponse != null && !ReflectionUtility.getClassName(potentialResponse).equals("scala.concurrent.impl.Promise$DefaultPromise")) {
                AkkaHttpIntrospector.setAkkaMarshalRequest(paramValues[0]);
            }
        } catch (ReflectionException e) {
            // The exception is swallowed so the intercepted call goes on, and it is logged only
            // when isCached() is false.
            if (!e.isCached()) {
                logger.debug("Unable to track marshal request", e);
            }
        }
        // No state is handed to the end callback, which ignores it anyway.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int methodId) {

    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
