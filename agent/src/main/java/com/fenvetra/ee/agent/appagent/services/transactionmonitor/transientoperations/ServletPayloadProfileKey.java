package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

/**
 * The key of one profiled servlet payload item during a live mode profiling session: the item's
 * name (URL, parameter, header, ...) and the value seen for it. Both may be null.
 */
public final class ServletPayloadProfileKey {

    private final String name;
    private final String value;

    public ServletPayloadProfileKey(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServletPayloadProfileKey that = (ServletPayloadProfileKey) o;
        // Nulls compare equal only to nulls, so ("port", null) and ("port", "null") are different
        // keys even though toString prints both as "port=null".
        return (name == null ? that.name == null : name.equals(that.name))
                && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // A null part hashes as 0, matching equals. The name is multiplied by 31, so swapping name
        // and value usually changes the hash.
        return 31 * (name == null ? 0 : name.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
