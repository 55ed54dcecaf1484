/*
 * Holds a class's source file name and debug string, either of which may be null, as an immutable
 * value for attribute sets.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.ee.util.string.StringOperations;

public class SourceAttribute extends ClassAttribute 
{
	private final String source;
	private final String debug;
	private int hashValue;
	
	public SourceAttribute(String source, String debug)
	{
		this.source = source;
		this.debug = debug;
		
		// The hash starts from the SourceFile ordinal, 2, and XORs in each non-null string. When
		// source and debug are the same string their hashes cancel and the result is 2. The field
		// comparison in equals still separates such cases.
		hashValue = AttributeType.SourceFile.ordinal();
		if (source != null)
		{
			hashValue ^= source.hashCode();
		}
		if (debug != null)
		{
			hashValue ^= debug.hashCode();
		}
	}
	
	public AttributeType getAttributeType()
	{
		return AttributeType.SourceFile;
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
			SourceAttribute other = (SourceAttribute)o;
			bReturn = (hashValue == other.hashValue &&
					StringOperations.eqOrNull(source, other.source) &&
					StringOperations.eqOrNull(debug, other.debug));
		}
		
		return bReturn;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SourceFile attribute.");
		// Null fields are omitted from the text, so a missing debug string does not print.
		if (source != null) sb.append("  source = ").append(source).append(".");
		if (debug != null) sb.append("  debug = ").append(debug).append(".");
		return sb.toString();
	}
}
