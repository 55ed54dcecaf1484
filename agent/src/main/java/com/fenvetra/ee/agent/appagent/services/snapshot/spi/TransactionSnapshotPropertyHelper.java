package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

import static com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty.ENABLED_PROP_VALUE;
import static com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty.FULL_DISABLE_PROP_VALUE;
import static com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty.PARTIAL_DISABLE_PROP_VALUE;

import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty.Config3WayValue;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Abstract only so it is not instantiated; it holds only static methods.
 */
public abstract class TransactionSnapshotPropertyHelper
{
    /**
     * Get the configuration value for options that have three possible values
     * 
     * @param externalName Value from configuration
     * @param defaultValue Default value if string cannot be recognized
     * 
     * @return the corresponding option value.
     */
    public static Config3WayValue get3WayConfigValue(String externalName, Config3WayValue defaultValue)
    {

        // Matching ignores case, so "TRUE" and "Full-Disable" are both accepted; the checks are
        // exclusive, so their order does not matter.
        if (StringOperations.eqIgnoresCase(ENABLED_PROP_VALUE, externalName))
        {
            return Config3WayValue.ENABLED;
        }
        else if(StringOperations.eqIgnoresCase(PARTIAL_DISABLE_PROP_VALUE, externalName))
        {
            return Config3WayValue.PARTIAL_DISABLE;
        }
        else if(StringOperations.eqIgnoresCase(FULL_DISABLE_PROP_VALUE, externalName))
        {
            return Config3WayValue.FULL_DISABLE;
        }
        else
        {
            // Null, empty or misspelled input falls back here silently, with nothing reported, and
            // a null default gives a null result.
            return defaultValue;
        }
    }
}
