/*
 * Routes transient operation requests, while a session id is set, to the executor registered for
 * the request's operation type. Synchronous executors run on the calling thread, or on the
 * scheduler when asked for asynchronously, and their result goes to the callback. Asynchronous
 * executors replace the single active operation held in an atomic reference. That operation then
 * receives introspection events and supplies pending events. The expected order is startSession,
 * executor registration by subclasses through addNewOperationExecutor, execute calls, and finally
 * endSession, which stops the active operation and clears the id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientAsyncOperationExecutable;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientOperationExecutor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationCallback;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSynchOperationExecutable;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 *  A skeleton implementation for {@link ITransientSessionOperationsHandler}. This class will handle the creation and running
 *  of transient operations registered in the SessionsHandler.
 */
public abstract class ATransientOperationsHandler implements ITransientSessionOperationsHandler
{

    /**
     * Protected so subclasses and their executors log through the same logger.
     */
    protected final IADLogger logger;
    /**
     * Package-private; it runs synchronous executors off the caller's thread when they are
     * requested through executeOperationAsynchronously.
     */
    final IAgentScheduledExecutorService scheduler;
    private final TransientOperationConstants.SESSION_TYPE transientSessionType;
    /**
     * Operation type to executor, filled by subclasses through addNewOperationExecutor; a second
     * put for the same type replaces the first.
     */
    private Map<TransientOperationConstants.OPERATIONS, ITransientOperationExecutor> operationExecutorsMap = new HashMap<TransientOperationConstants.OPERATIONS, ITransientOperationExecutor>();
    /**
     * Holds at most one asynchronous operation, set after it starts and cleared by
     * stopActiveOperation; most readers go through getActiveOperation, which hides an operation
     * that reports itself inactive.
     */
    private final AtomicReference<ITransientOperationExecutor> activeOperationReference = new AtomicReference<ITransientOperationExecutor>(null);

    /**
     * A null value means no session; any non-null value enables the execute methods.
     */
    protected String sessionId;

    public ATransientOperationsHandler(IAgentScheduledExecutorService scheduler, TransientOperationConstants.SESSION_TYPE transientSessionType, IADLogger logger)
    {
        this.scheduler = scheduler;
        this.transientSessionType = transientSessionType;
        this.logger = logger;
    }


    public TransientOperationConstants.SESSION_TYPE getTransientOperationsSessionType()
    {
        return transientSessionType;
    }


    public String getSessionID()
    {
        return sessionId;
    }

    public boolean isTransientOperationsSessionActive()
    {
        return sessionId != null;
    }

    /**
     * Returns null when no session is active, the info is null, no executor is registered for the
     * type, or the executor is not synchronous; otherwise it returns the executor's result
     * computed on the calling thread.
     */
    public TransientEventData executeOperationSynchronously(ITransientOperationInfo operationInfo)
    {
        if (isTransientOperationsSessionActive() && operationInfo != null)
        {
            ITransientOperationExecutor transientOperation = getTransientOperationExecutor(operationInfo);
            if (transientOperation == null)
            {
                logger.error("Cannot execute transient operation " + operationInfo.getOpId() + " - No Valid Transient operation registered.");
                return null;
            }
            else
            {
                if (!(transientOperation instanceof ITransientSynchOperationExecutable))
                {
                    logger.error("Attempting to execute non-SyncTransientOperation as syncOperation.");
                    return null;
                }
                ITransientSynchOperationExecutable transientSynchOperation = (ITransientSynchOperationExecutable) transientOperation;
                return transientSynchOperation.executeOperationSynchronously(operationInfo);

            }
        }
        return null;
    }

    /**
     * Does nothing when no session is active or the info is null. Synchronous executors are
     * scheduled with zero delay. Asynchronous ones displace the current active operation and start
     * on the calling thread.
     */
    public void executeOperationAsynchronously(final ITransientOperationInfo operationInfo, final ITransientSessionOperationCallback callback)
    {
        if (isTransientOperationsSessionActive() && operationInfo != null)
        {
            final ITransientOperationExecutor transientOperation = getTransientOperationExecutor(operationInfo);
            if (transientOperation == null)
            {
                logger.error("Cannot execute transient operation " + operationInfo.getOpId() + " - No Valid Transient operation registered.");
                return;
            }
            if (transientOperation instanceof ITransientSynchOperationExecutable)
            {
                //Execute the operation in the scheduler thread.
                scheduler.schedule(new IAgentRunnable()
                {
                    public void run()
                    {
                        ITransientSynchOperationExecutable transientSynchOperation = (ITransientSynchOperationExecutable) transientOperation;
                        TransientEventData transientEventData = transientSynchOperation.executeOperationSynchronously(operationInfo);
                        // The callback takes a set, so the single result is wrapped; a null result
                        // is still added, since HashSet accepts null.
                        Set<TransientEventData> transientEventDataSet = new HashSet<TransientEventData>();
                        transientEventDataSet.add(transientEventData);
                        callback.addOperationResults(getTransientOperationsSessionType(), transientEventDataSet);
                    }
                }, 0, AgentTimeUnit.SECONDS);
            }
            else if (transientOperation instanceof ITransientAsyncOperationExecutable)
            {
                //Stop any existing operation.
                stopActiveOperation();
                ITransientAsyncOperationExecutable transientAsyncOperation = (ITransientAsyncOperationExecutable) transientOperation;
                //Executing the operation directly on current thread
                transientAsyncOperation.executeOperationAsynchronously(operationInfo, callback);
                // Recorded after the start call so later introspection events, getEventsToSend and
                // stopActiveOperation reach this operation.
                activeOperationReference.set(transientOperation);
            }
        }
    }

    /**
     * Deferred events reach only an active asynchronous operation; otherwise they are dropped.
     */
    public void handleDeferredIntrospectionEvent(String entryPointType,
                                             IMatchPointPayload matchPointPayload,
                                             String transientBTName)
    {
        ITransientOperationExecutor activeOperation = getActiveOperation();
        if (activeOperation != null && activeOperation instanceof ITransientAsyncOperationExecutable)
        {
            ITransientAsyncOperationExecutable transientAsyncOperation = (ITransientAsyncOperationExecutable) activeOperation;
            transientAsyncOperation.handleDeferredTransientOperationCallback(entryPointType, matchPointPayload, transientBTName);
        }
    }

    /**
     * Returns the active operation's verdict, or false when no active asynchronous operation
     * exists.
     */
    public boolean handleIntrospectionEvent(Object invokedObject,
                                         Object[] paramValues,
                                         String entryPointType,
                                         IMatchPointPayload matchPointPayload,
                                         ITransactionAcceptor transactionAcceptor,
                                         int transformationId)
    {
        ITransientOperationExecutor activeOperation = getActiveOperation();
        if (activeOperation != null && activeOperation instanceof ITransientAsyncOperationExecutable)
        {
            ITransientAsyncOperationExecutable transientAsyncOperation = (ITransientAsyncOperationExecutable) activeOperation;
            return transientAsyncOperation.handleTransientOperationCallback(invokedObject, paramValues,
                                                             entryPointType,
                                                             matchPointPayload,
                                                             transactionAcceptor,
                                                             transformationId);
        }
        return false;
    }

    public Set<TransientEventData> executeOperationsSynchronously(Set<ITransientOperationInfo> operations)
    {
        return new HashSet<TransientEventData>();
    }

    public void executeOperationsAsynchronously(Set<ITransientOperationInfo> operations, ITransientSessionOperationCallback callback)
    {
        //TODO Run batch of operations asynchronously.
    }

    public boolean isWaitingForCallback(String entryPointType) {
      // Reads the reference directly rather than through getActiveOperation, so an operation that
      // reports itself inactive is still asked.
      ITransientOperationExecutor activeOperation = activeOperationReference.get();
      if (activeOperation != null && !(activeOperation instanceof ITransientSynchOperationExecutable))
      {
        ITransientAsyncOperationExecutable transientAsyncOperation = (ITransientAsyncOperationExecutable) activeOperation;
        return transientAsyncOperation.isWaitingForCallback(entryPointType);
      }
      return false;
    }
    
    /**
     * A new list on each call; it is empty when no operation is active.
     */
    public List<TransientEventData> getEventsToSend()
    {
        List<TransientEventData> eventsToSend = new ArrayList<TransientEventData>();
        ITransientOperationExecutor activeOperation = getActiveOperation();
        if (activeOperation != null)
        {
            eventsToSend.addAll(activeOperation.getEventsToSend());
        }
        return eventsToSend;
    }

    /**
     * Replaces any current id without stopping the active operation.
     */
    public void startSession(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public void endSession(String sessionId)
    {
        // Only the matching id ends the session: with "a" active, endSession("b") or
        // endSession(null) changes nothing.
        if (sessionId != null && sessionId.equals(this.sessionId))
        {
            stopActiveOperation();
            this.sessionId = null;
        }
    }

    private ITransientOperationExecutor getActiveOperation()
    {
        ITransientOperationExecutor activeOperation = activeOperationReference.get();
        // An operation that has finished on its own is treated as absent, even while still
        // referenced.
        if (activeOperation != null && activeOperation.isOperationActive())
        {
            return activeOperation;
        }
        return null;
    }

    private void stopActiveOperation()
    {
        ITransientOperationExecutor activeOperation = activeOperationReference.get();
        // The reference is cleared only when something was stopped; an inactive operation stays
        // referenced but getActiveOperation hides it.
        if (activeOperation != null && activeOperation.isOperationActive() && activeOperation instanceof ITransientAsyncOperationExecutable)
        {
            ITransientAsyncOperationExecutable transientAsyncOperation = (ITransientAsyncOperationExecutable) activeOperation;
            transientAsyncOperation.stopActiveOperation();
            activeOperationReference.set(null);
        }
    }

    protected void addNewOperationExecutor(TransientOperationConstants.OPERATIONS operationType, ITransientOperationExecutor transientOperation)
    {
        operationExecutorsMap.put(operationType, transientOperation);
    }

    private ITransientOperationExecutor getTransientOperationExecutor(ITransientOperationInfo operationInfo)
    {
        // The operation name in the request is turned into the enum key that executors are
        // registered under.
        TransientOperationConstants.OPERATIONS operationType = EnumHelper.getEnum(TransientOperationConstants.OPERATIONS.class, operationInfo.getOperation());
        return getTransientOperationExecutor(operationType);
    }

    private ITransientOperationExecutor getTransientOperationExecutor(TransientOperationConstants.OPERATIONS operationType)
    {
        // Returns null for a type that has no registered executor.
        if (operationExecutorsMap.containsKey(operationType))
        {
            return operationExecutorsMap.get(operationType);
        }
        return null;
    }
}
