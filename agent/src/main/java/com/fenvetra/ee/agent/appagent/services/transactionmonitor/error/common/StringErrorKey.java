package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;

/**
 * The key of an error identified by a string (logger message errors, HTTP error codes, error
 * pages): two keys are equal when their strings are equal; a null string equals only a null
 * string.
 */
public class StringErrorKey implements ErrorKey {

    private final String key;

    public StringErrorKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StringErrorKey)) {
            return false;
        }
        String other = ((StringErrorKey) o).key;
        return key == null ? other == null : key.equals(other);
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, which agrees with equals treating two null keys as equal.
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return "StringErrorKey{key='" + key + "'}";
    }
}
