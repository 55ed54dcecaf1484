package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Business transaction discovery session settings: the transaction detection configurations to try
 * (one per entry point type) and, for class browsing, the class to look at.
 */
public class TransientBTDiscoveryConfig extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;

    private TransactionMatchPointConfig[] configurations;

    private String targetClassName;

    /**
     * Transient, so it is not serialized and is null after deserialization. getConfigMap rebuilds
     * it on first use.
     */
    private transient Map<String, TransactionMatchPointConfig> configMap;

    public TransactionMatchPointConfig[] getConfigurations() {
        return configurations;
    }

    public void setConfigurations(TransactionMatchPointConfig[] configurations) {
        this.configurations = configurations;
        // Drops the cached index so the next getConfigMap builds it from the new array. Changing
        // elements of the old array in place does not clear it.
        this.configMap = null;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    public void setTargetClassName(String targetClassName) {
        this.targetClassName = targetClassName;
    }

    /**
     * Indexes the configurations by entry point type (the first one of a type wins; those without
     * a type are left out).
     */
    public void initializeConfigMap() {
        // LinkedHashMap keeps the order of the configurations array, so iterating the map follows
        // that order.
        Map<String, TransactionMatchPointConfig> map = new LinkedHashMap<String, TransactionMatchPointConfig>();
        if (configurations != null) {
            for (TransactionMatchPointConfig config : configurations) {
                // Null entries are skipped rather than failing the whole build.
                if (config != null && config.getEntryPointTypeString() != null && !map.containsKey(config.getEntryPointTypeString())) {
                    map.put(config.getEntryPointTypeString(), config);
                }
            }
        }
        this.configMap = map;
    }

    /** The configurations by entry point type; built on first use. */
    public Map<String, TransactionMatchPointConfig> getConfigMap() {
        if (configMap == null) {
            initializeConfigMap();
        }
        return configMap;
    }

    @Override
    public String toString() {
        return "TransientBTDiscoveryConfig{" + super.toString() + ", targetClassName=" + targetClassName
                + ", configurations=" + Arrays.toString(configurations) + "}";
    }
}
