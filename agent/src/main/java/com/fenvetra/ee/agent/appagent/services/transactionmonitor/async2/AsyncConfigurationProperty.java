/*
 * Holds the configuration key and the default value (true) for the async 2.0 ART switch; the
 * private constructor prevents instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

public class AsyncConfigurationProperty {
    public static final String ENABLE_ASYNC2_ART = "enable-async2-art";
    public static final boolean DEFAULT_ENABLE_ASYNC2_ART = true;

    private AsyncConfigurationProperty() {
    }
}
