/*
 * Lists the three property keys, destination-id, broker-host and broker-name, under which
 * BrokerBackendResolver records the values that tell one broker exit call's backend from another.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

/**
 * Identifying properties that identify uniquely an exit call.
 */
public enum BrokerBackendIdentifyingProperties {

    DESTINATION_ID("destination-id"),
    BROKER_HOST("broker-host"),
    BROKER_NAME("broker-name");

    private final String key;

    BrokerBackendIdentifyingProperties(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
