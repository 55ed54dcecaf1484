/*
 * Extends the standard regex MatchResult with access by group name: all groups in order, a
 * name-to-text map, and the text and start/end offsets of one named group.
 */
package com.fenvetra.ee.agent.appagent.parser.regexp;

import java.util.List;
import java.util.Map;

public interface MatchResult extends java.util.regex.MatchResult {
    public List<String> orderedGroups();

    public Map<String, String> namedGroups();

    public String group(String groupName);

    public int start(String groupName);

    public int end(String groupName);
}
