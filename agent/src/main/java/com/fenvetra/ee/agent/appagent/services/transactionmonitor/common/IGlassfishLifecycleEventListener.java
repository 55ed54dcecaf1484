/*
 * Single-method callback; implementations supply the action that onReady runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public interface IGlassfishLifecycleEventListener {
     public void onReady();
}
