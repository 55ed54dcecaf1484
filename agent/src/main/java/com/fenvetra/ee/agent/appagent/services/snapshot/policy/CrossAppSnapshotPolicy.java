/*
 * Triggers a snapshot for transactions whose context marks them as snapshot-enabled for a
 * cross-app business transaction, subject to a diagnostic request counter. The counter is fetched
 * once from a static accessor, and both its global and per-transaction limits decide the outcome.
 * Configuration passed to configure is ignored.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

public class CrossAppSnapshotPolicy implements ISnapshotPolicy
{

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CrossAppSnapshotPolicy");
    private final IRequestCounter counter = RequestCounter.getDiagnosticRequestCounter();

    public SnapshotPolicy getName() {
        return SnapshotPolicy.CROSS_APP_POLICY;
    }

    public void configure(BTConfigurations configurations) {

    }

    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long btID) {
        if(currentTransactionContext.isSnapshotEnabledForCrossAppBT()) {
            // The global limit is checked before any per-transaction counting. This refusal path
            // logs at trace level, while the per-transaction refusal below logs nothing.
            if(counter.isGlobalLimitReached()) {
                logger.trace("Cross app global snapshot policy limit reached. No snapshot will be taken.");
                return SnapshotTrigger.EMPTY_TRIGGER;
            }

            // canStartThenIncrement decides per transaction id. When it returns false, the call
            // ends in the empty trigger below, as do transactions not flagged for cross-app
            // snapshots.
            if(counter.canStartThenIncrement(btID)) {
                return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForCrossAppSnapshot());
            }
        }
        return SnapshotTrigger.EMPTY_TRIGGER;
    }
}
