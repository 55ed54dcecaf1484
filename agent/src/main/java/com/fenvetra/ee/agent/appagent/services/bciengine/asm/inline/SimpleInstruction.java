/*
 * Wraps one opcode that takes no operand and emits it unchanged; cloning copies only the opcode.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class SimpleInstruction extends ASMInstruction {

     SimpleInstruction(int opCode) {
        super(opCode);
    }

    @Override
	public void visit(MethodTransformer mt) {
        mt.injectInsn(opCode);
    }

    @Override
	public ASMInstruction clone() {
        return new SimpleInstruction(opCode);
    }
}
