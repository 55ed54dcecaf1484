/*
 * Maps one list element from S to T; ImmutableLists.map drops null results.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util;

public interface ImmutableListValueMapper<S,T> {
    public T apply(S value);
}
