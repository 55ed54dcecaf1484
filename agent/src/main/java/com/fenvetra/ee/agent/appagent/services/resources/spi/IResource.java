/*
 * Declares a named resource's contract: metric-type support checks, owned-time lookup per object,
 * and its owned-metric type string.
 */
package com.fenvetra.ee.agent.appagent.services.resources.spi;

public interface IResource {

    public String getName();

    public boolean isSupportedMetricType(String metricType);
    public long getTimeResourceOwned(Object obj);
    public String getResourceOwnedMetricTypeString();
}
