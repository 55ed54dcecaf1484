/*
 * onReady sets a volatile flag to true and nothing resets it, so isReady reports readiness to any
 * thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class AMXGlassfishLifecycleEventListener implements IGlassfishLifecycleEventListener {

    private volatile boolean ready = false;

    public void onReady() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }
}
