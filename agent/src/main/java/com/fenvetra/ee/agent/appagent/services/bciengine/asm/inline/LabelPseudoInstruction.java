package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

/**
 * An ASMInstruction that represents a method label.  This is a pseudo-instruction
 * since there is not really a JVM opcode that corresponds to it.
 */
class LabelPseudoInstruction extends ASMInstruction {
    LabelPseudoInstruction(Object label) {
        // Opcode 0 is a placeholder; a label emits no JVM opcode.
        super(0, label);
    }

    @Override
    public void visit(MethodTransformer mt) {
        // Marks the current position in the method for jumps and try-catch ranges that name this
        // label.
        mt.injectLabel((Label) args[0]);
    }

    @Override
    public ASMInstruction clone() {
        return new LabelPseudoInstruction(args[0]);
    }
}
