/*
 * Manual-injection variant that writes the header when the intercepted method ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

public class EUMManualHeaderOnEndInterceptor extends AEUMManualInjectionInterceptor {
    public EUMManualHeaderOnEndInterceptor() {
        super(true, false);
    }
}
