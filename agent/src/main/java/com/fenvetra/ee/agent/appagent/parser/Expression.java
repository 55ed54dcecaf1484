/*
 * Expressions take a visitor of type V plus caller data and return the visitor's result.
 */
package com.fenvetra.ee.agent.appagent.parser;

public interface Expression<V> {

    <R, A> R accept(V visitor, A info) throws Exception;

}
