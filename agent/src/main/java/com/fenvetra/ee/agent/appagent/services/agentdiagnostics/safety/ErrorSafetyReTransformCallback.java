/*
 * When a class finishes retransformation, this callback removes the transformation ids recorded
 * for that class from the shared map. It reports how many there were, and which ones, to
 * InterceptorStatusMediator as neutralized errors, then tells the BatchReTransformer the class is
 * done. For a batch of classes, only the transformer is told, once per class, and the map is left
 * untouched.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;

public class ErrorSafetyReTransformCallback implements ClassTransformationCallback {

	// key is class full name and value is set of transformation id
	private ADConcurrentHashMap<String, ADConcurrentSet<Integer>> classNameVsTransformationIdSet;
	private BatchReTransformer transformer;

	public ErrorSafetyReTransformCallback(
			ADConcurrentHashMap<String, ADConcurrentSet<Integer>> classNameVsTransformationIdSet,
			BatchReTransformer transformer) {
		super();
		this.classNameVsTransformationIdSet = classNameVsTransformationIdSet;
		this.transformer = transformer;
	}

	@Override
	public void alertClassTransformationComplete(Class clazz) {
		String className = clazz.getName();
		int numErrorsNeutralized = 0;

		// The set is removed rather than read, so it is reported once; a second callback for the
		// same class finds nothing and returns early.
		ADConcurrentSet<Integer> transformationIds = this.classNameVsTransformationIdSet.remove(className);
		if (transformationIds == null) { // Nothing recorded for this class.
			return;
		}
		if (transformationIds != null) {
			numErrorsNeutralized = transformationIds.size();
		}
		InterceptorStatusMediator.alertErrorsNeutralized(numErrorsNeutralized, transformationIds);
		this.transformer.alertTargetClassTransformed(className);
	}

	@Override
	public void alertClassCollectionTransformationComplete(Class[] classes) {

		for (Class clazz : classes) {
			String className = clazz.getName();
			this.transformer.alertTargetClassTransformed(className);
		}
	}
}
