/*
 * Holds the maximum statement length that Couchbase snapshots capture, as a node property that can
 * change at runtime. The constructor registers the instance with the config manager, which then
 * passes new property text to changeProperty. Readers get the current value through
 * getMaxStatementLengthCouchbase.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "CouchbaseConfiguration")
public class CouchbaseConfiguration implements CouchbaseExitConstants {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.couchbase.CouchbaseConfiguration");

    /**
     * Volatile so that a value written by the property listener is seen by reading threads without
     * locking. It starts at the default of 500.
     */
    private volatile int maxStatementLengthCouchbase = DEFAULT_MAX_STATEMENT_LENGTH;

    @Inject
    public CouchbaseConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public int getMaxStatementLengthCouchbase() {
        return maxStatementLengthCouchbase;
    }

    @NodeProperty(key = CouchbaseExitConstants.COUCHBASE_MAX_STATEMENT_LENGTH_PROPERTY_KEY,
            defaultValue = "" + DEFAULT_MAX_STATEMENT_LENGTH,
            description = "property to change maximum statement length captured in snapshot for couchbase query and" +
                    "analytics request")
    public void changeProperty(String newPropertyValue) {
        // Text that cannot be parsed falls back to the default of 500.
        int newValue = StringOperations.safeParseInteger(newPropertyValue, DEFAULT_MAX_STATEMENT_LENGTH);

        // Negative values are ignored and the old value is kept, and an unchanged value skips the
        // log line. For example, "-1" keeps the current value and "0" sets it to 0.
        if (maxStatementLengthCouchbase != newValue && newValue >= 0) {
            logger.info("Setting " + CouchbaseExitConstants.COUCHBASE_MAX_STATEMENT_LENGTH_PROPERTY_KEY + " to " +
                    newValue);

            maxStatementLengthCouchbase = newValue;
        }
    }

}
