/*
 * Holds the node property keys that ServiceEndpointRegistry binds to its limit setters through
 * @NodeProperty; each key names one registry limit or the async on/off switch.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

public class ServiceEndpointProperties {

    public static final String SEP_MAX_SERVICE_END_POINTS_PER_THREAD = "max-service-end-points-per-thread";
    public static final String SEP_MAX_SERVICE_END_POINTS_PER_NODE = "max-service-end-points-per-node";
    public static final String SEP_MAX_SERVICE_ENDPOINTS_PER_ENTRY_POINT_TYPE = "max-service-end-points-per-entry-point-type";
    public static final String SEP_MAX_SERVICE_ENDPOINTS_PER_ASYNC_TYPE = "max-service-end-points-per-async-type";
    public static final String SEP_ENABLE_ASYNC_SERVICE_ENDPOINTS = "enable-async-service-endpoints";

    /**
     * Private so this constant holder is never instantiated.
     */
    private ServiceEndpointProperties() {
    }
}
