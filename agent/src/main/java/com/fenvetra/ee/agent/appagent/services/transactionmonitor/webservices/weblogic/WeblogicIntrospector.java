/*
 * Holds a thread-local Boolean that tells WLSHTTPCorrelationInterceptor to skip its work on the
 * current thread; an unset or null value reads as false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WeblogicIntrospector {
    private ClearableThreadLocal<Boolean> ignoreWeblogicUrlConnectionRules;

    @Inject
    public WeblogicIntrospector() {
        this.ignoreWeblogicUrlConnectionRules = new ClearableThreadLocal<Boolean>();
    }

    public Boolean ignoreWeblogicUrlConnectionRules() {
        if (ignoreWeblogicUrlConnectionRules != null && ignoreWeblogicUrlConnectionRules.get() != null) {
            return ignoreWeblogicUrlConnectionRules.get();
        }
        return false;
    }

    /**
     * Passing null resets the effective value to false.
     */
    public void setIgnoreWeblogicUrlConnectionRules(Boolean request) {
         ignoreWeblogicUrlConnectionRules.set(request);
    }
}
