/*
 * Gives the agent a service that runs runbook JMX actions. addOperations passes each matching
 * operation to the action handler and records SUCCESSFUL or FAILED under its id.
 * getOperationStatusUpdates hands those statuses out and forgets them. The two methods share the
 * status map under this object's lock. The volatile enabled flag, set by hotEnable and hotDisable,
 * gates only the start of addOperations.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JMXActionHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.BaseAgentOperationsManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.IAgentOperationService;
import com.fenvetra.ee.agent.runbook.ActionResult;
import com.fenvetra.ee.agent.runbook.IActionHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the runbook actions the controller sends as agent operations (operation name
 * OPERATION_RUNBOOK_JMX_ACTION: an MBean attribute get, set, increment or decrement) and reports
 * each one's status with the next status update. Actions run when they arrive, one at a time.
 */
public class RunbookOperationService implements IAgentOperationService
{
    /**
     * addOperations checks this same name again, so operations passed to it without going through
     * filter are still screened.
     */
    public static final String OPERATION_RUNBOOK_JMX_ACTION = "OPERATION_RUNBOOK_JMX_ACTION";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ops.runbook.RunbookOperationService");

    /**
     * The no-argument constructor uses a JMXActionHandler. The other constructor takes any
     * IActionHandler.
     */
    private final IActionHandler jmxActionHandler;

    /**
     * Holds statuses not yet reported. A second result for the same id replaces the first before
     * it is read.
     */
    private final Map<Long, AppAgentOperationStatus> statusUpdates = new HashMap<Long, AppAgentOperationStatus>();

    /**
     * Volatile because hotEnable and hotDisable are not synchronized. A batch already running is
     * not stopped by a disable.
     */
    private volatile boolean enabled = true;

    public RunbookOperationService()
    {
        this(new JMXActionHandler());
    }

    public RunbookOperationService(IActionHandler jmxActionHandler)
    {
        this.jmxActionHandler = jmxActionHandler;
    }

    @Override
    public Collection<AppAgentOperation> filter(Collection<AppAgentOperation> list)
    {
        // Keeps only the operations named OPERATION_RUNBOOK_JMX_ACTION.
        return BaseAgentOperationsManager.filter(list, new String[] { OPERATION_RUNBOOK_JMX_ACTION });
    }

    @Override
    public void hotEnable()
    {
        enabled = true;
    }

    @Override
    public void hotDisable()
    {
        enabled = false;
    }

    /**
     * Runs each runbook operation and records it as successful or failed; while disabled the
     * operations are left for later.
     */
    @Override
    public synchronized Collection<AppAgentOperation> addOperations(Collection<AppAgentOperation> newOperations)
    {
        Collection<AppAgentOperation> processed = new ArrayList<AppAgentOperation>();
        // A null collection is treated like an empty one.
        if (!enabled || newOperations == null)
        {
            return processed;
        }
        for (AppAgentOperation operation : newOperations)
        {
            // Null and non-runbook operations are left out of the returned collection and get no
            // status.
            if (operation == null || !OPERATION_RUNBOOK_JMX_ACTION.equals(operation.getOperationName()))
            {
                continue;
            }
            ActionResult result;
            try
            {
                // Every Throwable, Errors included, becomes a failed result, so one broken action
                // does not stop the rest of the batch.
                result = jmxActionHandler.execute(operation);
            }
            catch (Throwable t)
            {
                logger.error("Runbook action " + operation.getId() + " failed", t);
                result = ActionResult.getFailedActionResult();
            }
            logger.info("Runbook action " + operation.getId() + " finished: " + result);
            // Example: operation 42 whose handler throws is stored as 42 -> FAILED.
            statusUpdates.put(operation.getId(),
                              result.isSuccessful() ? AppAgentOperationStatus.SUCCESSFUL : AppAgentOperationStatus.FAILED);
            // Failed operations count as processed too. Only skipped ones are absent.
            processed.add(operation);
        }
        return processed;
    }

    /**
     * Actions run to completion when added, so there is nothing left to cancel.
     */
    @Override
    public void cancelOperations(Collection<Long> cancelOperationForAddIds)
    {
    }

    @Override
    public synchronized Map<Long, AppAgentOperationStatus> getOperationStatusUpdates()
    {
        // Copying and clearing under the lock reports each status exactly once. With ids 7 and 9
        // recorded, the first call returns both and a second call returns an empty map.
        Map<Long, AppAgentOperationStatus> updates = new HashMap<Long, AppAgentOperationStatus>(statusUpdates);
        statusUpdates.clear();
        return updates;
    }
}
