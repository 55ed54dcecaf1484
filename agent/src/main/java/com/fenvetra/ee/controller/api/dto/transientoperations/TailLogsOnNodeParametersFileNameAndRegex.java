/*
 * Names one log file by its full path, together with the regular expression its lines are matched
 * against. Equality and hashing go by both strings, so two entries with the same path and regex
 * count as one in hash-based sets.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A log file to tail and the regular expression its lines must match.
 */
public class TailLogsOnNodeParametersFileNameAndRegex implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String fullFileNameWithPath;
    /**
     * Kept as a string only. It is neither compiled nor checked here, so a malformed pattern shows
     * up only where it is used.
     */
    private String regex;

    public TailLogsOnNodeParametersFileNameAndRegex() {
    }

    public TailLogsOnNodeParametersFileNameAndRegex(String fullFileNameWithPath, String regex) {
        this.fullFileNameWithPath = fullFileNameWithPath;
        this.regex = regex;
    }

    public String getFullFileNameWithPath() {
        return fullFileNameWithPath;
    }

    public void setFullFileNameWithPath(String fullFileNameWithPath) {
        this.fullFileNameWithPath = fullFileNameWithPath;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares getClass rather than using instanceof, so a subclass instance never equals this
        // type and equals stays symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TailLogsOnNodeParametersFileNameAndRegex that = (TailLogsOnNodeParametersFileNameAndRegex) o;
        return java.util.Objects.equals(fullFileNameWithPath, that.fullFileNameWithPath)
                && java.util.Objects.equals(regex, that.regex);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for null, so an entry with both fields null hashes to 31 * (31
        // * 17) = 16337, which matches any equal entry.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(fullFileNameWithPath);
        result = 31 * result + java.util.Objects.hashCode(regex);
        return result;
    }

    @Override
    public String toString() {
        return "TailLogsOnNodeParametersFileNameAndRegex{" + "fullFileNameWithPath=" + fullFileNameWithPath + ", regex=" + regex + "}";
    }
}
