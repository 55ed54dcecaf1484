/*
 * Analyzer frame that tells BCIEngineClassVerifier which instruction is about to execute, so an
 * AnalyzerException raised while executing it can be attributed to injected or original code.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.tree.AbstractInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.Frame;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.Interpreter;

class BCIEngineVerifierFrame extends Frame
{
    private final BCIEngineClassVerifier verifier;

    public BCIEngineVerifierFrame(int nLocals, int nStack, BCIEngineClassVerifier verifier) 
    {
        super(nLocals, nStack);
        this.verifier = verifier;
    }

    public BCIEngineVerifierFrame(Frame src, BCIEngineClassVerifier verifier) 
    {
        super(src);
        this.verifier = verifier;
    }
    
    @Override
    public void execute(AbstractInsnNode insn, Interpreter interpreter)
            throws AnalyzerException 
    {
        // Must precede super.execute, because the instruction may throw during execution.
        verifier.determineIfInjected(insn);
        
        super.execute(insn, interpreter);
    }         
}
