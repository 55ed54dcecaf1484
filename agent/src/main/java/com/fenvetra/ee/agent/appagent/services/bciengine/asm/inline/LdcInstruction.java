package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import static com.fenvetra.asm.org.objectweb.asm.Opcodes.*;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

/**
 * Emits a constant load, choosing the shortest JVM form the value fits before falling back to LDC.
 */
class LdcInstruction extends ASMInstruction {
    private static final int[] ICONST_OPCODES = {ICONST_M1,ICONST_0,ICONST_1,ICONST_2,ICONST_3,ICONST_4,ICONST_5};

     LdcInstruction(Object cst) {
        super(0, cst);
    }

    @Override
	public void visit(MethodTransformer mt) {
        boolean visited = false;

        if (args[0] instanceof Integer || args[0] instanceof Short || args[0] instanceof Byte) {
            // Only int-typed constants may use an int push; long, float and double keep their own
            // type through LDC.
            int constVal = ((Number)args[0]).intValue();

            // Index is value plus one, so -1 maps to ICONST_M1 at slot 0 and 5 to ICONST_5 at slot
            // 6.
            if (constVal >= -1 && constVal <= 5) {
                mt.injectInsn(ICONST_OPCODES[constVal+1]);
                visited = true;
            } else if (constVal >= Byte.MIN_VALUE && constVal <= Byte.MAX_VALUE) {
                mt.injectIntInsn(BIPUSH, constVal);
                visited = true;
            } else if (constVal >= Short.MIN_VALUE && constVal <= Short.MAX_VALUE) {
                mt.injectIntInsn(SIPUSH, constVal);
                visited = true;
            }
        }

        // Strings, types, long, float, double and values outside the short range are loaded through
        // the constant pool.
        if (!visited) {
            mt.injectLdcInsn(args[0]);
        }
    }

    @Override
	public ASMInstruction clone() {
        return new LdcInstruction(args[0]);
    }
}
