package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.Auditing;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps the data a transformer produced only when it passes the match (an inverse match in the
 * match itself drops matching data instead).
 */
public class ObjectDataFilter implements SingularitySerializable, Auditing {

    private static final long serialVersionUID = 1L;

    private StringMatch match;

    public ObjectDataFilter() {
    }

    public ObjectDataFilter(StringMatch match) {
        this.match = match;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    /** True when data passes: no match configured, or the match accepts it. */
    public boolean accept(String data) {
        return match == null || match.matchString(data);
    }

    @Override
    public Map<String, Object> toAuditMap() {
        Map<String, Object> map = new TreeMap<String, Object>();
        if (match != null) {
            // The match is audited as its toString text, not as nested change events.
            map.put("match", match.toString());
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        // There is no exact class check, only instanceof. Two filters without a match are equal,
        // and hashCode returns 0 for both.
        return o instanceof ObjectDataFilter && Objects.equals(match, ((ObjectDataFilter) o).match);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(match);
    }

    @Override
    public String toString() {
        return "ObjectDataFilter{match=" + match + "}";
    }
}
