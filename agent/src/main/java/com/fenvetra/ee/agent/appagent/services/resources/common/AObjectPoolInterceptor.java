/*
 * Base for method interceptors on object pools. It finds the object-pool handler for an
 * intercepted method by looking up the ResourceMonitorMethodConfig attached to that method's
 * transformation id, and does the lookup only when the metric home allows registration.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;

public abstract class AObjectPoolInterceptor extends AFastTrackedMethodInterceptor {

    protected final ResourceMetricHome resourceMetricHome;
    private final IBCIEngineService bciEngine;

    protected AObjectPoolInterceptor(ResourceMetricHome resourceMetricHome,
                                     IBCIEngineService bciEngine) {
        this.resourceMetricHome = resourceMetricHome;
        this.bciEngine = bciEngine;
    }

    /**
     * Returns true so the intercepted call's arguments reach onMethodBegin, where they can be
     * passed on as the handlers' Object[] params.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Yields null in two cases: the metric home refuses new metrics, or no
     * ResourceMonitorMethodConfig is stored for the id, so callers must check for null. The cast
     * throws ClassCastException if the config holds a handler of another kind.
     */
    protected AObjectPoolInterceptorHandler getObjectPoolInterceptorHandler(int transformationId) {
        AObjectPoolInterceptorHandler resourceInterceptorHandler = null;
        if (resourceMetricHome.okToRegisterMetrics()) {
            ResourceMonitorMethodConfig resourceMonitorMethodConfig =
                    CustomActivityUtil.getRuleContext(
                            bciEngine,
                            transformationId,
                            ResourceMonitorMethodConfig.class
                    );
            if (resourceMonitorMethodConfig != null) {
                resourceInterceptorHandler = (AObjectPoolInterceptorHandler) resourceMonitorMethodConfig.getResourceMonitorInterceptorHandler();
            }
        }
        return resourceInterceptorHandler;
    }
}
