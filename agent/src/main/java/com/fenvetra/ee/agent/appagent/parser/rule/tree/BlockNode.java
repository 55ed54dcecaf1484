/*
 * Tree node whose accept dispatches to the visitor's BlockNode overload, passing the caller's info
 * through.
 */
package com.fenvetra.ee.agent.appagent.parser.rule.tree;

public class BlockNode extends NodeBase  {


    public <R, A> R accept(NodeVisitor visitor, A info) throws Exception {
        return (R)visitor.visit(this,info);
    }
}
