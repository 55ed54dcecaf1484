/*
 * Holds a timestamp with two collections, custom exit point definitions and backend discovery
 * configs, as a value object whose equality, hash code and string form are built from all three
 * fields. No field is validated, and either collection may stay null.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.annotations.UseList;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;

import java.util.Collection;

@GenProto
public class CustomExitPointDefinitons implements SingularitySerializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    @FieldPosition(2)
    private long timestamp;
    @FieldPosition(3)
    @UseList(type = "CustomExitPointDefinition")
    private Collection<CustomExitPointDefinition> definitions = null;
    /**
     * Left null unless set; the two-argument constructor never assigns it, so objects built that
     * way hold null here.
     */
    @FieldPosition(4)
    @UseList(type = "BackendDiscoveryConfig")
    private Collection<BackendDiscoveryConfig> backendConfigs = null;

    public CustomExitPointDefinitons() {
    }

    public CustomExitPointDefinitons(long timestamp, Collection<CustomExitPointDefinition> definitions) {
        this.timestamp = timestamp;
        this.definitions = definitions;
    }

    /**
     * Copies the timestamp and the two collection references from defs, so the new object and defs
     * share the same collection instances; a null defs throws NullPointerException at the first
     * getter call.
     */
    public CustomExitPointDefinitons(CustomExitPointDefinitons defs) {
        setTimestamp(defs.getTimestamp());
        setDefinitions(defs.definitions);
        setBackendConfigs(defs.backendConfigs);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<CustomExitPointDefinition> getDefinitions() {
        return definitions;
    }

    public void setDefinitions(Collection<CustomExitPointDefinition> configs) {
        this.definitions = configs;
    }

    public Collection<BackendDiscoveryConfig> getBackendConfigs() {
        return backendConfigs;
    }

    public void setBackendConfigs(Collection<BackendDiscoveryConfig> configs) {
        this.backendConfigs = configs;
    }

    @Override
    public String toString() {
        return "CustomExitPointDefinitons{" +
                "timestamp=" + timestamp +
                ", definitions=" + definitions +
                ", backendConfigs=" + backendConfigs +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() instead of using instanceof means an instance of a subclass is
        // never equal to an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        CustomExitPointDefinitons that = (CustomExitPointDefinitons) o;

        if (timestamp != that.timestamp) return false;
        if (definitions != null ? !definitions.equals(that.definitions) : that.definitions != null) return false;
        return backendConfigs != null ? backendConfigs.equals(that.backendConfigs) : that.backendConfigs == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into an int by XORing its high half into its low half;
        // 0x100000001 gives 0x100000000, which casts to 0. Null collections add 0, matching the
        // null handling in equals.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (definitions != null ? definitions.hashCode() : 0);
        result = 31 * result + (backendConfigs != null ? backendConfigs.hashCode() : 0);
        return result;
    }
}
