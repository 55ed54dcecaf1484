/*
 * Contract for creating a ClassFileTransformer, given an IADLogger.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.ClassFileTransformer;

public interface IJava9TransformerFactory
{
	public ClassFileTransformer createClassFileTransformer(IADLogger logger);
}
