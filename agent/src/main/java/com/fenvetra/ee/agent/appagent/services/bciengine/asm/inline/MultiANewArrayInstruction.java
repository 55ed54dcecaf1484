/*
 * Records an array descriptor and a dimension count and emits a multi-dimensional array creation;
 * the count may be any Number and is narrowed with intValue.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class MultiANewArrayInstruction extends ASMInstruction {

     MultiANewArrayInstruction(Object desc, Object dims) {
        super(0, desc, dims);
    }

    @Override
	public void visit(MethodTransformer mt) {
        mt.injectMultiANewArrayInsn((String)args[0], ((Number)args[1]).intValue());
    }

    @Override
	public ASMInstruction clone() {
        return new MultiANewArrayInstruction(args[0], args[1]);
    }
}
