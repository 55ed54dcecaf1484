package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.SymbolTable;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.UnresolvedSymbolicReference;

/**
 * An InstructionList represents a list of ASMInstructions and knows how to send itself to
 * a MethodTransformer via the sendToMethodTransformer(MethodTransformer mt) method.
 * <p/>
 * A InstructionList is constructed with an array of ASMInstructions, which it copies, a SymbolTable which
 * can resolve all of the symbolic references in those instructions, and the interceptor transformer
 * that is assigned to every copied instruction.
 */
public class InstructionList {
    private final ASMInstruction[] insnList;
    
    private final SymbolTable symbolTable;

    public InstructionList(ASMInstruction[] insnList, SymbolTable symbolTable, IInlineInterceptorTransformer interceptorTransformer) {
        // The instructions are cloned so resolving Symbols does not rewrite the caller's top-level
        // argument arrays; arrays nested inside arguments, such as switch labels, are still
        // shared.
        this.insnList = new ASMInstruction[insnList.length];
        for (int i = 0; i < insnList.length; i++) {
            this.insnList[i] = insnList[i].clone();
            this.insnList[i].setInterceptorTransformer(interceptorTransformer);
        }
        this.symbolTable = symbolTable;
    }

    /**
     * This method looks at all the instructions in the instruction array
     * and resolves them using the SymbolTable.
     * <p/>
     * At this point, if any of the symbolic references can not be resolved, the exception will be thrown
     *
     * @throws UnresolvedSymbolicReference if the list of instructions can not be resolved.
     */
    public void resolveSymbols() throws UnresolvedSymbolicReference {
        for (ASMInstruction nextInsn : insnList) {
            // Stops at the first Symbol that cannot be resolved; instructions already handled keep
            // their resolved values.
            nextInsn.resolveSymbols(symbolTable);
        }
    }

    /**
     * Sends all of the instructions in this list to the supplied MethodTransformer.
     * This should be called after resolveSymbols() has been successfully called.
     *
     * @param mt the method transformer to inject the instructions into
     */
    public void sendToMethodTransformer(MethodTransformer mt) {
        // Instructions are emitted in array order, so labels and jumps keep their relative
        // positions.
        for (ASMInstruction nextInsn : insnList) {
            nextInsn.visit(mt);
        }
    }
}
