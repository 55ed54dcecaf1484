/*
 * Stores a lookup switch's default label, key array and target label array as untyped arguments
 * and emits them as one lookup switch; by visit time these must be a Label, an int[] and a real
 * Label[] array.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class LookupSwitchInstruction extends ASMInstruction {

     LookupSwitchInstruction(Object label,  int[] keys,  Object[] labels) {
        super(0, label, keys, labels);
    }

    @Override
	public void visit(MethodTransformer mt) {
        mt.injectLookupSwitchInsn((Label)args[0], (int[])args[1], (Label[])args[2]);
    }

    @Override
	public ASMInstruction clone() {
        // The clone shares the same key and label arrays with this instance rather than copying
        // them.
        return new LookupSwitchInstruction(args[0], (int[])args[1], (Object[])args[2]);
    }
}
