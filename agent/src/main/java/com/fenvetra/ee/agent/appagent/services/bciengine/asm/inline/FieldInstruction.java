/*
 * Wraps a field-access opcode with its owner, name and descriptor. By the time visit runs, all
 * three must be Strings, because visit casts them. clone builds a fresh argument array, so
 * resolving symbols in a copy does not change the original.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

/**
 * An ASMInstruction that represents a JVM field instruction.
 */
class FieldInstruction extends ASMInstruction {
    FieldInstruction(int opCode, Object owner, Object name, Object desc) {
        super(opCode, owner, name, desc);
    }

    @Override
    public void visit(MethodTransformer mt) {
        mt.injectFieldInsn(opCode, (String) args[0], (String) args[1], (String) args[2]);
    }

    @Override
    public ASMInstruction clone() {
        // Copies the current arguments, so any that are already resolved stay resolved in the
        // copy.
        return new FieldInstruction(opCode, args[0], args[1], args[2]);
    }
}
