/*
 * Turns automatic discovery of service endpoints on or off for one entry point type and holds the
 * naming rules for what is discovered. Its equals and hashCode use exactly enabled,
 * entryPointTypeString and discoveryConfig, and nothing else.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

/**
 * Automatic service endpoint discovery for one entry point type: whether it is on and how discovered endpoints are named.
 */
public class ServiceEndpointMatchConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts false, so discovery stays off for a config built with the no-argument constructor
     * until setEnabled(true) is called.
     */
    private boolean enabled;
    private String entryPointTypeString;
    /**
     * May be null. equals then matches only another null, and hashCode adds 0 for it.
     */
    private DiscoveryNamingConfig discoveryConfig;

    public ServiceEndpointMatchConfig() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    public DiscoveryNamingConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public void setDiscoveryConfig(DiscoveryNamingConfig discoveryConfig) {
        this.discoveryConfig = discoveryConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ServiceEndpointMatchConfig that = (ServiceEndpointMatchConfig) o;
        return enabled == that.enabled
                && java.util.Objects.equals(entryPointTypeString, that.entryPointTypeString)
                && java.util.Objects.equals(discoveryConfig, that.discoveryConfig);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // At this step true adds 1231 and false adds 1237, so configs that differ only in enabled
        // get different hashes.
        result = 31 * result + java.util.Objects.hashCode(enabled);
        result = 31 * result + java.util.Objects.hashCode(entryPointTypeString);
        result = 31 * result + java.util.Objects.hashCode(discoveryConfig);
        return result;
    }

    @Override
    public String toString() {
        return "ServiceEndpointMatchConfig{" + "enabled=" + enabled + ", entryPointTypeString=" + entryPointTypeString + ", discoveryConfig=" + discoveryConfig + "}";
    }
}
