/*
 * Keeps one Boolean per thread, shared through this singleton between the marker interceptor,
 * which sets and removes it, and the get interceptor, which reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WMQMarkerConfiguration {
    private ClearableThreadLocal<Boolean> mqMarkerEnabled;

    @Inject
    public WMQMarkerConfiguration() {
        this.mqMarkerEnabled = new ClearableThreadLocal<>();
    }

    public void setMQMarkerEnabled(boolean value) {
        mqMarkerEnabled.set(value);
    }

    public boolean isMQMarkerEnabled() {
        // A thread that never set the flag, or had it removed, reads as false.
        if (mqMarkerEnabled.get() != null) {
            return mqMarkerEnabled.get();
        }
        return false;
    }

    public void cleanupMQMarkerEnabled() {
        mqMarkerEnabled.remove();
    }
}
