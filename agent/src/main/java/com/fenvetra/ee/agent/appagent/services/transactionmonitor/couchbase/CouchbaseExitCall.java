/*
 * Records one Couchbase exit call by its server pool, vendor and bucket, which form its cache key
 * and its backend identity values. The first constructor builds a fresh call. The second copies
 * those three values from an earlier call and takes given start times and a snapshot exit call,
 * into which the elapsed time is written when the call ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class CouchbaseExitCall extends AGenericTypeCurrentExitCall {
	private final String serverPool;
	private final String vendor;
	private final String bucket;			
	/**
	 * Null for calls made by the first constructor; when set, endExitCall writes the elapsed time
	 * into it.
	 */
	private final SnapshotExitCall originalSEC;

	public CouchbaseExitCall(AFastTransactionExitPointInterceptor exitInterceptor,
						  String serverPool, String vendor, String bucket) {
		super(exitInterceptor);
		this.serverPool = serverPool;
		this.vendor = vendor;
		this.bucket = bucket;
		this.originalSEC = null;
	}
	
	public CouchbaseExitCall(AFastTransactionExitPointInterceptor exitInterceptor, 
						  CouchbaseExitCall currentExitCall, 
						  long startTimeInMS, long startTimeInNS,
						  SnapshotExitCall originalSEC) {
		super(exitInterceptor, startTimeInMS, startTimeInNS);
		this.serverPool = currentExitCall.getServerPool();
		this.vendor = currentExitCall.getVendor();
		this.bucket = currentExitCall.getBucket();
		
		this.originalSEC = originalSEC;
	}

	public String getServerPool() {
		return serverPool;
	}

	public String getVendor() {
		return vendor;
	}

	public String getBucket() {
		return bucket;
	}

	/**
	 * Builds the key from server pool, vendor and bucket.
	 */
	@Override
	public String getOldFashionedCacheKey(Object invokedObject) {
		// For example, pool "p1", vendor "COUCHBASE" and bucket "b" give
		// "Couchbase-p1:COUCHBASE:b"; a null part is appended as the text "null".
		StringBuilder strBuilder = new StringBuilder(50);
		strBuilder.append("Couchbase-").append(serverPool).append(":")
				.append(vendor).append(":")
				.append(bucket);
		return strBuilder.toString();
	}

	@Override
	public void endExitCall() {
		// The base class ends the call first, and only then is its elapsed time copied to the
		// snapshot exit call.
		super.endExitCall();
		if (originalSEC != null) {
			originalSEC.setTimeTakenInMillis(getElapsedTime());
		}
	}
}
