/*
 * Holds one reregistration instruction as nine plain fields, each with a getter and setter, plus
 * value-style equals, hashCode and toString over all of them. Nothing is validated or derived:
 * every setter stores its argument as given. A ticket whose moveNode is false may still carry new
 * names, and callers decide how to read the current and new names.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * The controller's instruction to register the node again, possibly under another application, tier or node name (a node move).
 */
public class ReregisterNodeTicket implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identifies the node. Like the other fields, it stays at its Java default (0, false or null)
     * until a setter runs, because the no-argument constructor assigns nothing.
     */
    private long nodeId;
    private boolean moveNode;
    /**
     * The current* and new* fields form three pairs (application, component and node name), each
     * pair naming the same level before and after reregistration.
     */
    private String currentApplicationName;
    private String currentComponentName;
    private String currentNodeName;
    private String newApplicationName;
    private String newComponentName;
    private String newNodeName;
    private String nodeUniqueLocalId;

    public ReregisterNodeTicket() {
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isMoveNode() {
        return moveNode;
    }

    public void setMoveNode(boolean moveNode) {
        this.moveNode = moveNode;
    }

    public String getCurrentApplicationName() {
        return currentApplicationName;
    }

    public void setCurrentApplicationName(String currentApplicationName) {
        this.currentApplicationName = currentApplicationName;
    }

    public String getCurrentComponentName() {
        return currentComponentName;
    }

    public void setCurrentComponentName(String currentComponentName) {
        this.currentComponentName = currentComponentName;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getNewApplicationName() {
        return newApplicationName;
    }

    public void setNewApplicationName(String newApplicationName) {
        this.newApplicationName = newApplicationName;
    }

    public String getNewComponentName() {
        return newComponentName;
    }

    public void setNewComponentName(String newComponentName) {
        this.newComponentName = newComponentName;
    }

    public String getNewNodeName() {
        return newNodeName;
    }

    public void setNewNodeName(String newNodeName) {
        this.newNodeName = newNodeName;
    }

    public String getNodeUniqueLocalId() {
        return nodeUniqueLocalId;
    }

    public void setNodeUniqueLocalId(String nodeUniqueLocalId) {
        this.nodeUniqueLocalId = nodeUniqueLocalId;
    }

    /**
     * Two tickets are equal only when their runtime classes match exactly and all nine fields
     * agree, so a subclass instance never equals a base instance. Objects.equals makes two null
     * names count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ReregisterNodeTicket that = (ReregisterNodeTicket) o;
        return nodeId == that.nodeId
                && moveNode == that.moveNode
                && java.util.Objects.equals(currentApplicationName, that.currentApplicationName)
                && java.util.Objects.equals(currentComponentName, that.currentComponentName)
                && java.util.Objects.equals(currentNodeName, that.currentNodeName)
                && java.util.Objects.equals(newApplicationName, that.newApplicationName)
                && java.util.Objects.equals(newComponentName, that.newComponentName)
                && java.util.Objects.equals(newNodeName, that.newNodeName)
                && java.util.Objects.equals(nodeUniqueLocalId, that.nodeUniqueLocalId);
    }

    /**
     * Folds the same nine fields in declaration order with the 31 multiplier, which keeps it
     * consistent with equals. Example: nodeId 5, moveNode true and all strings null give 17*31+5 =
     * 532, then 532*31+1231 = 17723, since Boolean.hashCode(true) is 1231. Each null string then
     * adds 0 after the multiply by 31.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(nodeId);
        result = 31 * result + java.util.Objects.hashCode(moveNode);
        result = 31 * result + java.util.Objects.hashCode(currentApplicationName);
        result = 31 * result + java.util.Objects.hashCode(currentComponentName);
        result = 31 * result + java.util.Objects.hashCode(currentNodeName);
        result = 31 * result + java.util.Objects.hashCode(newApplicationName);
        result = 31 * result + java.util.Objects.hashCode(newComponentName);
        result = 31 * result + java.util.Objects.hashCode(newNodeName);
        result = 31 * result + java.util.Objects.hashCode(nodeUniqueLocalId);
        return result;
    }

    /**
     * Names every field, and null strings print as the word null, so the output suits logging but
     * not parsing.
     */
    @Override
    public String toString() {
        return "ReregisterNodeTicket{" + "nodeId=" + nodeId + ", moveNode=" + moveNode + ", currentApplicationName=" + currentApplicationName + ", currentComponentName=" + currentComponentName + ", currentNodeName=" + currentNodeName + ", newApplicationName=" + newApplicationName + ", newComponentName=" + newComponentName + ", newNodeName=" + newNodeName + ", nodeUniqueLocalId=" + nodeUniqueLocalId + "}";
    }
}
