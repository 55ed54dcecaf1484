/*
 * Single hook, preTransform, that takes no arguments and returns nothing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface IPreTransformer {
    void preTransform();
}
