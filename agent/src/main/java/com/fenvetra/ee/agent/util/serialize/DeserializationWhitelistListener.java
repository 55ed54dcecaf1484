/*
 * Injected singleton that lets a node property choose which class whitelist the validator
 * installed on LookAheadObjectInputStream uses. The constructor registers the instance as a config
 * property change listener for the setter marked with NodeProperty, whose default is true.
 */
package com.fenvetra.ee.agent.util.serialize;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.serialize.DefaultObjectStreamClassValidator;
import com.fenvetra.ee.util.serialize.LookAheadObjectInputStream;

import dagger.CustomImpl;

import java.util.Arrays;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
@NodePropertyListener(id="DeserializationWhitelistListener")
public class DeserializationWhitelistListener {

    private static final String DESERIALIZATION_WHITELIST_UPDATE_ENABLED = "deserialization-whitelist-update-enabled";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.DeserializationWhitelistListener");

    @Inject
    public DeserializationWhitelistListener(IConfigManager manager) {
        manager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key=DESERIALIZATION_WHITELIST_UPDATE_ENABLED, description="Use updated deserialization whitelist", defaultValue="true")
    public void setDeserializationWhitelistUpdateEnabled(final boolean useUpdatedDeserializationWhitelist) {
        logger.info("Updating use updated deserialization whitelist to " + useUpdatedDeserializationWhitelist);
        // Each call installs a fresh validator through a static setter, replacing the one set
        // before; the anonymous class captures the flag's value at this moment.
        LookAheadObjectInputStream.setValidator(new DefaultObjectStreamClassValidator() {
            @Override
            protected Collection<String> whitelist() {
                // When disabled, falls back to the whitelist of DefaultObjectStreamClassValidator.
                if (!useUpdatedDeserializationWhitelist) {
                    return super.whitelist();
                }
                // When enabled, returns this fixed list of package-name entries instead; the last
                // entry keeps its trailing dot.
                return Arrays.asList("com.fenvetra.ee", "com.appdynamics", "java.lang", "java.util", "java.math", "com.google.common.collect.");
            }
        });
    }

}
