/*
 * Tree node whose accept calls the visitor's OrNode overload with the given info.
 */
package com.fenvetra.ee.agent.appagent.parser.rule.tree;

public class OrNode extends NodeBase {

    public <R, A> R accept(NodeVisitor visitor, A info) throws Exception {
        return (R)visitor.visit(this,info);
    }
}
