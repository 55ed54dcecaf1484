/*
 * Holds a single private reference to a base current-transaction context, with no accessors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public class MultiThreadedTransactionContext
{
    private ICurrentTransactionContext baseTransactionContext;
}
