package com.fenvetra.ee.agent.appagent.services.bciengine.notification;

/**
 * Class container that contains the {@link ClassTransformationCallback}
 * and class.
 *
 *
 */
public class ClassContainer
{
	
	//the class
	private Class clazz;
	
	//the callback
	private ClassTransformationCallback callback;
	
	/**
	 * Constructor
	 * @param clazz
	 * @param callback
	 */
	public ClassContainer(Class clazz, ClassTransformationCallback callback)
	{
		// Neither argument is checked, so either may be null.
		this.clazz = clazz;
		this.callback = callback;
	}
	
	
	/**
	 * Returns the target class 
	 * @return the target class
	 */
	public Class getClazz()
	{
		return clazz;
	}
	
	
	/**
	 * Returns the call back
	 * @return the call back
	 */
	public ClassTransformationCallback getCallback()
	{
		return callback;
	}


	/**
	 * Replaces the callback while keeping the same class.
	 */
	public void setCallback(ClassTransformationCallback callback) {
		this.callback = callback;
	}
	
	
	
}
