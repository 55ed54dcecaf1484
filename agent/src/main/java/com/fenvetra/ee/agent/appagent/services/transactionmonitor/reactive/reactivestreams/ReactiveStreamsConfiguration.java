/*
 * Holds one on/off flag for Reactive Streams correlation, which starts as true. The node property
 * setter changes the flag and isCorrelationEnabled reads it. The setter's annotation ties it to
 * the property key, and the constructor registers the instance with the injected config manager.
 * The initial true matches the annotation's defaultValue, so correlation is on until a different
 * value is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the node property that switches the hand-off of transactions along Reactive Streams
 * (publisher subscribe / subscriber onNext) on and off.
 */
@Singleton
@NodePropertyListener(id = "ReactiveStreamsConfiguration")
public class ReactiveStreamsConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.reactive.ReactiveStreamsConfiguration");

    /**
     * Package-private, so other classes in this package can use the same key. It is both the node
     * property key and the prefix of the setter's log line.
     */
    static final String ENABLE_REACTIVE_STREAMS_CORRELATION = "enable-reactive-streams-correlation";

    /**
     * Volatile because the config listener writes it while interceptor threads read it.
     */
    private volatile boolean correlationEnabled = true;

    @Inject
    public ReactiveStreamsConfiguration(final IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    @NodeProperty(key = ENABLE_REACTIVE_STREAMS_CORRELATION, description = "Enable or disable correlation of transactions handed off through Reactive Streams", defaultValue = "true")
    public void setCorrelationEnabled(boolean correlationEnabled) {
        this.correlationEnabled = correlationEnabled;
        // Logs, for example, "enable-reactive-streams-correlation set to false". The field is
        // written before the log call, so readers already see the new value while logging runs.
        logger.info(ENABLE_REACTIVE_STREAMS_CORRELATION + " set to " + correlationEnabled);
    }
}
