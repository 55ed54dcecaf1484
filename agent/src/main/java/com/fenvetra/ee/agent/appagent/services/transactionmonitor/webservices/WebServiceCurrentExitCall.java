/*
 * Exit call record for an outgoing web service invocation that carries the call's service details.
 * When it is built with an existing snapshot exit call, it copies its elapsed time into that call
 * when the call ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class WebServiceCurrentExitCall extends CurrentExitCall
{

	private IWebServiceInvokeInfo serviceInfo;
	/**
	 * Null when built by the one-argument constructor, in which case endExitCall skips the elapsed
	 * time update.
	 */
	private final SnapshotExitCall originalSEC;
	
	public WebServiceCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor)
	{
		super(exitInterceptor);
		this.originalSEC = null;
	}

	public WebServiceCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor,
									 long startTimeInMS,
									 long startTimeInNS,
									 SnapshotExitCall originalSEC,
									 IWebServiceInvokeInfo serviceInvokeInfo){
		super(exitInterceptor, startTimeInMS, startTimeInNS);
		this.serviceInfo = serviceInvokeInfo;
		this.originalSEC = originalSEC;

	}

	public void setServiceInfo(IWebServiceInvokeInfo info){
		this.serviceInfo = info;
	}

	public IWebServiceInvokeInfo getServiceInfo(){
		return this.serviceInfo;
	}

	@Override
	public void endExitCall(){ 
		super.endExitCall();
		if (originalSEC != null){
			// Copied only after the base class has ended the call.
			this.originalSEC.setTimeTakenInMillis(this.getElapsedTime());
		}
	}
}
