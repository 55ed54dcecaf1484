package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

/**
 * Temp data structure to keep track of the add and error code
 */
public class ErrorADDToRegister {
    /**
     * Pairs a diagnostic entry with its error code until registration completes.
     */
    ApplicationDiagnosticData add;
    int errorCode;

    ErrorADDToRegister(ApplicationDiagnosticData add, int errorCode) {
        this.add = add;
        this.errorCode = errorCode;
    }
}
