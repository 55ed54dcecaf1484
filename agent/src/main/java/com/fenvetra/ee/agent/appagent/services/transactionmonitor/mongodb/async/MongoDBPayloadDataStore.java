/*
 * Wraps one payload object as request data store metadata, so one interceptor can leave a value in
 * the current transaction for another to read back.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;

public class MongoDBPayloadDataStore implements RequestDataStoreMetadata{

    private final Object payload;

    public MongoDBPayloadDataStore(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }
}
