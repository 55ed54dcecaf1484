/*
 * A data gatherer config that pairs a method definition with an array of method invocation
 * gatherer configs, both held by reference. equals() and hashCode() use only these two fields and
 * do not call the superclass versions. Any state held in ADataGathererConfig therefore has no
 * effect on equality.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Collects data from invocations of a method: the method and the gatherers of its values.
 */
public class POJODataGathererConfig extends ADataGathererConfig {

    private static final long serialVersionUID = 1L;

    private POJOMethodDefinition definition;
    /**
     * Stored and returned without copying; changing its elements later changes equality and the
     * hash code.
     */
    private MethodInvocationDataGathererConfig[] methodDataGathererConfigs;

    public POJODataGathererConfig() {
    }

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(POJOMethodDefinition definition) {
        this.definition = definition;
    }

    public MethodInvocationDataGathererConfig[] getMethodDataGathererConfigs() {
        return methodDataGathererConfigs;
    }

    public void setMethodDataGathererConfigs(MethodInvocationDataGathererConfig[] methodDataGathererConfigs) {
        this.methodDataGathererConfigs = methodDataGathererConfigs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact runtime class, so an instance of a subclass never equals an instance
        // of this class.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        POJODataGathererConfig that = (POJODataGathererConfig) o;
        return java.util.Objects.equals(definition, that.definition)
                && java.util.Arrays.equals(methodDataGathererConfigs, that.methodDataGathererConfigs);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(definition);
        // Arrays.hashCode mixes in each element's hash in order, so the same gatherers in a
        // different order give a different result.
        result = 31 * result + java.util.Arrays.hashCode(methodDataGathererConfigs);
        return result;
    }

    @Override
    public String toString() {
        return "POJODataGathererConfig{" + "definition=" + definition + ", methodDataGathererConfigs=" + java.util.Arrays.toString(methodDataGathererConfigs) + "}";
    }
}
