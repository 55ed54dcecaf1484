/*
 * Declares one visit overload per node kind, each taking the caller's info and returning R.
 * AndNode, OrNode, BlockNode and NotNode each call their matching overload from accept.
 */
package com.fenvetra.ee.agent.appagent.parser.rule.tree;

import com.fenvetra.ee.agent.appagent.parser.ExpressionVisitor;

public interface NodeVisitor<R,A> extends ExpressionVisitor {

    R visit(AndNode l, A info) throws Exception;
    R visit(OrNode l, A info) throws Exception;
    R visit(BlockNode l, A info) throws Exception;
    R visit(NotNode l, A info) throws Exception;
    R visit(Leaf c, A info) throws Exception;
}
