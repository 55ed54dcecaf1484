package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.Symbol;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.SymbolTable;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.UnresolvedSymbolicReference;

/**
 * An object that is supposed to represent a TryCatchBlock.  Note: A ASMTryCatchBlock is NOT an
 * ASMInstruction, it is more of symbolic representation of a TryCatch block.
 * Once the symbols are resolved in the ASMTryCatchBlock, it can be used to create a
 * real TryCatchBlock instruction in a MethodTransformer to inject a TryCatch block into
 * the instrumented method.
 */
public class ASMTryCatchBlock {
    /**
     * The start, end and handler labels of the block.
     */
    private final Object[] startEndHandler;

    private final String type;

    /**
     * Labels may be Symbols until resolveSymbols runs; visit casts them to Label.
     */
    public ASMTryCatchBlock(Object startLabel, Object endLabel, Object handlerLabel, String type) {
        startEndHandler = new Object[]{startLabel, endLabel, handlerLabel};
        this.type = type;
    }


    /**
     * Looks up all Symbols in this ASMTryCatchBlock and resolves them using the supplied
     * SymbolTable.
     *
     * @param symbolTable a SymbolTable which can resolve all of the Symbols in the
     * this ASMTryCatchBlock
     * @throws UnresolvedSymbolicReference if the supplied SymbolTable is unable to resolve all symbols in the
     * the ASMTryCatchBlock arguments that are currently defined.
     */
    void resolveSymbols(SymbolTable symbolTable)
            throws UnresolvedSymbolicReference {
        // Resolves labels in place, so resolving a second time finds no Symbols and changes
        // nothing.
        for (int i = 0; i < startEndHandler.length; i++) {
            if (startEndHandler[i] instanceof Symbol) {
                startEndHandler[i] = symbolTable.resolveSymbol((Symbol) startEndHandler[i]);
            }
        }
    }

    /**
     * Sends this ASMTryCatchBlock to the supplied MethodTransformer to inject
     * a TryCatchBlock into the method that is currently being transformed by the MethodTransformer.
     *
     * @param mt the instance of the MethodTransformer to inject the try-catch block into
     */
    public void visit(MethodTransformer mt) {
        // Must follow resolveSymbols; an unresolved Symbol here makes the Label cast fail.
        mt.injectTryCatchBlock((Label) startEndHandler[0], (Label) startEndHandler[1], (Label) startEndHandler[2], type);
    }
}
