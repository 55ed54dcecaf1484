/*
 * Holds the Play-related feature switches that the interceptors read and keeps them in step with
 * agent configuration. registerConfigProperties subscribes this object to three property names
 * under the ScalaConfiguration service. From then on, servicePropertyChanged parses each new value
 * and overwrites the matching flag. The flags are volatile, so threads reading them see updates
 * without locking. Until a property arrives, play-enabled and play-211-correlation-enabled start
 * true and enable-legacy-play-support starts false. The Akka-server flag is not backed by a
 * property and is set only through markPlayWithAkkaServerEnabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayConfiguration implements IServicePropertyListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaScalaConfiguration");

    private static final String PLAY_ENABLED = "play-enabled";
    private static final boolean PLAY_FOR_SCALA_DEFAULT_ENABLED_STATE = true;
    private volatile boolean playForScalaEnabled = PLAY_FOR_SCALA_DEFAULT_ENABLED_STATE;
    private volatile boolean playWithAkkaServerEnabled = false;

    private static final String PLAY_211_CORRELATION_ENABLED = "play-211-correlation-enabled";
    private volatile boolean playCorrelation211Enabled = true;

    private static final String ENABLE_LEGACY_PLAY = "enable-legacy-play-support";
    private static final boolean ENABLE_LEGACY_PLAY_DEFAULT_ENABLED_STATE = false;
    private volatile boolean legacyPlayEnabled = ENABLE_LEGACY_PLAY_DEFAULT_ENABLED_STATE;

    @Inject
    public PlayConfiguration() {
    }

    /**
     * Must be called before any changes can arrive; until then, the defaults from the field
     * initializers apply.
     */
    public void registerConfigProperties(IConfigManager configManager) {
        final String[] propertyNames = new String[3];
        propertyNames[0] = PLAY_ENABLED;
        propertyNames[1] = ENABLE_LEGACY_PLAY;
        propertyNames[2] = PLAY_211_CORRELATION_ENABLED;

        configManager.registerConfigPropertyChangeListener("ScalaConfiguration", propertyNames, this);
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        // Property names are matched exactly, and any other name is ignored. Each value is parsed
        // with that property's default passed as the fallback. The field is written and logged
        // only when the parsed value differs from the current one.
        if (propertyName.equals(PLAY_ENABLED)) {
            final boolean playForScalaEnabled = StringOperations.safeParseBoolean(newPropertyValue, PLAY_FOR_SCALA_DEFAULT_ENABLED_STATE);

            if (this.playForScalaEnabled != playForScalaEnabled) {
                logger.info("Setting play-enabled to " + playForScalaEnabled);
                this.playForScalaEnabled = playForScalaEnabled;
            }
        } else if (propertyName.equals(ENABLE_LEGACY_PLAY)) {
            final boolean legacyPlayEnabled = StringOperations.safeParseBoolean(newPropertyValue, ENABLE_LEGACY_PLAY_DEFAULT_ENABLED_STATE);

            if (this.legacyPlayEnabled != legacyPlayEnabled) {
                logger.info("Setting enable-legacy-play-support to " + legacyPlayEnabled);
                this.legacyPlayEnabled = legacyPlayEnabled;
            }
        } else if (propertyName.equals(PLAY_211_CORRELATION_ENABLED)) {
            // Passes the play-enabled default as the fallback; it is also true, matching this
            // field's initial value.
            final boolean playCorrelation211Enabled = StringOperations.safeParseBoolean(newPropertyValue, PLAY_FOR_SCALA_DEFAULT_ENABLED_STATE);

            if (this.playCorrelation211Enabled != playCorrelation211Enabled) {
                logger.info("Setting " + PLAY_211_CORRELATION_ENABLED + " to " + playCorrelation211Enabled);
                this.playCorrelation211Enabled = playCorrelation211Enabled;
            }
        }
    }

    public boolean isPlayEnabled() {
        return playForScalaEnabled;
    }

    public boolean isLegacyPlaySupportEnabled() {
        return legacyPlayEnabled;
    }

    public boolean isPlayCorrelation211Enabled() {
        return playCorrelation211Enabled;
    }

    /**
     * One-way switch: nothing in this class ever resets it to false.
     */
    public void markPlayWithAkkaServerEnabled() {
        if (!playWithAkkaServerEnabled)
            playWithAkkaServerEnabled = true;
    }

    public boolean isPlayWithAkkaServerEnabled() {
        return playWithAkkaServerEnabled;
    }
}
