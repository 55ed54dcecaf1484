/*
 * Thread-pool counterpart of the object-pool interceptor base. Subclasses call
 * getThreadPoolInterceptorHandler with a transformation id to reach the
 * AThreadPoolInterceptorHandler configured for that method, and the lookup is skipped when the
 * metric home disallows registration.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;

public abstract class AThreadPoolInterceptor extends AFastTrackedMethodInterceptor {
    protected final ResourceMetricHome resourceMetricHome;
    private final IBCIEngineService bciEngine;

    protected AThreadPoolInterceptor(ResourceMetricHome resourceMetricHome,
                                     IBCIEngineService bciEngine) {
        this.resourceMetricHome = resourceMetricHome;
        this.bciEngine = bciEngine;
    }

    /**
     * True requests the intercepted call's arguments at method begin; the handler methods consume
     * them as params.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Null means either metrics cannot be registered now or the id has no
     * ResourceMonitorMethodConfig. A non-null result is cast, so a config pointing at a handler
     * that is not a thread-pool handler throws ClassCastException.
     */
    protected AThreadPoolInterceptorHandler getThreadPoolInterceptorHandler(int transformationId) {
        AThreadPoolInterceptorHandler resourceInterceptorHandler = null;
        if (resourceMetricHome.okToRegisterMetrics()) {
            ResourceMonitorMethodConfig resourceMonitorMethodConfig =
                    CustomActivityUtil.getRuleContext(
                            bciEngine,
                            transformationId,
                            ResourceMonitorMethodConfig.class
                    );
            if (resourceMonitorMethodConfig != null) {
                resourceInterceptorHandler = (AThreadPoolInterceptorHandler) resourceMonitorMethodConfig.getResourceMonitorInterceptorHandler();
            }
        }
        return resourceInterceptorHandler;
    }
}
