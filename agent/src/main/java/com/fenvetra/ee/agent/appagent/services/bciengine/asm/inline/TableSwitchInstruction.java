/*
 * Records a table switch's low key, high key, default label and per-key labels and emits them in
 * that order. The bounds may be any Number and are narrowed to int; the labels must be a real
 * Label[] array when visited.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class TableSwitchInstruction extends ASMInstruction {

         TableSwitchInstruction(Object min, Object max, Object dfltLabel, Object[] labels) {
        super(min, max, dfltLabel, labels);
    }

    @Override
	public void visit(MethodTransformer mt) {
        mt.injectTableSwitchInsn(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), (Label)args[2],
                        (Label[])args[3]);
    }

    @Override
	public ASMInstruction clone() {
        // The clone shares the same label array rather than copying it.
        return new TableSwitchInstruction(args[0], args[1], args[2], (Object[])args[3]);
    }
}
