/*
 * Identifies an agent node to a debugger by application, tier and node name, with equality and
 * hashing both taken from the "app/tier/node" string.
 */
package com.fenvetra.ee.agent.debug;

/**
 * An agent node as a debugger sees it: application, tier and node name.
 */
public class Node implements AgentDebugSerializable {

    private static final long serialVersionUID = 1L;

    private final String applicationName;
    private final String tierName;
    private final String nodeName;

    public Node(String applicationName, String tierName, String nodeName) {
        this.applicationName = applicationName;
        this.tierName = tierName;
        this.nodeName = nodeName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getTierName() {
        return tierName;
    }

    public String getNodeName() {
        return nodeName;
    }

    @Override
    public boolean equals(Object o) {
        // Two nodes are equal when their toString values match; hashCode uses the same string, so
        // equal nodes always hash alike.
        return o instanceof Node && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return applicationName + "/" + tierName + "/" + nodeName;
    }
}
