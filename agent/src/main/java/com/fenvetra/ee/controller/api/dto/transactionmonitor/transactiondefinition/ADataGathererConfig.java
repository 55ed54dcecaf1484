package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A data collector configuration: its name and whether the data goes to analytics, to APM (snapshots), or both.
 * In JSON an instance carries its class name (property "@class"), so the concrete type is
 * restored when it is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class ADataGathererConfig extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * JSON carries the class name, so moving or renaming a subclass stops JSON written earlier
     * from being read back as that type.
     */
    private String name;
    private boolean enabledForAnalytics;
    /**
     * APM is on and analytics off by default, so a new config sends data to APM only.
     */
    private boolean enabledForApm = true;

    public ADataGathererConfig() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabledForAnalytics() {
        return enabledForAnalytics;
    }

    public void setEnabledForAnalytics(boolean enabledForAnalytics) {
        this.enabledForAnalytics = enabledForAnalytics;
    }

    public boolean isEnabledForApm() {
        return enabledForApm;
    }

    public void setEnabledForApm(boolean enabledForApm) {
        this.enabledForApm = enabledForApm;
    }

    @Override
    public String toString() {
        return "ADataGathererConfig{" + "name=" + name + ", enabledForAnalytics=" + enabledForAnalytics + ", enabledForApm=" + enabledForApm + "}";
    }
}
