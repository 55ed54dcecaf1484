package com.fenvetra.ee.agent.appagent.parser.rule.tree;

import javax.naming.OperationNotSupportedException;

/**
 * Holds at most one child: adding a child replaces any existing one, and a null child is ignored.
 */
public class NotNode extends NodeBase {


    public <R, A> R accept(NodeVisitor visitor, A info) throws Exception {
        return (R)visitor.visit(this,info);
    }

    @Override
    public final void addChild(NodeBase c) throws OperationNotSupportedException {
        if(c != null) {
            // If its a NOT node remove all children and add child
            this.children.clear();
            this.children.add(0,c);
        }
    }

}
