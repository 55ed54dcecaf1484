/*
 * Callback for a change to one service property, carrying the service name, the property name and
 * its value.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IServicePropertyListener {
    void servicePropertyChanged(String serviceName, String propertyName, String propertyValue);
}
