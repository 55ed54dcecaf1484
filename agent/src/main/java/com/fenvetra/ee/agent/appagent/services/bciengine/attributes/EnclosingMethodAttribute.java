/*
 * Holds the three parts of a class's EnclosingMethod attribute, each of which may be null. It is
 * an immutable value with a hash computed once, so it can sit in the attribute sets that
 * ClassAttributeManager stores and later checks with contains.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.ee.util.string.StringOperations;

public class EnclosingMethodAttribute extends ClassAttribute 
{
	private final String enclosingClass;
	private final String enclosingMethodName;
	private final String enclosingMethodDesc;
	private final int hashValue;
	
	/**
	 * The hash XORs the EnclosingMethod ordinal, 0, with the hash of each non-null part, and a
	 * null part adds 0. With all parts null the hash is 0. Because XOR ignores order, swapping
	 * values between parts keeps the hash, and equals then tells such attributes apart by
	 * comparing the fields.
	 */
	public EnclosingMethodAttribute(String enclosingClass, 
			String enclosingMethodName, 
			String enclosingMethodDesc)
	{
		this.enclosingClass = enclosingClass;
		this.enclosingMethodName = enclosingMethodName;
		this.enclosingMethodDesc = enclosingMethodDesc;
		
		// Compute & store hash on construction
		this.hashValue = AttributeType.EnclosingMethod.ordinal()
			^ (enclosingClass != null ? enclosingClass.hashCode() : 0) 
			^ (enclosingMethodName != null ? enclosingMethodName.hashCode() : 0)
			^ (enclosingMethodDesc != null ? enclosingMethodDesc.hashCode() : 0);		
	}
	
	public AttributeType getAttributeType()
	{
		return AttributeType.EnclosingMethod;
	}
	
	public String getEnclosingClass()
	{
		return enclosingClass;
	}
	
	public String getEnclosingMethodName() 
	{
		return enclosingMethodName;
	}
	
	public String getEnclosingMethodDesc()
	{
		return enclosingMethodDesc;
	}

	@Override
	public int hashCode() 
	{
		return hashValue;
	}

	@Override
	public boolean equals(Object o) 
	{
		// Identity is checked first. Otherwise only an object of exactly this runtime class can be
		// equal.
		boolean bReturn = (this == o);
		
		// Following statement ensures we never compare with instances of derived classes, but that's okay as we're not expecting any such derivatives
		if (!bReturn && o.getClass() == this.getClass())
		{
			EnclosingMethodAttribute other = (EnclosingMethodAttribute)o;
			// Comparing the stored hashes first rejects most unequal pairs before any string is
			// compared.
			bReturn = (hashValue == other.hashValue &&
					StringOperations.eqOrNull(enclosingClass, other.enclosingClass) &&
					StringOperations.eqOrNull(enclosingMethodName, other.enclosingMethodName) &&
					StringOperations.eqOrNull(enclosingMethodDesc, other.enclosingMethodDesc));
		}
		
		return bReturn;
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		// Null parts are left out, so an attribute with all parts null prints only the header.
		sb.append("EnclosingMethod attribute.");
		if (enclosingClass != null) sb.append("  enclosingClass = ").append(enclosingClass).append(".");
		if (enclosingMethodName != null) sb.append("  enclosingMethodName = ").append(enclosingMethodName).append(".");
		if (enclosingMethodDesc != null) sb.append("  enclosingMethodDesc = ").append(enclosingMethodDesc).append(".");
		return sb.toString();
	}
}
