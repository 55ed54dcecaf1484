/*
 * Holds three MongoDB tuning values and keeps them current from the agent's configuration: whether
 * insert BSON is collected, the maximum BSON text length, and the maximum length of numbers in
 * BSON. registerConfigProperties subscribes this object to the three property names under
 * TransactionMonitoringService. After that, servicePropertyChanged updates the matching field
 * whenever one of them changes. Until registration, the defaults stay in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBConfiguration implements IServicePropertyListener, MongoDBConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBConfiguration");

    /**
     * The fields are volatile because the property callback writes them while other threads read
     * them through the getters without locking. The initial values are the defaults used until a
     * property arrives.
     */
    private volatile boolean insertBSONCollectionEnabled = false;
    private volatile int maxBsonLengthMongo = 200;
    private volatile int maxNumberLengthInBson = 100;

    @Inject
    public MongoDBConfiguration() {
    }

    public int getMaxBsonLengthMongo() {
        return maxBsonLengthMongo;
    }

    public boolean isInsertBSONCollectionEnabled() {
        return insertBSONCollectionEnabled;
    }

    public int getMaxNumberLengthInBson() {
        return maxNumberLengthInBson;
    }

    public void registerConfigProperties(IConfigManager configManager) {
        String[] propertyNames = new String[3];
        propertyNames[0] = "mongodb-collect-insert-bson";
        propertyNames[1] = "mongodb-max-bson-length";
        propertyNames[2] = "mongodb-bson-max-number-length";
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propertyNames, this);
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        if (propertyName.equals("mongodb-collect-insert-bson")) {
            boolean newValue = StringOperations.safeParseBoolean(newPropertyValue, false);
            if (this.insertBSONCollectionEnabled != newValue) {
                logger.info("Setting " + propertyName + " to " + newValue);
                this.insertBSONCollectionEnabled = newValue;
            }
        } else if (propertyName.equals("mongodb-max-bson-length")) {
            // 200 is supplied as the fallback for an unparsable value. A negative value such as -5
            // fails the check and keeps the current limit, while 0 is accepted.
            int newValue = StringOperations.safeParseInteger(newPropertyValue, 200);
            if (this.maxBsonLengthMongo != newValue && newValue >= 0) {
                logger.info("Setting " + propertyName + " to " + newValue);
                this.maxBsonLengthMongo = newValue;
            }
        } else if (propertyName.equals("mongodb-bson-max-number-length")) {
            // Same rule as the BSON length, with 100 as the fallback, so -1 is ignored and 0 is
            // kept.
            int newValue = StringOperations.safeParseInteger(newPropertyValue, 100);
            if (this.maxNumberLengthInBson != newValue && newValue >= 0) {
                logger.info("Setting " + propertyName + " to " + newValue);
                this.maxNumberLengthInBson = newValue;
            }
        }
    }
}
