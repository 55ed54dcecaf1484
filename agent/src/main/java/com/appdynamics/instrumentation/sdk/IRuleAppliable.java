package com.appdynamics.instrumentation.sdk;

import java.util.List;

/**
 * Something that brings its own instrumentation rules: the agent turns each rule into a
 * transformation rule whose interceptor dispatches to it.
 */
public interface IRuleAppliable {

    /**
     * ASDKPlugin's version never returns null and returns the same list on every call.
     */
    List<Rule> getRules();
}
