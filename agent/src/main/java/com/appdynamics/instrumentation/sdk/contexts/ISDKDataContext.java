package com.appdynamics.instrumentation.sdk.contexts;

/**
 * Where a data collector puts the values it collects: each key and value goes to the snapshot
 * and/or analytics data of the current transaction, as the collector asks.
 */
public interface ISDKDataContext {

    /**
     * Each call adds one key and value for the current transaction.
     */
    void storeData(String key, Object value);
}
