/*
 * A mutable holder that carries a node's current application, component and node names, with its
 * optional id and local identifier, and, when a move is requested, the new names too. It only
 * stores and returns values; no setter validates or relates one field to another.
 */
package com.fenvetra.ee.util.dtobootimpl;

public class ReregisterNodeTicketBoot {

    // the (optional) agent identification information
    private long nodeId;

    // flag indicating whether the node is being moved
    private boolean moveNode;

    // the node's current identification information
    private String currentApplicationName;
    private String currentComponentName;
    private String currentNodeName;

    // the (optional) agent's local unique identifier
    private String nodeUniqueLocalId;

    // node's new identification information (pertaining only to move)
    private String newApplicationName;
    private String newComponentName;
    private String newNodeName;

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

    /**
     * Defaults to false. Nothing here checks it against the new names, which may be set or left
     * null either way.
     */
    public boolean isMoveNode() {
        return moveNode;
    }

    public void setMoveNode(boolean moveNode) {
        this.moveNode = moveNode;
    }

    /**
     * Stays null unless set. No code here fills it from the current name when only part of the
     * identity changes.
     */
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

    /**
     * Being a primitive long, an id that was never set reads as 0, not null, so an absent optional
     * id shows up as 0.
     */
    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Null until set, unlike the node id, which cannot be null.
     */
    public String getNodeUniqueLocalId() {
        return nodeUniqueLocalId;
    }

    public void setNodeUniqueLocalId(String nodeUniqueLocalId) {
        this.nodeUniqueLocalId = nodeUniqueLocalId;
    }

}
