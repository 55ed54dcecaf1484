/*
 * An ASM frame Analyzer driven by BCIEngineClassVerifier. Both factory methods create
 * BCIEngineVerifierFrame instances, so every analysed frame works with the same verifier.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.tree.analysis.Analyzer;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.Frame;

/**
 * Analyzer that does emulation of frames
 *
 */
public class BCIEngineAnalyzer extends Analyzer {
	
	/**
	 * Kept so that each new frame gets this verifier.
	 */
	private final BCIEngineClassVerifier verifier;
	
	public BCIEngineAnalyzer(BCIEngineClassVerifier verifier){
		super(verifier);
		this.verifier = verifier;
	}
	
	@Override
	protected Frame newFrame(Frame src) {
		return new BCIEngineVerifierFrame(src,verifier);
	}
	
	@Override
	protected Frame newFrame(int nLocals, int nStack) {
		return new BCIEngineVerifierFrame(nLocals,nStack,verifier);
	}
	
}
