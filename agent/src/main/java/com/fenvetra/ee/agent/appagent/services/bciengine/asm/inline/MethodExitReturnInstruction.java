/*
 * Emits a method exit by first loading the saved return value or throwable through an inner
 * restore instruction and then issuing the exit opcode the interceptor transformer reports. The
 * inner instruction receives the same transformer and symbol table as this one, so both are set up
 * together.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.SymbolTable;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.UnresolvedSymbolicReference;

public class MethodExitReturnInstruction extends ASMInstruction
{
    private final ASMInstruction restoreReturnValueInsn;

    MethodExitReturnInstruction() {
        restoreReturnValueInsn = generateRestoreReturnValueInstruction();
    }

    @Override
	public void setInterceptorTransformer(IInlineInterceptorTransformer interceptorTransformer) {
        restoreReturnValueInsn.setInterceptorTransformer(interceptorTransformer);
        super.setInterceptorTransformer(interceptorTransformer);
    }

    @Override
	void resolveSymbols(SymbolTable symbolTable) throws UnresolvedSymbolicReference {
        restoreReturnValueInsn.resolveSymbols(symbolTable);
        super.resolveSymbols(symbolTable);
    }

    @Override
	public void visit(MethodTransformer mt) {
        // Without a transformer nothing is emitted, not even the exit opcode itself.
        if (interceptorTransformer != null) {
            restoreReturnValueInsn.visit(mt);

            // The same opcode chose the load emitted just above, so the loaded value's type
            // matches the return or ATHROW.
            int opcode = interceptorTransformer.getReturnInstructionOpCode();
            mt.injectInsn(opcode);
        }
    }

    @Override
	public ASMInstruction clone() {
        // The clone builds a new inner instruction and does not pass on this instance's
        // transformer.
        return new MethodExitReturnInstruction();
    }
}
