/*
 * Concrete custom backend interceptor that reports its exit calls under the CUSTOM exit point
 * type. CustomBackendRuleApplier registers it for backend-call entries of type CUSTOM.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class CustomBackendInterceptor extends ACustomBackendInterceptor {
	private static final String NAME = "com.fenvetra.CustomBackendInterceptor";
    private static final String DESCRIPTION = "exit.CustomBackend";
    
    
	@Override
	protected TransactionExitPointType getExitPointType() {
		return(TransactionExitPointType.CUSTOM);
	}

	@Override
	public String getName() {
		return(NAME);
	}

	public String getDescription() {
		return(DESCRIPTION);
	}



}
