package com.fenvetra.ee.agent.commonservices.timeskewhandling.spi;

/**
 * Knows the difference between the agent's and the controller's clocks and converts agent times
 * to controller times.
 */
public interface IControllerTimeSkewHandler {

    /**
     * Converts an agent time to controller time using the current skew.
     */
    long adjustWithSkew(long time);

    ControllerTimeSkewSnapshot getTimeSkewSnapshot();

    boolean isTimeSkewed();
}
