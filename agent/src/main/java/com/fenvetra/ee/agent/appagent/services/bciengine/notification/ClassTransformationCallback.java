package com.fenvetra.ee.agent.appagent.services.bciengine.notification;

/**
 * Notified when transformation finishes, either for one class or for a whole batch.
 */
public interface ClassTransformationCallback
{

	/**
	 * Called when a class has 
	 * been transformed.
	 * @param transformedClass the transformed class 
	 */
	public void alertClassTransformationComplete(Class transformedClass);
	
	/**
     * Called when the list of Classes have 
     * been transformed.
     * @param transformedClasses the transformed classes 
     */
	public void alertClassCollectionTransformationComplete(Class[] transformedClasses);
	
	
	
}
