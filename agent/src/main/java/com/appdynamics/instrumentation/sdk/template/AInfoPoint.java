package com.appdynamics.instrumentation.sdk.template;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.contexts.ISDKMetricContext;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/**
 * A plugin that reports custom metrics computed from calls of the instrumented methods; they
 * appear under the plugin class's simple name.
 */
public abstract class AInfoPoint extends ASDKPlugin {

    /**
     * Runs for each call of an instrumented method; each storeMetric call reports one named value
     * with its rollup type.
     */
    public abstract void storeMetrics(Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Throwable thrownException, Object returnValue, ISDKMetricContext metricContext)
            throws ReflectorException;
}
