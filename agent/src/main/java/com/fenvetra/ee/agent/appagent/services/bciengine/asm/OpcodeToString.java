/*
 * Gives AOpcodeToString the declared fields of ASM's Opcodes to map opcode values to names.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.AOpcodeToString;

import java.lang.reflect.Field;

/**
 * Responsible for converting opcodes to string code names.
 */
public class OpcodeToString extends AOpcodeToString {

	
	@Override
	protected Field[] getDeclaredFields() {
		return Opcodes.class.getDeclaredFields();
	}

	
}
