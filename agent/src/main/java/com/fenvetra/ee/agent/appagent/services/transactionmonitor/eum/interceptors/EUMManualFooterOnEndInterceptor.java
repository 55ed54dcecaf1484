/*
 * Manual-injection variant that writes the footer when the intercepted method ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

public class EUMManualFooterOnEndInterceptor extends AEUMManualInjectionInterceptor {
    public EUMManualFooterOnEndInterceptor() {
        super(false, false);
    }
}
