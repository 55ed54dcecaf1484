/*
 * Wraps an IINC with a local index and an increment. The opcode is stored as 0 because visit calls
 * injectIincInsn directly.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

/**
 * An ASMInstruction for the JVM IINC instruction
  */
class IincInstruction extends ASMInstruction {
    IincInstruction(Object var, Object increment) {
        super(0, var, increment);
    }

    @Override
    public void visit(MethodTransformer mt) {
        // Any Number is accepted and narrowed with intValue.
        mt.injectIincInsn(((Number) args[0]).intValue(), ((Number) args[1]).intValue());
    }

    @Override
    public ASMInstruction clone() {
        return new IincInstruction(args[0], args[1]);
    }
}
