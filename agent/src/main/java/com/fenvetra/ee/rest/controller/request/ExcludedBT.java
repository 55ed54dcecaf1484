/*
 * Identifies a business transaction the controller excludes, by its name and its entry point type
 * string. Two instances are equal when both fields match, with null matching only null. hashCode
 * is built from the same two fields, so instances can serve as set or map keys.
 */
package com.fenvetra.ee.rest.controller.request;

import java.io.Serializable;

/**
 * A business transaction the controller excludes from monitoring: its name and entry point type.
 */
public class ExcludedBT implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String entryPointTypeString;

    public ExcludedBT() {
    }

    public ExcludedBT(String name, String entryPointTypeString) {
        this.name = name;
        this.entryPointTypeString = entryPointTypeString;
    }

    public String getName() {
        return name;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExcludedBT)) {
            return false;
        }
        ExcludedBT that = (ExcludedBT) o;
        // Each field compares null-aware, so a null name matches only another null name.
        return (name == null ? that.name == null : name.equals(that.name))
                && (entryPointTypeString == null ? that.entryPointTypeString == null : entryPointTypeString.equals(that.entryPointTypeString));
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, so an instance with both fields null hashes to 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (entryPointTypeString == null ? 0 : entryPointTypeString.hashCode());
    }

    @Override
    public String toString() {
        return name + " (" + entryPointTypeString + ")";
    }
}
