/*
 * Implements the service property listener with an empty callback, so any property change passed
 * to it is accepted and ignored.
 */
package com.fenvetra.ee.service.analytics.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;

/**
 * Noop implementation of service config property for Analytics
 */
public class AnalyticsNoopServiceConfigListener implements IServicePropertyListener {

    public void servicePropertyChanged(String serviceName,
                                       String propertyName,
                                       String newPropertyValue) {
    }

}
