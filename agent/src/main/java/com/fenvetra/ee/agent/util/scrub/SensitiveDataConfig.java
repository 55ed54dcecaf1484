/*
 * Describes one sensitive-data filter: the data categories it applies to, a StringMatch for names,
 * and an optional redaction Pattern. The constructor lower-cases the match pattern in place, so
 * the StringMatch the caller passed in is changed too. Equality and hashing consider only
 * appliesTo and stringMatch, so two filters that differ only in redaction pattern count as equal.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Set;
import java.util.regex.Pattern;

public class SensitiveDataConfig {

    /**
     * Data categories a filter can cover; SensitiveDataConfigParser maps the data-collectors token
     * to both HTTP_HEADERS and HTTP_COOKIES.
     */
    public enum Type {
        SYSTEM_PROPERTIES,
        ENVIRONMENT_VARIABLES,
        JMX_MBEANS,
        HTTP_HEADERS,
        HTTP_COOKIES
    }

    private final Set<Type> appliesTo;
    private final StringMatch stringMatch;
    private final Pattern redactionPattern;

    public SensitiveDataConfig(Set<Type> appliesTo, StringMatch stringMatch, Pattern redactionPattern) {
        this.appliesTo = CollectionHelper.createUnmodifiableSet(appliesTo);

        this.stringMatch = stringMatch;
        this.redactionPattern = redactionPattern;
        // A null pattern is left as it is. toLowerCase without a Locale argument uses the JVM's
        // default locale.
        if (stringMatch.getMatchPattern() != null) {
            String lowerCaseMatchPattern = stringMatch.getMatchPattern().toLowerCase();
            this.stringMatch.setMatchPattern(lowerCaseMatchPattern);
        }
    }

    public Set<Type> getAppliesTo() {
        return appliesTo;
    }

    public StringMatch getStringMatch() {
        return stringMatch;
    }

    public Pattern getRedactionPattern() {
        return redactionPattern;
    }

    /**
     * redactionPattern is left out, which also avoids Pattern's identity-based equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SensitiveDataConfig that = (SensitiveDataConfig) o;

        if (appliesTo != null ? !appliesTo.equals(that.appliesTo) : that.appliesTo != null) {
            return false;
        }
        if (stringMatch != null ? !stringMatch.equals(that.stringMatch) : that.stringMatch != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects get equal hashes.
        int result = appliesTo != null ? appliesTo.hashCode() : 0;
        result = 31 * result + (stringMatch != null ? stringMatch.hashCode() : 0);
        return result;
    }
}
