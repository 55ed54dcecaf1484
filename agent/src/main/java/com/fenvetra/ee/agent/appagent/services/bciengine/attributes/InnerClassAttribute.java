/*
 * Holds one inner-class entry as a value object with a fixed hash, for use in attribute sets. The
 * access flags are stored, but they play no part in hashCode, equals or toString.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.ee.util.string.StringOperations;

public class InnerClassAttribute extends ClassAttribute 
{
	private final String name;
	private final String outerName;
	private final String innerName;
	private final int access;
	
	private int hashValue;
	
	public InnerClassAttribute(String name, String outerName, String innerName, int access)
	{
		this.name = name;
		this.outerName = outerName;
		this.innerName = innerName;
		this.access = access;
		
		// The name is dereferenced without a check, so it must be non-null. The InnerClasses
		// ordinal is 1, and a null outer or inner name adds nothing to the hash.
		hashValue = AttributeType.InnerClasses.ordinal() 
			^ name.hashCode();
		
		if (null != outerName)
		{
			hashValue ^= outerName.hashCode();
		}
		if (null != innerName)
		{
			hashValue ^= innerName.hashCode();
		}
	}
	
	public AttributeType getAttributeType()
	{
		return AttributeType.InnerClasses;
	}

	@Override
	public int hashCode()
	{
		return hashValue;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean bReturn = (this == o);
		if(!bReturn && (this.getClass() == o.getClass())) 
		{
			InnerClassAttribute other = (InnerClassAttribute)o;
			// Two entries that differ only in access flags compare equal here, and a set keeps
			// just one of them.
			bReturn = (hashValue == other.hashValue &&
					StringOperations.eqOrNull(name, other.name) &&
					StringOperations.eqOrNull(outerName, other.outerName) &&
					StringOperations.eqOrNull(innerName, other.innerName));
		}
		
		return bReturn;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("InnerClass attribute.");
		if (name != null) sb.append("  name = ").append(name).append(".");
		if (outerName != null) sb.append("  outerName = ").append(outerName).append(".");
		if (innerName != null) sb.append("  innerName = ").append(innerName).append(".");
		return sb.toString();
	}
}
