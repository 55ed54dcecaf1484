/*
 * Marker interface with no methods; NodeVisitor extends it to declare the per-node visit methods.
 */
package com.fenvetra.ee.agent.appagent.parser;

public interface ExpressionVisitor<R, A> {

}
