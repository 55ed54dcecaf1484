/*
 * Pairs a local-variable opcode with a slot number that may be any Number and is narrowed to int
 * when emitted; for example, a Long 5 becomes slot 5.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class VarInstruction extends ASMInstruction {

    VarInstruction(int opCode, Object var) {
        super(opCode, var);
    }

    @Override
	public void visit(MethodTransformer mt) {
        mt.injectVarInsn(opCode, ((Number)args[0]).intValue());
    }

    @Override
	public ASMInstruction clone() {
        return new VarInstruction(opCode, args[0]);
    }
}
