package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Type;

public interface IInlineStateVar
{
	Type getType();

	// Whether the state var needs an explicit initialization rather than just starting zeroed
	boolean initializationRequired();
}
