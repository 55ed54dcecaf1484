/*
 * Contract for a custom instrumentation rule that supplies its instructions handler.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation;

public interface ICustomCodeInstrumentationRule {
    InstructionsHandler getInstructionsHandler();
}
