package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

/**
 * This class is a thin wrapper around AEUMManualInjectionInterceptor; most fields and methods
 * are inherited from a single common implementation.
 */
public class EUMManualFooterOnBeginInterceptor extends AEUMManualInjectionInterceptor {
    /**
     * Footer written when the method is entered.
     */
    public EUMManualFooterOnBeginInterceptor() {
        super(false, true);
    }

}
