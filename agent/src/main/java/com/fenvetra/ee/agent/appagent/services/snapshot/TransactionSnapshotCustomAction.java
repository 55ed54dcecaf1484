/*
 * Pauses and resumes transaction snapshot collection according to how full a bounded collection
 * is, as a custom action of the collection-safety base class. The base class decides when to call
 * the barrier methods. Raising the barrier sets the snapshot service's capacity-reached flag.
 * Lowering clears it, once isSafeToLowerBarrier finds the collection below 80% of its upper limit.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.collections.AAppAgentCustomAction;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public class TransactionSnapshotCustomAction extends AAppAgentCustomAction {

    private static final String RAISE_BARRIER_DESCRIPTION = "Pause Transaction Snapshot";
    private static final String LOWER_BARRIER_DESCRIPTION = "Un-pause Transaction Snapshot";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.TransactionSnapshotCustomAction");
    /**
     * Fraction of the upper limit that the size must fall below before snapshots resume; it is
     * also logged as a whole percentage when the barrier is lowered.
     */
    private static final double SAFE_PERCENTAGE = 0.8;
    private final String name;
    /**
     * Set once in the constructor; flipping its capacity-reached flag is the only effect of either
     * barrier method apart from logging.
     */
    private ITransactionSnapshotService txSnapshotService;

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    public TransactionSnapshotCustomAction(String name,
                                           IAgentScheduledExecutorService scheduler,
                                           IEventGenerationService eventService,
                                           IConfigManager configManager,
                                           ITransactionSnapshotService transactionSnapshotService) {
        super(eventService, scheduler, configManager, RAISE_BARRIER_DESCRIPTION, LOWER_BARRIER_DESCRIPTION);
        this.name = name;
        txSnapshotService = transactionSnapshotService;
    }

    @Override
    protected void raiseBarrier(IBoundedCollection collection) {
        getLogger().debug("Transaction Snapshot will be paused due scheduler's task queue capacity reached.");
        txSnapshotService.setIsCapacityReached(true);
    }

    @Override
    protected boolean isSafeToLowerBarrier(IBoundedCollection collection) {
        int currentSize = collection.getCurrentSize();
        // The int size is compared with a double product. With an upper limit of 1000, the barrier
        // can drop at size 799 but not at 800; with a limit of 7 the threshold is 5.6, so size 5
        // passes and size 6 does not.
        return (currentSize < (SAFE_PERCENTAGE * collection.getBoundsEnforcer().getUpperLimit()));
    }

    @Override
    protected void lowerBarrier(IBoundedCollection collection) {
        // (int) (0.8 * 100) evaluates to 80, so the message reads "below 80% of the barrier".
        getLogger().debugParams("{}'s current size has dropped below {}% of the barrier", new Object[]{name, (int) (SAFE_PERCENTAGE * 100)});
        txSnapshotService.setIsCapacityReached(false);
    }
}
