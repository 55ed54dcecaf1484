package com.appdynamics.instrumentation.sdk;

import java.util.Collections;
import java.util.List;

/**
 * Base of every instrumentation plugin class (entries, exits, data collectors, info points, ...).
 * The agent creates one instance per plugin class with the no-argument constructor and asks it
 * once for its rules, which initializeRules builds.
 */
public abstract class ASDKPlugin implements IRuleAppliable {

    private volatile List<Rule> rules;

    /**
     * The rules telling which classes and methods this plugin applies to.
     */
    public abstract List<Rule> initializeRules();

    /**
     * The rules of initializeRules, built on the first call and kept; never null.
     */
    @Override
    public List<Rule> getRules() {
        List<Rule> result = rules;
        if (result == null) {
            // With no lock, two first calls can each run initializeRules; the last write wins, so
            // initializeRules may run more than once.
            List<Rule> built = initializeRules();
            // A null result becomes an empty list; the read-only wrapper still reflects later
            // changes made to the built list.
            result = built == null ? Collections.<Rule>emptyList() : Collections.unmodifiableList(built);
            rules = result;
        }
        return result;
    }
}
