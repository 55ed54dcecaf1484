/*
 * Holds a template local's type and the slot it receives in the instrumented method once slots are
 * assigned.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.asm.org.objectweb.asm.Type;

abstract class LocalVariable 
{
	private final Type type;

	/**
	 * -1 means no slot has been assigned yet.
	 */
	private int assignedLocVarNumber = -1;

	protected LocalVariable(Type type)
	{
		this.type = type;
	}

	int getAssignedLocVarNumber()
	{
		return this.assignedLocVarNumber;
	}

	void setAssignedLocVarNumber(int assignedLocVarNumber)
	{
		this.assignedLocVarNumber = assignedLocVarNumber;
	}
	
	public Type getType()
	{
		return type;
	}
}
