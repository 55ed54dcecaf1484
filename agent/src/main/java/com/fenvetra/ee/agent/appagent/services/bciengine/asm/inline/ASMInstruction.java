package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.Symbol;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.SymbolTable;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.UnresolvedSymbolicReference;

import java.lang.reflect.Array;

/**
 * An ASMInstruction encapsulates a single JVM byte code instruction.
 * Every ASMInstruction has an opcode and array of arguments that can be used
 * to build a JVM instruction, though some ASMInstructions, for example the labels,
 * are pseudo-instructions that don't actually represent a real JVM instruction.
 */
public abstract class ASMInstruction {
    /**
     * The opcode aka the instruction number which represents the instruction type.
     */
    protected int opCode;

    /**
     * The arguments for the instruction (if any).
     */
    protected Object[] args;
    
    protected IInlineInterceptorTransformer interceptorTransformer;

    protected ASMInstruction() {
    }

    ASMInstruction(int opCode) {
        this.opCode = opCode;
    }

    protected ASMInstruction(int opCode, Object arg1) {
        this.opCode = opCode;
        args = new Object[] { arg1 };
    }

    protected ASMInstruction(int opCode, Object arg1, Object arg2) {
        this.opCode = opCode;
        args = new Object[] { arg1, arg2 };
    }

    protected ASMInstruction(int opCode, Object arg1, Object arg2, Object arg3) {
        this.opCode = opCode;
        args = new Object[] { arg1, arg2, arg3 };
    }

    /**
     * Leaves opCode at 0; for subclasses with four arguments and no opcode.
     */
    protected ASMInstruction(Object arg1, Object arg2, Object arg3, Object arg4) {
        args = new Object[] { arg1, arg2, arg3, arg4 };
    }

    /**
     * Keeps the caller's array itself, so later symbol resolution writes into that same array.
     */
    protected ASMInstruction(Object... args) {
        this.args = args;
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitFieldInsn(int opCode,
     *      String owner, String name, String desc)
     */
    public static ASMInstruction generateFieldInsn(int opCode, Object owner,
                                                   Object name, Object desc) {
        return new FieldInstruction(opCode, owner, name, desc);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitIincInsn(int var, int inc)
     */
    public static ASMInstruction generateIincInsn(Object var, Object inc) {
        return new IincInstruction(var, inc);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitInsn(int opcode)
     */
    public static ASMInstruction generateSimpleInsn(int opCode) {
        return new SimpleInstruction(opCode);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitIntInsn(int opCode, int value)
     */
    public static ASMInstruction generateIntInsn(int opCode, Object value) {
        return new IntInstruction(opCode, value);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitJumpInsn(int opcode, com.fenvetra.asm.org.objectweb.asm.Label)
     */
    public static ASMInstruction generateJumpInsn(int opcode, Object label) {
        return new JumpInstruction(opcode, label);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitLabel(com.fenvetra.asm.org.objectweb.asm.Label)
     */
    public static ASMInstruction generateLabel(Object label) {
        return new LabelPseudoInstruction(label);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitLdcInsn(Object)
     */
    public static ASMInstruction generateLdcInsn(Object cst) {
        return new LdcInstruction(cst);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitLookupSwitchInsn(com.fenvetra.asm.org.objectweb.asm.Label, int[], com.fenvetra.asm.org.objectweb.asm.Label[])
     */
    public static ASMInstruction generateLookupSwitchInsn(Object dflt, int[] keys,
                                                          Object[] labels) {
        return new LookupSwitchInstruction(dflt, keys, labels);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitMethodInsn(int opcode, String owner, String name, String desc)
     */
    public static ASMInstruction generateMethodInsn(int opcode, Object owner,
                                                    Object name, Object desc) {
        return new MethodInstruction(opcode, owner, name, desc);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitMultiANewArrayInsn(String desc, int dims)
     */
    public static ASMInstruction generateMultiANewArrayInsn(Object desc, Object dims) {
        return new MultiANewArrayInstruction(desc, dims);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitTableSwitchInsn(int min, int max, com.fenvetra.asm.org.objectweb.asm.Label, com.fenvetra.asm.org.objectweb.asm.Label[])
     */
    public static ASMInstruction generateTableSwitchInsn(Object min, Object max,
                                                         Object dflt, Object[] labels) {
        return new TableSwitchInstruction(min, max, dflt, labels);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitTypeInsn(int opcode, String type)
     */
    public static ASMInstruction generateTypeInsn(int opCode, Object arg) {
        return new TypeInstruction(opCode, arg);
    }

    /**
     * @see com.fenvetra.asm.org.objectweb.asm.commons.GeneratorAdapter#visitVarInsn(int opcode, int var)
     */
    public static ASMInstruction generateVarInsn(int opCode, Object arg) {
        return new VarInstruction(opCode, arg);
    }

    /**
     * Creates an instruction that saves the return value of the method.
     *
     * @return a new SaveReturnValueInstruction
     */
    public static ASMInstruction generateSaveReturnValueInstruction() {
        return new SaveReturnValueInstruction();
    }

    /**
     * Creates an instruction that restores the saved return value.
     *
     * @return a new RestoreReturnValueInstruction
     */
    public static ASMInstruction generateRestoreReturnValueInstruction() {
        return new RestoreReturnValueInstruction();
    }

    /**
     * Generates an instruction that will return from the method with the data on the current stack.
     *
     * @return a MethodExitReturnInstruction which will return from the method with the data on the
     *         current stack
     */
    public static ASMInstruction generateMethodExitReturnInstruction() {
        return new MethodExitReturnInstruction();
    }

    /**
     * Looks up all Symbols in this instruction and resolves them using the supplied
     * SymbolTable.
     *
     * @param symbolTable a SymbolTable which can resolve all of the Symbols in the
     * this ASMInstruction
     * @throws UnresolvedSymbolicReference if the supplied SymbolTable is unable to resolve all symbols in the
     * the instructions arguments arguments that are currently defined.
     */
    void resolveSymbols(SymbolTable symbolTable)
            throws UnresolvedSymbolicReference {
        // Symbols are replaced in place, both as direct arguments and as elements of array
        // arguments; other values stay as they are.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Symbol) {
                    args[i] = symbolTable.resolveSymbol((Symbol) args[i]);
                } else if (args[i] != null && args[i].getClass().isArray()) {
                    int length = Array.getLength(args[i]);
                    for (int j = 0; j < length; j++) {
                        Object arrayElement = Array.get(args[i], j);
                        if (arrayElement instanceof Symbol) {
                            Object arraySymbolValue = symbolTable.resolveSymbol((Symbol) arrayElement);
                            // Array.set writes into the argument array, which may be shared with
                            // the instruction this one was cloned from.
                            Array.set(args[i], j, arraySymbolValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the transformer set by setInterceptorTransformer, or null if none was set.
     */
    public IInlineTransformer getInterceptorTransformer() {
        return interceptorTransformer;
    }
    
    public void setInterceptorTransformer(IInlineInterceptorTransformer transformer) {
        this.interceptorTransformer = transformer;
    }

    /**
     * Sends the ASMInstruction to the supplied MethodTransformer by calling the corresponding
     * injectXX method on the MethodTransformer with the right arguments.
     *
     * @param mt the instance of the ASMMethodTransformer to inject the ASMInstruction into
     */
    abstract void visit(MethodTransformer mt);

    /**
     * Returns a new ASMInstruction which is a copy of this ASMInstruction.
     *
     * @return a new ASMInstruction which is a copy of this ASMInstruction.
     */
    @Override
    public abstract ASMInstruction clone();
}
