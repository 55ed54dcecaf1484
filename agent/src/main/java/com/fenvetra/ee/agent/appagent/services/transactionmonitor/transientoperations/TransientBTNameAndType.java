/*
 * Mutable holder for a BT name and its entry point type, with a toString that prints both fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

/**
 * No equals or hashCode is defined, so two instances with the same values stay distinct as map
 * keys.
 */
public class TransientBTNameAndType {
    private String name;
    private String entryPointType;

    public TransientBTNameAndType(String name, String entryPointType) {
        this.name = name;
        this.entryPointType = entryPointType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(String entryPointType) {
        this.entryPointType = entryPointType;
    }

    @Override
    public String toString() {
        return "TransientBTNameAndType{" +
                "name='" + name + '\'' +
                ", entryPointType='" + entryPointType + '\'' +
                '}';
    }
}
