package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.OpcodeToString;

public interface IOpcodeToString
{

    /**
     * Shared instance created when the interface is initialised.
     */
    IOpcodeToString INSTANCE = new OpcodeToString();

    /**
     * Resolve an int value of an opcode to a String opcode representation.
     *
     * @param opcode int opcode value
     * @return Opcode instruction as a string
     */
    String resolveOpcode(int opcode);
}
