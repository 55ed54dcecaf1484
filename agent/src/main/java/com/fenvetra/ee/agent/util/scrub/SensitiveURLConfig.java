/*
 * Holds one URL scrubbing rule: which delimiter-separated segment positions to act on, the
 * delimiter, a URL match filter built from a filter type and pattern, and an optional compiled
 * query parameter regex. The parser in this package builds instances and sorts them by the
 * filter's match type. All fields are final, and equals and hashCode cover all four, treating a
 * null delimiter or pattern as a value of its own.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.Set;
import java.util.regex.Pattern;

public class SensitiveURLConfig {

    /**
     * The parser passes an empty set when the segment attribute is blank; it must be non-null
     * because equals and hashCode dereference it without a check.
     */
    private final Set<Integer> segments;
    private final String delimiter;
    private final StringMatchBoot urlMatchFilter;
    private final Pattern queryParamPattern;

    public SensitiveURLConfig(final Set<Integer> segments,
                              final String delimiter,
                              final String urlMatchFilterStr,
                              final String urlMatchPatternStr,
                              final String queryParamPatternString) {
        this.segments = segments;
        this.delimiter = delimiter;

        // The parser passes an empty pattern string here when the filter type is NOT_EMPTY.
        this.urlMatchFilter = new StringMatchBoot(urlMatchFilterStr, urlMatchPatternStr);

        // A null string leaves the pattern null, which the parser uses for rules that redact no
        // query params; Pattern.compile throws PatternSyntaxException, an
        // IllegalArgumentException, on a bad regex, so the parser logs and skips that filter.
        if (queryParamPatternString != null) {
            this.queryParamPattern = Pattern.compile(queryParamPatternString);
        } else {
            this.queryParamPattern = null;
        }
    }

    public Set<Integer> getSegments() {
        return segments;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public StringMatchBoot getUrlMatchFilter() {
        return urlMatchFilter;
    }

    public Pattern getQueryParamPattern() {
        return queryParamPattern;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SensitiveURLConfig that = (SensitiveURLConfig) o;
        if (!segments.equals(that.segments)) {
            return false;
        }
        if (delimiter != null ? !delimiter.equals(that.delimiter) : that.delimiter != null) {
            return false;
        }
        if (!urlMatchFilter.equals(that.getUrlMatchFilter())) {
            return false;
        }

        if (queryParamPattern != null ? !queryParamPattern.equals(that.queryParamPattern) : that.queryParamPattern != null) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "SensitiveURLConfig{" +
                "segments=" + segments +
                ", delimiter='" + delimiter + '\'' +
                ", urlMatchFilter=" + urlMatchFilter +
                ", queryParamPattern=" + queryParamPattern +
                '}';
    }

    @Override
    public int hashCode() {
        int result = segments.hashCode();
        // Null fields contribute 0, matching how equals treats two nulls as equal.
        result = 31 * result + (delimiter != null ? delimiter.hashCode() : 0);
        result = 31 * result + urlMatchFilter.hashCode();
        result = 31 * result + (queryParamPattern != null ? queryParamPattern.hashCode() : 0);
        return result;
    }
}
