/*
 * Holds a fixed, unmodifiable set of interceptor classes, here only SQSEntryPointInterceptor,
 * whose rule contexts CustomRuleApplier converts by using a new instance of the class as a config
 * parser.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSEntryPointInterceptor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CustomRuleApplierListeners {
    private final Set<Class> listeners;
    public CustomRuleApplierListeners() {
        Set<Class> tempListeners = new HashSet<>();
        tempListeners.add(SQSEntryPointInterceptor.class);
        listeners = Collections.unmodifiableSet(tempListeners);
    }

    public Set<Class> get() {
        return listeners;
    }
}
