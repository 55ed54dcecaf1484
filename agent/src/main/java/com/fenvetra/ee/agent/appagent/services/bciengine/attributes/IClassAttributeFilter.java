package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

/**
 * An attribute determination method to provide a filter against supplying consumers with complete set of
 * class attributes.  
 *
 */
public interface IClassAttributeFilter 
{
	/**
     * Should the supplied attribute be retained as part of the class attribute object
     */
    public boolean shouldAttributeBeKept(ClassAttribute attr);

}
