/*
 * Pauses the transaction monitor when a bounded collection raises its barrier and un-pauses it
 * when the barrier is lowered; the collection argument is not used. Its raise description yields
 * the override property "pause-transaction-monitoring-override", through which configuration can
 * switch the action off.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.collections;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Pauses and un-pauses transaction monitoring.
 *
 */
public class PauseTransactionMonitoringAction extends AAppAgentCustomAction {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.PauseTransactionMonitoringAction");

    /**
     * Changing this text also renames the derived override property, so existing configuration
     * keys would stop matching.
     */
    private static final String RAISE_BARRIER_DESCRIPTION = "Pause transaction monitoring";
    private static final String LOWER_BARRIER_DESCRIPTION = "Un-pause transaction monitoring";
    private final TransactionMonitor transactionMonitor;


    public PauseTransactionMonitoringAction(TransactionMonitor transactionMonitor,
                                            IAgentScheduledExecutorService scheduler,
                                            IEventGenerationService eventService,
                                            IConfigManager configManager) {
        super(eventService, scheduler, configManager, RAISE_BARRIER_DESCRIPTION, LOWER_BARRIER_DESCRIPTION);
        this.transactionMonitor = transactionMonitor;
    }

    /**
     * Pauses transaction monitoring.
     */
    protected void raiseBarrier(IBoundedCollection collection) {
        // The pause flag lives on the monitor passed to the constructor, not in this action.
        transactionMonitor.setPause(true);
    }

    /**
     * Un-pauses transaction monitoring.
     */
    protected void lowerBarrier(IBoundedCollection collection) {
        // No count of raises is kept, so one lower clears the pause however many raises came
        // before.
        transactionMonitor.setPause(false);
    }

    @Override
    protected IADLogger getLogger() {
        // Gives the base class this action's own logger.
        return logger;
    }
}
