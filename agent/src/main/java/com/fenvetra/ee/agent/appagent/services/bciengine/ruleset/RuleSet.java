package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Defines a context and a set of transformation rules.
 *
 */
public class RuleSet implements Iterable<AClassTransformationRule> {
    private final String context;
    private final Set<AClassTransformationRule> rules;

    /**
     * Constructor.
     *
     * @param context A human readable context string explaining where this rule set came from which should
     *                be included in error messages that relate to it.
     */
    public RuleSet(final String context, final Set<? extends AClassTransformationRule> rules) {
        // The context is used in log lines and error reports for this set.
        this.context = context;
        // A read-only view over the given set: callers cannot change it through this object, but
        // changes to the original set still show through. A null set is not accepted.
        this.rules = Collections.unmodifiableSet(rules);
    }

    public String getContext() {
        return context;
    }

    public Set<AClassTransformationRule> getRules() {
        return rules;
    }

    public Iterator<AClassTransformationRule> iterator() {
        return rules.iterator();
    }
}
