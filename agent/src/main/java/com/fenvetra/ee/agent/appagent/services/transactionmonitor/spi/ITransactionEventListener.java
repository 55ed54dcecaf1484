/*
 * Begin and end callbacks keyed by BT id; the end callback also carries a duration and an error
 * flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

public interface ITransactionEventListener {

    public void onTransactionBegin(long btId);

    public void onTransactionEnd(long btId, int duration, boolean error);

}
