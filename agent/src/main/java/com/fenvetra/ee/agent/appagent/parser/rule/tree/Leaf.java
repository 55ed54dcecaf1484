package com.fenvetra.ee.agent.appagent.parser.rule.tree;

import java.util.List;

import javax.naming.OperationNotSupportedException;

/**
 * Base for childless tree nodes. getChildren returns null instead of a list, so callers walking
 * the tree must check for null. Adding or removing a child always throws
 * OperationNotSupportedException, and both methods are final, so subclasses cannot change this.
 */
public abstract class Leaf extends NodeBase {

    
    public Leaf() {
    }

    @Override
    public List<NodeBase> getChildren() {
        return null;
    }
    
    @Override
    public final void addChild(NodeBase c) throws OperationNotSupportedException {
        throw new OperationNotSupportedException("Cannot add a child to leaf node");
    }

    @Override
    public final boolean removeChild(NodeBase c) throws OperationNotSupportedException {
        throw new OperationNotSupportedException("Cannot remove a child from leaf node");
    }

}
