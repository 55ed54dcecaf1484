/*
 * Turns a Couchbase backend identity option into the matching value held on the current exit call,
 * choosing by the option's name among three known names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

public class CouchbaseExitCallBackendResolver extends AGenericExitTypeBackendResolver {

	public CouchbaseExitCallBackendResolver(AGenericExitPointDelegate genericExitPointDelegate) {
		super(genericExitPointDelegate);
	}

	@Override
	public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio,
								  CurrentExitCall exitCall,
								  Object invokedObject
	)
	{
		// The cast assumes the exit call is a CouchbaseExitCall; any other type throws
		// ClassCastException.
		CouchbaseExitCall castedExitCall = (CouchbaseExitCall)exitCall;

		if(bio.getName().equals("Server Pool")) {
			return castedExitCall.getServerPool();
		} else if(bio.getName().equals("Vendor")) {
			return castedExitCall.getVendor();
		} else if (bio.getName().equals("Bucket Name")) {
			return castedExitCall.getBucket();
		} else {
			// Any other option name is a hard failure rather than an empty value.
			throw new IllegalStateException("Invalid BackendIdentityOption received:" + bio.getName() +
					"not supported by this backend resolver: CouchbaseExitCallBackendResolver");
		}
	}
}
