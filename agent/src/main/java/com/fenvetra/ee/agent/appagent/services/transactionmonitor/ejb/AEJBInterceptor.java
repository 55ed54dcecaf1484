/*
 * Base for EJB entry point interceptors, which report the type "EJB". EJB_DESC is the prefix
 * placed before an EJB name in class mapping descriptions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;

public abstract class AEJBInterceptor extends ATransactionEntryPointInterceptor {

    public static final String EJB_DESC = "EJB - ";

    public String getEntryPointType() {
        return "EJB";
    }
}
