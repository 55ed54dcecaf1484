package com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount;

/**
 * The configured state of heap allocation counting, as written in the agent configuration:
 * "none" (off), "on" (count allocations) or "trace" (trace allocations). Any other or a missing
 * value reads as NONE.
 */
public enum HeapAllocationState {
    NONE("none"),
    ON("on"),
    TRACE("trace");

    /**
     * The lower-case configuration token, also returned by toString.
     */
    private final String stringRepresentation;

    HeapAllocationState(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }

    /**
     * Case-insensitive and blank-tolerant; null or unknown values give NONE.
     */
    public static HeapAllocationState getHeapAllocationStateFor(String state) {
        if (state != null) {
            // Example: " On " trims to "On" and matches ON regardless of case.
            String trimmed = state.trim();
            for (HeapAllocationState value : values()) {
                if (value.stringRepresentation.equalsIgnoreCase(trimmed)) {
                    return value;
                }
            }
        }
        return NONE;
    }

    @Override
    public String toString() {
        // Returns the token (e.g. "trace"), not the constant name, so valueOf(toString()) throws
        // IllegalArgumentException; use getHeapAllocationStateFor to parse.
        return stringRepresentation;
    }
}
