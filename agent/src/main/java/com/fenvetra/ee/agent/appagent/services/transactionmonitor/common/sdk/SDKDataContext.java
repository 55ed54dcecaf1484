package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.contexts.ISDKDataContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-thread collection of the data a plugin stores during one callback; the dispatcher reads it
 * with getDataMap, hands it to the snapshot or analytics, and clears it. Insertion order is kept,
 * so snapshot details list values in the order the plugin stored them.
 */
public class SDKDataContext implements ISDKDataContext {

    private final Map<String, Object> dataMap = new LinkedHashMap<String, Object>();

    @Override
    public void storeData(String key, Object value) {
        // A null key is dropped without notice; a null value under a non-null key is stored.
        if (key != null) {
            dataMap.put(key, value);
        }
    }

    public Map<String, Object> getDataMap() {
        // Returns the live map rather than a copy, so clear() also empties the map a caller is
        // holding.
        return dataMap;
    }

    public void clear() {
        dataMap.clear();
    }
}
