/*
 * Wraps a single-int-operand instruction, such as BIPUSH or SIPUSH. The operand may be a Symbol
 * until it is resolved, and then must be a Number.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

/**
 * An ASMInstruction for the IntInsn JVM instructions.
 */
class IntInstruction extends ASMInstruction {
    IntInstruction(int opCode, Object operand) {
        super(opCode, operand);
    }

    @Override
    public void visit(MethodTransformer mt) {
        // The operand is narrowed with intValue, so any Number type works.
        mt.injectIntInsn(opCode, ((Number) args[0]).intValue());
    }

    @Override
    public ASMInstruction clone() {
        return new IntInstruction(opCode, args[0]);
    }
}
