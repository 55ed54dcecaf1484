/*
 * Named error-page rule that pairs a name with a StringMatch. isMatch reports whether a request
 * URI satisfies the rule by delegating to StringMatch.matchString, and the name identifies which
 * rule matched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class ErrorPageConfig {

    private String name;
    private StringMatch match;

    public ErrorPageConfig(String name, StringMatch match) {
        this.name = name;
        this.match = match;
    }

    public String getName() {
        return name;
    }

    public StringMatch getMatch() {
        return match;
    }

    /**
     * The match must be non-null, because the constructor does not check it.
     */
    public boolean isMatch(String uri) {
        return match.matchString(uri);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ErrorPageConfig");
        sb.append("[name='").append(name).append('\'');
        sb.append(", match=").append(match);
        sb.append(']');
        return sb.toString();
    }
}
