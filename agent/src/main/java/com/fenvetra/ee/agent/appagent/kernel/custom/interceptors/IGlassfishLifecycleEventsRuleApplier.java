/*
 * Contract with a single method for handing an IGlassfishLifecycleEventListener to whichever class
 * implements it.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IGlassfishLifecycleEventListener;

public interface IGlassfishLifecycleEventsRuleApplier {
    void addListener(IGlassfishLifecycleEventListener listener);
}
