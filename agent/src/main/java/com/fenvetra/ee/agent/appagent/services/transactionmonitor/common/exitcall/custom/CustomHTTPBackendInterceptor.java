/*
 * Marks exit calls from this ACustomBackendInterceptor subclass as the HTTP type, under its own
 * name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public  class CustomHTTPBackendInterceptor extends ACustomBackendInterceptor{

    private static final String NAME = "com.fenvetra.CustomHTTPBackendInterceptor";
    private static final String DESCRIPTION = "exit.CustomHTTPBackend";


    /**
     * HTTP here, where CustomCallInterceptor reports CUSTOM.
     */
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
