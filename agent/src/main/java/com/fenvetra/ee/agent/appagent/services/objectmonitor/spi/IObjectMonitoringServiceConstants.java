package com.fenvetra.ee.agent.appagent.services.objectmonitor.spi;

/**
 * Declares the same default as AObjectMonitoringServiceConstants; keep both in step.
 */
public interface IObjectMonitoringServiceConstants
{
    /**
     * Whether AppDynamics classes are shown or not. Defaults to false.
     */
    public static final boolean SHOW_APPDYNAMICS_CLASSES_DEFAULT = false;
}
