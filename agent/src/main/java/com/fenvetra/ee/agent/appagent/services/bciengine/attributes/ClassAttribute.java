package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

/**
 * Subclasses are used as set members, so each must keep hashCode and equals consistent.
 */
public abstract class ClassAttribute {

	public enum AttributeType
	{
		/*
		 * Enclosing Methods
		 */
		EnclosingMethod,
		
		/*
		 * Inner Classes
		 */
		InnerClasses,
		
		/*
		 * Source File
		 */
		SourceFile,
		
		/*
		 * Synthetic Class
		 */
		Synthetic,
		
		/*
		 * Signature
		 */
		Signature,
		
		/*
		 * Deprecated 
		 */
		Deprecated,

		/*
		 * Non-Standard
		 */
		NonStandard
		;
	}
	
	
	/**
	 * Protected so that only subclasses can create instances.
	 */
	protected ClassAttribute()
	{
		// Prevent direct instantiation
	}
	
	public abstract AttributeType getAttributeType();
	
	@Override
	public abstract int hashCode();
	
	@Override
	public abstract boolean equals(Object o);


	@Override
	public abstract String toString();
	
}
