/*
 * Extends the boot-level transaction context with snapshot access and an activity name;
 * ErrorMsgUtil reads that name to build its error prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.ISnapshot;

public interface ICurrentTransactionContextBase extends IBootTransactionContext {

    public boolean isSnapshotEnabled();

    public ISnapshot getISnapshot();

    public String getActivityName();

}
