/*
 * Links objects handed to other threads ("forked job instances") to the
 * TransactionIdentificationContext of the transaction that created them, so the thread that later
 * runs them can recover it. Objects implementing IForkedInstanceTemplate keep the context in their
 * own tic field, and other objects are kept in a bounded map keyed by identity. A lookup consumes
 * the link. A plain context is cleared on its first lookup, while a retention-based one is cloned
 * on each lookup and cleared only when its retention count reaches zero. Every public tracking,
 * lookup and contains call bumps a counter that getLookups reads and resets.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.intf.IForkedInstanceTemplate;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.EnumSet;

public class NewTransactionMonitorHelperLanguageSpecific
{
    /**
     * Keys are compared by reference, so two equal but distinct objects are tracked separately.
     * The limit of 10000 only warns when exceeded.
     */
    private final AdaptableConcurrentHashMap<Object, TransactionIdentificationContext> forkedJobInstances;

    private final IAgentAtomicInteger lookUps = new AgentAtomicIntegerImpl();

    public NewTransactionMonitorHelperLanguageSpecific(AdaptableConcurrentHashMap.StaleEntryListener staleListener)
    {        
        this.forkedJobInstances = new BoundedConcurrentReferenceHashMapBuilder()
                .withStaleEntryListener(staleListener)
                .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                .withUpperLimit(10000)
                .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
                .withServiceName("TransactionMonitoringService")
                .withPropertyName("NewTransactionMonitorHelperLanguageSpecific-forkedJobInstances-limit")
                .build();

        // Without an injector, no heap-optimisation observer is registered for the map.
        if (LifeCycleManager.getInjector() != null)
        {
            HeapOptimisationConfiguration heapOptimisationConfiguration = LifeCycleManager.getInjector().heapOptimisationConfiguration();
            heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver(forkedJobInstances, 10000, "NewTransactionMonitorHelperLanguageSpecific.forkedJobInstances"));
        }
        
    }

    public TransactionIdentificationContext trackForkedJobInstance(Object invokedObject, TransactionIdentificationContext transactionIdentificationContext)
    {
        // Counted whether or not anything is stored.
        lookUps.incrementAndGet();
    	//An IForkedInstanceTemplate carries the tic itself; any other object is tracked in the map
    	if (invokedObject instanceof IForkedInstanceTemplate)
    	{
    		IForkedInstanceTemplate realObject = (IForkedInstanceTemplate)invokedObject;
    		TransactionIdentificationContext previousTic = (TransactionIdentificationContext) realObject.getTic();
    		realObject.setTic(transactionIdentificationContext);
    		// Like Map.put, this overwrites and returns the previous context, or null if there was
    		// none.
    		return previousTic;
    	}    	
    	else
    	{
    		return forkedJobInstances.put(invokedObject, transactionIdentificationContext);
    	}
    }

    public TransactionIdentificationContext trackForkedJobInstanceIfAbsent(Object invokedObject, TransactionIdentificationContext transactionIdentificationContext)
    {
        lookUps.incrementAndGet();
        if (invokedObject instanceof IForkedInstanceTemplate)
        {
            IForkedInstanceTemplate realObject = (IForkedInstanceTemplate) invokedObject;
            TransactionIdentificationContext previousTic = (TransactionIdentificationContext) realObject.getTic();
            // The context is set only when none is present, so a null return tells the caller its
            // context was the one stored, just as putIfAbsent does for the map.
            if (previousTic == null)
                realObject.setTic(transactionIdentificationContext);
            return previousTic;
        }
        else
        {
            return forkedJobInstances.putIfAbsent(invokedObject, transactionIdentificationContext);
        }
    }

    private RetentionBasedTransactionIdentificationContext cloneAndHandleRetentionContext(RetentionBasedTransactionIdentificationContext context, Object invokedObject)
    {
        // Each caller gets its own clone (created with the flag true), while the shared original
        // keeps the count.
        RetentionBasedTransactionIdentificationContext retentionContext =
                new RetentionBasedTransactionIdentificationContext(
                        context, true);
        // For example, with a retention count of 2 the first lookup decrements it to 1 and keeps
        // the link, and the second decrements it to 0 and clears it. Both lookups receive clones.
        if (context.decrementAndGetRetentionCount() <= 0)
        {
            if (invokedObject instanceof IForkedInstanceTemplate)
            {
                ((IForkedInstanceTemplate) invokedObject).setTic(null);
            }
            else
            {
                forkedJobInstances.remove(invokedObject);
            }
        }
        return retentionContext;
    }

    public TransactionIdentificationContext lookupForkedJobInstance(Object invokedObject)
    {
        lookUps.incrementAndGet();
    	TransactionIdentificationContext context;
    	
    	//Read the tic from the IForkedInstanceTemplate if the object is one
    	if (invokedObject instanceof IForkedInstanceTemplate)
    	{
    		context = (TransactionIdentificationContext) ((IForkedInstanceTemplate)invokedObject).getTic();
    	}    	
    	else
    	{
    		context = forkedJobInstances.get(invokedObject);
    	}
        
        if (context != null)
        {
            if (context instanceof RetentionBasedTransactionIdentificationContext)
            {
                RetentionBasedTransactionIdentificationContext retentionContext = (RetentionBasedTransactionIdentificationContext) context;          
                
                // For parallel execution, the shared context is locked so concurrent lookups
                // decrement and clear one at a time. The sequential case skips the lock.
                if(retentionContext.isParallelExecution())
                {
	                synchronized (context)
	                {
	                	retentionContext = cloneAndHandleRetentionContext(retentionContext, invokedObject);
	                }
                }
                else
                {
                	retentionContext = cloneAndHandleRetentionContext(retentionContext, invokedObject);
                }
                
                // The caller always gets the clone, never the stored instance.
                return retentionContext;
            }
            else
            {
            	//If this is a non RetentionBasedTransactionIdentificationContext we still need to set tic to null for this object!
            	if (invokedObject instanceof IForkedInstanceTemplate)
            	{
            		((IForkedInstanceTemplate)invokedObject).setTic(null);
            	}
            	else
            	{
            		// A non-retention context is single-use, so a second lookup for the same
            		// object returns null.
            		forkedJobInstances.remove(invokedObject);
            	}
            }
        }
        // Null when the object was never tracked or was already consumed.
        return context;
    }

    
    public boolean containsForkedJobInstance(Object trackedObject)
    {
        lookUps.incrementAndGet();
    	
        //An IForkedInstanceTemplate is tracked through its own tic
        if (trackedObject instanceof IForkedInstanceTemplate)
        {
        	// Unlike a lookup, this check does not consume the link.
        	return ((IForkedInstanceTemplate)trackedObject).getTic() != null;
        }
        else
        {
        	return forkedJobInstances.containsKey(trackedObject);
        }
    }
    
    public long getLookups()
    {
    	// Returns the count since the previous call and resets it to 0. For example, three lookups
    	// followed by this call return 3, and calling it again straight away returns 0.
    	return lookUps.getAndSet(0);
    }
}
