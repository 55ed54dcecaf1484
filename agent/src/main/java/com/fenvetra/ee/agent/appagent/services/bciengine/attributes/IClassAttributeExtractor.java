package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import java.util.Set;

/**
 * 
 * Accepts a byte[] of class bytes and extracts the class attributes found in it.
 * 
 */
public interface IClassAttributeExtractor 
{
	/**
	 * Must be called before getAllDiscoveredAttributes.
	 */
	public void extractAttributes(byte[] classBytes);
	
	public Set<ClassAttribute> getAllDiscoveredAttributes();

}
