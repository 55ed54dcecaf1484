/*
 * Callback taking an object and a message, which BoundedCLQ calls for elements it drops.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

public interface IPrintHandler {
    void print(Object obj, String prefix);
}
