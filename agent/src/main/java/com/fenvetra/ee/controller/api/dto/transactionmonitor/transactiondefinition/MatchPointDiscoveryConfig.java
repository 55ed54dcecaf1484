/*
 * Holds the discovery settings for one entry point type. The naming scheme lives only in memory,
 * the properties map is kept non-null through its setter, and the other fields are stored as
 * given. Nothing here applies the settings; it only carries them.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Automatic discovery of one entry point type: whether it is on, the naming scheme (an agent side
 * object, not serialized) with its properties, the naming config as the controller sends it, the
 * excludes and the discovery resolution.
 */
public class MatchPointDiscoveryConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;

    /**
     * Because the field is transient, Java serialization skips it, so a deserialized copy has a
     * null naming scheme until one is set again. It is typed Object, so callers cast it back to
     * whatever they stored.
     */
    private transient Object namingScheme;

    private ExcludeRule[] excludes;

    private DiscoveryNamingConfig namingConfig;

    /**
     * Starts as an empty map. The getter returns this same map, so entries put through it change
     * the config.
     */
    private Map<String, String> namingSchemeProperties = new HashMap<String, String>();

    private String discoveryResolution;

    public MatchPointDiscoveryConfig() {
    }

    /**
     * Leaves namingConfig and discoveryResolution null and the properties map empty.
     */
    public MatchPointDiscoveryConfig(boolean enabled, Object namingScheme, ExcludeRule[] excludes) {
        this.enabled = enabled;
        this.namingScheme = namingScheme;
        this.excludes = excludes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Object getNamingScheme() {
        return namingScheme;
    }

    public void setNamingScheme(Object namingScheme) {
        this.namingScheme = namingScheme;
    }

    public ExcludeRule[] getExcludes() {
        return excludes;
    }

    public void setExcludes(ExcludeRule[] excludes) {
        this.excludes = excludes;
    }

    public DiscoveryNamingConfig getNamingConfig() {
        return namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    /** Never null; a null map set here reads back as empty. */
    public Map<String, String> getNamingSchemeProperties() {
        return namingSchemeProperties;
    }

    public void setNamingSchemeProperties(Map<String, String> namingSchemeProperties) {
        // A non-null map is kept by reference, not copied.
        this.namingSchemeProperties = namingSchemeProperties == null
                ? new HashMap<String, String>() : namingSchemeProperties;
    }

    public String getDiscoveryResolution() {
        return discoveryResolution;
    }

    public void setDiscoveryResolution(String discoveryResolution) {
        this.discoveryResolution = discoveryResolution;
    }

    @Override
    public String toString() {
        // Leaves out the naming scheme; excludes print through ExcludeRule.toString, or as null
        // when unset.
        return "MatchPointDiscoveryConfig{enabled=" + enabled + ", namingConfig=" + namingConfig
                + ", namingSchemeProperties=" + namingSchemeProperties + ", excludes="
                + Arrays.toString(excludes) + ", discoveryResolution=" + discoveryResolution + "}";
    }
}
