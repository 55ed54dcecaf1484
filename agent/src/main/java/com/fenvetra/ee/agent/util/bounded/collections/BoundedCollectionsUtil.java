package com.fenvetra.ee.agent.util.bounded.collections;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Util class to allow for us to create new bounded collection structures
 * built on top of the java.util.concurrent collections.
 *
 */
public class BoundedCollectionsUtil {
	
	/*********************************************************************************************************************
	 * ConcurrentLinkedQueue
	 *********************************************************************************************************************/

	public static <T> ConcurrentLinkedQueue<T> createBoundedConcurrentLinkedQueue(int upperLimit, String serviceName, String propertyName) {
		// Uses the enforcer's default policy, as no policy argument is given.
		return new BoundedConcurrentLinkedQueue<T>(upperLimit, serviceName, propertyName);
	}

}
