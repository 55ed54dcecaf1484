/*
 * Wraps a jump opcode and its target label. The label may be a Symbol until resolveSymbols runs,
 * and visit requires it to be an ASM Label.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

/**
 * An ASMInstruction for the JVM JUMP byte code instructions.
 */
class JumpInstruction extends ASMInstruction {
    JumpInstruction(int opCode, Object label) {
        super(opCode, label);
    }

    @Override
    public void visit(MethodTransformer mt) {
        mt.injectJumpInsn(opCode, (Label) args[0]);
    }

    @Override
    public ASMInstruction clone() {
        // The copy shares the same label object, so both the original and the copy jump to the
        // same target.
        return new JumpInstruction(opCode, args[0]);
    }
}
