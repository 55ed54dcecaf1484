/*
 * Records a method call's opcode, owner, name and descriptor and emits them as one method
 * instruction; the three arguments must be Strings when visited.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class MethodInstruction extends ASMInstruction {

     MethodInstruction(int opCode, Object owner, Object name, Object desc) {
        super(opCode, owner, name, desc);
    }

    @Override
	public void visit(MethodTransformer mt) {
        mt.injectMethodInsn(opCode, (String)args[0], (String)args[1], (String)args[2]);
    }

    @Override
	public ASMInstruction clone() {
        return new MethodInstruction(opCode, args[0], args[1], args[2]);
    }
}
