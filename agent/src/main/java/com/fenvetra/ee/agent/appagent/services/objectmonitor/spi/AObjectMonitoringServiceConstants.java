package com.fenvetra.ee.agent.appagent.services.objectmonitor.spi;

/**
 * Holds the same default as IObjectMonitoringServiceConstants.
 */
public abstract class AObjectMonitoringServiceConstants
{
    /**
     * Whether AppDynamics classes are shown or not. Defaults to false.
     */
    public static final boolean SHOW_APPDYNAMICS_CLASSES_DEFAULT = false;
}
