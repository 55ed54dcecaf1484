/*
 * Pushes back, just before a method exit, the value that SaveReturnValueInstruction set aside,
 * choosing the load by the exit opcode the interceptor transformer reports. An object the
 * transformer already holds in its own variable is loaded from there. Otherwise the saved slot is
 * read with the load that matches the return type. A plain RETURN or a missing transformer emits
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class RestoreReturnValueInstruction extends ASMInstruction {

    @Override
	public void visit(MethodTransformer mt) {
        if (interceptorTransformer != null) {
            int opcode = interceptorTransformer.getReturnInstructionOpCode();

            if (opcode == Opcodes.ATHROW && interceptorTransformer.isThrowableObjectAvailable()) {
                mt.injectVarInsn(Opcodes.ALOAD, interceptorTransformer.getThrownObjectVar());
            } else if (opcode == Opcodes.ARETURN && interceptorTransformer.isReturnObjectIsAvailable()) {
                mt.injectVarInsn(Opcodes.ALOAD, interceptorTransformer.getReturnedObjectVar());
            } else if (opcode != Opcodes.RETURN) {
                int locVar;

                if (opcode == Opcodes.ATHROW) {
                    locVar = interceptorTransformer.getSaveThrowableVarNumber();
                } else {
                    locVar = interceptorTransformer.getSaveReturnValueVarNumber();
                }

                // A negative slot number emits no load at all, so the stack is left unchanged.
                if (locVar >= 0) {
                    // Each value exit maps to its typed load; for example, LRETURN with slot 4
                    // emits LLOAD 4, which reads the two-slot long held in 4 and 5. ATHROW loads
                    // the throwable as a reference.
                    switch (opcode) {
                        case Opcodes.IRETURN:
                            mt.injectVarInsn(Opcodes.ILOAD, locVar);
                            break;
                        case Opcodes.LRETURN:
                            mt.injectVarInsn(Opcodes.LLOAD, locVar);
                            break;
                        case Opcodes.FRETURN:
                            mt.injectVarInsn(Opcodes.FLOAD, locVar);
                            break;
                        case Opcodes.DRETURN:
                            mt.injectVarInsn(Opcodes.DLOAD, locVar);
                            break;
                        case Opcodes.ARETURN:
                        case Opcodes.ATHROW:
                            mt.injectVarInsn(Opcodes.ALOAD, locVar);
                            break;
                    }
                }
            }
        }
    }

    @Override
	public ASMInstruction clone() {
        return new RestoreReturnValueInstruction();
    }
}
