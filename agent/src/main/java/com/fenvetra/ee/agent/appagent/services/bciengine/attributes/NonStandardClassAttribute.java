/*
 * Records an attribute by its type string alone, so attributes outside the standard kinds can
 * still be stored and compared in attribute sets.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.ee.util.string.StringOperations;

public class NonStandardClassAttribute extends ClassAttribute 
{
	private final String type;
	private int hashValue;
	
	public NonStandardClassAttribute(String type)
	{
		this.type = type;
		
		// The NonStandard ordinal is 6, so a null type gives a hash of 6. Otherwise the hash is 6
		// XOR type.hashCode().
		hashValue = AttributeType.NonStandard.ordinal();
		if (type != null)
		{
			hashValue ^= type.hashCode();
		}
	}
	
	public AttributeType getAttributeType()
	{
		return AttributeType.NonStandard;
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
			NonStandardClassAttribute other = (NonStandardClassAttribute)o;
			// Equal hashes alone are not enough. The type strings must also match through
			// eqOrNull.
			bReturn = (hashValue == other.hashValue &&
					StringOperations.eqOrNull(type, other.type));
		}
		
		return bReturn;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("NonStandard attribute.");
		if (type != null) sb.append("  type = ").append(type).append(".");
		return sb.toString();
	}
}
