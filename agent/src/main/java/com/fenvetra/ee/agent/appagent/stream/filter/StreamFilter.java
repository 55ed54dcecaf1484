/*
 * Abstract Leaf subtype that adds no members of its own.
 */
package com.fenvetra.ee.agent.appagent.stream.filter;

import com.fenvetra.ee.agent.appagent.parser.rule.tree.Leaf;

public abstract class StreamFilter extends Leaf {
}
