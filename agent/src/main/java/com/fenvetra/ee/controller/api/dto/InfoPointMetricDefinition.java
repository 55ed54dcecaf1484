/*
 * Describes one custom metric of an information point: an id, a name, a time rollup type and the
 * gatherer config that supplies its value. deepCopy gives a copy with its own gatherer config, so
 * changing that config on the copy leaves the original's config untouched. Equality and hashing
 * cover all four fields, including metricId.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * A custom metric of an information point: the value gathered by methodDataGathererConfig, reported under name and rolled up over time as metricTimeRollupType says.
 */
public class InfoPointMetricDefinition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 when not set. equals compares it, so two definitions with the same name and
     * settings but different ids are not equal.
     */
    private long metricId;
    private String name;
    private MetricTimeRollupType metricTimeRollupType;
    private MethodInvocationDataGathererConfig methodDataGathererConfig;

    public InfoPointMetricDefinition() {
    }

    public long getMetricId() {
        return metricId;
    }

    public void setMetricId(long metricId) {
        this.metricId = metricId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetricTimeRollupType getMetricTimeRollupType() {
        return metricTimeRollupType;
    }

    public void setMetricTimeRollupType(MetricTimeRollupType metricTimeRollupType) {
        this.metricTimeRollupType = metricTimeRollupType;
    }

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public void setMethodDataGathererConfig(MethodInvocationDataGathererConfig methodDataGathererConfig) {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }

    /** Copy whose gatherer config is a copy too. */
    public InfoPointMetricDefinition deepCopy() {
        // Copies the fields one by one through setters, so any field added to this class also has
        // to be added here, or copies will lack it.
        InfoPointMetricDefinition copy = new InfoPointMetricDefinition();
        copy.setMetricId(metricId);
        copy.setName(name);
        // The rollup type reference is shared between the original and the copy, not copied.
        copy.setMetricTimeRollupType(metricTimeRollupType);
        // A null gatherer config stays null instead of failing; otherwise the config's own
        // deepCopy supplies a separate object.
        copy.setMethodDataGathererConfig(methodDataGathererConfig == null ? null : methodDataGathererConfig.deepCopy());
        return copy;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class rather than instanceof, so subclass instances never match
        // and equals stays symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        InfoPointMetricDefinition that = (InfoPointMetricDefinition) o;
        return metricId == that.metricId
                && java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(metricTimeRollupType, that.metricTimeRollupType)
                && java.util.Objects.equals(methodDataGathererConfig, that.methodDataGathererConfig);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Long.hashCode XORs the id's high and low halves. For example, id 5 with every other
        // field null gives 527 * 31 + 5 = 16342, then 506602, and finally 15704662.
        result = 31 * result + java.util.Objects.hashCode(metricId);
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(metricTimeRollupType);
        result = 31 * result + java.util.Objects.hashCode(methodDataGathererConfig);
        return result;
    }

    @Override
    public String toString() {
        // The gatherer config appears through its own toString, and a null config prints as null.
        return "InfoPointMetricDefinition{" + "metricId=" + metricId + ", name=" + name + ", metricTimeRollupType=" + metricTimeRollupType + ", methodDataGathererConfig=" + methodDataGathererConfig + "}";
    }
}
