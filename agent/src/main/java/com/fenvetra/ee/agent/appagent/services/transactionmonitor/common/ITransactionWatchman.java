/*
 * Combines an agent runnable with listeners for service property changes and transaction data
 * lifecycle events. It also reports the API transaction timeout and the thread activity timeout.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public interface ITransactionWatchman extends IAgentRunnable, IServicePropertyListener, IBTDataLifecycleListener {

    // Return the API transaction timeout
    int getApiTransactionTimeout();

    // Return the thread activity timeout
    int getThreadActivityTimeout();

}
