/*
 * Copies the operand of a method exit into a local variable so that later injected code can read
 * it, while the original copy stays on the stack for the return or throw. The interceptor
 * transformer supplies the exit opcode and the slot. Objects it already tracks in its own
 * variables are not saved again. RestoreReturnValueInstruction later loads the value back using
 * the same transformer getters.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;

class SaveReturnValueInstruction extends ASMInstruction
{
    
    /**
     * These tokens tell the transformer what kind of value it needs a slot for. throwableType only
     * marks ATHROW as having a value, because throwables take their slot from
     * getSaveThrowableVarNumber instead.
     */
    protected final static Type objectType = Type.getType(Object.class);
    protected final static Type throwableType = Type.getType(Throwable.class);
    protected final static Type intType = Type.getType(Integer.TYPE);
    protected final static Type longType = Type.LONG_TYPE;
    protected final static Type floatType = Type.FLOAT_TYPE;
    protected final static Type doubleType = Type.DOUBLE_TYPE;


    @Override
	public void visit(MethodTransformer mt) {
        if (interceptorTransformer != null) {
            Type returnValueType = null;

            int opcode = interceptorTransformer.getReturnInstructionOpCode();

            // These two skips mirror the first two branches of RestoreReturnValueInstruction,
            // which then loads from the transformer's own variable rather than from a saved slot.
            if (opcode == Opcodes.ATHROW && interceptorTransformer.isThrowableObjectAvailable()) {
                // we don't need to save the object.
                return;
            } else if (opcode == Opcodes.ARETURN && interceptorTransformer.isReturnObjectIsAvailable()) {
                // we don't need to save the object here.
                return;
            }

            // Any opcode other than the six value exits leaves the type null, so nothing is saved,
            // the same as for RETURN.
            switch (opcode) {
                case Opcodes.IRETURN:
                    returnValueType = intType;
                    break;
                case Opcodes.LRETURN:
                    returnValueType = longType;
                    break;
                case Opcodes.FRETURN:
                    returnValueType = floatType;
                    break;
                case Opcodes.DRETURN:
                    returnValueType = doubleType;
                    break;
                case Opcodes.ARETURN:
                    returnValueType = objectType;
                    break;
                case Opcodes.ATHROW:
                    returnValueType = throwableType;
                    break;
                case Opcodes.RETURN:
                    returnValueType = null;
                    break;
            }

            if (returnValueType != null) {
                int locVar;

                if (opcode == Opcodes.ATHROW) {
                    locVar = interceptorTransformer.getSaveThrowableVarNumber();
                } else {
                    // The type is passed along with the request; a long or double occupies two
                    // consecutive local slots, while the other kinds take one.
                    locVar = interceptorTransformer.getSaveReturnValueVarNumber(returnValueType);
                }

                // Duplicating before the store keeps the exit's operand on the stack: DUP2 copies
                // a two-slot long or double, and DUP copies an int, float or reference. For
                // example, IRETURN with slot 3 emits DUP and then ISTORE 3, which leaves one int
                // for IRETURN.
                if (opcode == Opcodes.LRETURN || opcode == Opcodes.DRETURN) {
                    mt.injectInsn(Opcodes.DUP2);
                } else {
                    mt.injectInsn(Opcodes.DUP);
                }

                switch (opcode) {
                    case Opcodes.IRETURN:
                        mt.injectVarInsn(Opcodes.ISTORE, locVar);
                        break;
                    case Opcodes.LRETURN:
                        mt.injectVarInsn(Opcodes.LSTORE, locVar);
                        break;
                    case Opcodes.FRETURN:
                        mt.injectVarInsn(Opcodes.FSTORE, locVar);
                        break;
                    case Opcodes.DRETURN:
                        mt.injectVarInsn(Opcodes.DSTORE, locVar);
                        break;
                    case Opcodes.ARETURN:
                    case Opcodes.ATHROW:
                        mt.injectVarInsn(Opcodes.ASTORE, locVar);
                        break;
                }
            }
        }
    }

    @Override
	public ASMInstruction clone() {
        return new SaveReturnValueInstruction();
    }
}
