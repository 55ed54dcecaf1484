package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

/**
 * Holds the current Akka HTTP Stream request object per thread.
 */
class AkkaHttpStreamThreadLocalManager {

	/**
	 * Static, so one slot per thread is shared by every user of this class.
	 */
	private static ClearableThreadLocal<Object> akkaHttpRequest = new ClearableThreadLocal<>();


	/**
	 * Get the request instance present in the Thread Local.
	 */
	static Object getAkkaRequest() {
		return akkaHttpRequest.get();
	}

	/**
	 * Set the request instance to the Thread Local.
	 */
	static void setAkkaRequest(Object request) {
		akkaHttpRequest.set(request);
	}

	/**
	 * Remove the request instance from the Thread Local.
	 */
	static void cleanupAkkaRequest() {
		// Must be called when a request ends on this thread, otherwise a pooled thread keeps the
		// old request and a later get returns it.
		akkaHttpRequest.remove();
	}

}
