package com.fenvetra.ee.agent.appagent.parser.rule.tree;

/**
 * Pairs a status of type S with user data of type D, each exposed through a getter.
 */
public interface VisitResponse<S,D> {
    S getStatus();
    D getUserData();
}
