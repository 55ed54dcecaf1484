/*
 * Pairs a type-operand opcode with a type name, kept so that clone can copy it, and emits them as
 * one type instruction; the name must be a String when visited.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class TypeInstruction extends ASMInstruction {

     TypeInstruction(int opCode, Object type) {
        super(opCode, type);
    }

    @Override
	public void visit(MethodTransformer mt) {
        mt.injectTypeInsn(opCode, (String)args[0]);
    }

    @Override
	public ASMInstruction clone() {
        return new TypeInstruction(opCode, args[0]);
    }

}
