package com.fenvetra.ee.agent.util;

/**
 * Defines an object that is monitored by the {@link ObjectMonitor}.
 * The ObjectMonitor will call both of the methods defined below to obtain details
 * about the log statement.
 */
public interface IMonitoredObject {

    boolean shouldLogIfStillAlive();

    String getLogStringIfStillAlive();
}
