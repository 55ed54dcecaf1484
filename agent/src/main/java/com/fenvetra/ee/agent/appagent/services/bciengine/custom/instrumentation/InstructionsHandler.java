/*
 * Base handler for a list of instructions on a method visitor of type T; the default
 * visitInstructions does nothing and returns false, so subclasses override it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstructionsHandlerCallback;

import java.util.List;

public abstract class InstructionsHandler<T>
implements InstructionsHandlerCallback {
    public boolean visitInstructions(List<Instruction> instructions, T methodVisitor, String mClassName, String mName, int lineNumber) {
        return false;
    }
}
