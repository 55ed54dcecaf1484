/*
 * Describes a named custom HTTP backend as four string-match conditions on host, port, URL and
 * query, and decides whether a call's host data falls under it. Each condition starts as
 * StringMatch.ALWAYS_MATCH, so a condition that is never set never rejects a call. Each setter
 * stores its condition and also appends a readable clause to a running display string, so the text
 * lists conditions in the order the setters were called. The converge flag is only carried here
 * for callers to read, and identity rests on the name alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.enums.EnumHelper;

public class CustomHTTPBackend {

    private String name;
    private StringMatch hostMatch;
    private StringMatch portMatch;
    private StringMatch urlMatch;
    private StringMatch queryMatch;

    /**
     * Grows with each setter call, so calling the same setter twice leaves both clauses in the
     * text while isMatch uses only the last match.
     */
    private StringBuilder displayString;
    private boolean converge;


    public CustomHTTPBackend(String name) {
        this.name = name;

        this.hostMatch = StringMatch.ALWAYS_MATCH;
        this.portMatch = StringMatch.ALWAYS_MATCH;
        this.urlMatch = StringMatch.ALWAYS_MATCH;
        this.queryMatch = StringMatch.ALWAYS_MATCH;

        this.displayString = new StringBuilder();
    }

    public String getName() {
        return name;
    }

    public void setHostMatch(StringMatch hostMatch) {
        this.hostMatch = hostMatch;
        appendCondition("Host", hostMatch);
    }

    /**
     * Clauses are joined with " and "; e.g. setting host and then port gives text like Host <type>
     * pattern and Port <type> pattern, where type is the lowercased name EnumHelper returns for
     * the match type. Returns the same shared builder.
     */
    private StringBuilder appendCondition(String match, StringMatch hostMatch) {
        if (displayString.length() > 0) {
            displayString.append(" and ");
        }
        return displayString.append(match)
                            .append(" <")
                            .append(EnumHelper.getName(hostMatch.getMatchType(),
                                                       hostMatch.getMatchType()).toLowerCase()).append("> ")
                            .append(hostMatch.getMatchPattern());
    }

    public void setPortMatch(StringMatch portMatch) {
        this.portMatch = portMatch;
        appendCondition("Port", portMatch);
    }

    public void setUrlMatch(StringMatch urlMatch) {
        this.urlMatch = urlMatch;
        appendCondition("Url", urlMatch);
    }

    public void setQueryMatch(StringMatch queryMatch) {
        this.queryMatch = queryMatch;
        appendCondition("Query", queryMatch);
    }

    public String getDisplayString() {
        return displayString.toString();
    }

    public boolean isConverge() {
        return converge;
    }

    public void setConverge(boolean converge) {
        this.converge = converge;
    }

    /**
     * All four conditions must pass, checked host first, and && stops at the first failure.
     */
    public boolean isMatch(HTTPHost httpHost) {
        return hostMatch.matchString(httpHost.getHost())
                && portMatch.matchString(httpHost.getPort())
                && urlMatch.matchString(httpHost.getUrl())
                && queryMatch.matchString(httpHost.getQuery());
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CustomHTTPBackend");
        sb.append("{name='").append(name).append('\'');
        sb.append("converge='").append(converge).append('\'');
        sb.append(", Match=").append(displayString);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Only the name is compared, so two backends with the same name but different conditions are
     * equal; hashCode below follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomHTTPBackend that = (CustomHTTPBackend) o;

        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
