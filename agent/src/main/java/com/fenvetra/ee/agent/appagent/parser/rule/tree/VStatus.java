package com.fenvetra.ee.agent.appagent.parser.rule.tree;

/**
 * Fixed set of three status constants, with no fields or methods of their own.
 */
public enum VStatus {
    SUCCESS,FAIL,MORE;
}
