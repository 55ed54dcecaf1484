/*
 * Collects the errors seen during one business transaction and answers whether it failed. Directly
 * reported errors go into a lazily created bounded map used as a set. Thread errors go into a
 * separate lazily created bounded synchronized set, with non-StringError objects wrapped.
 * hasError, getErrors and getErrorDescription read both collections, and a forced flag can mark
 * the transaction as failed. reset clears all three so the handler can start over.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringErrorWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;

public class ErrorHandler {
	
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ErrorHandler");
	
	
	private final AgentBusinessTransaction transaction;
	private final ITransactionMonitor txMonitor;
	private final IAgentSchedulerManager scheduleManager;
	private ADConcurrentHashMap<IErrorObject, Boolean> errorObjects;
	
	private Collection<StringError> threadErrorObjects;
	private boolean forceBTError;
	
	public ErrorHandler(AgentBusinessTransaction transaction,
			ITransactionMonitor txMonitor,
			IAgentSchedulerManager scheduleManager) {
		this.transaction = transaction;
		this.forceBTError = false;
		this.txMonitor = txMonitor;
		this.scheduleManager = scheduleManager;
	}

	/**
	 * Counts one error per call in the transaction's errors-per-minute aggregator, however many
	 * errors were recorded. A handler without a transaction does nothing.
	 */
	public void reportErrors() {
		if (transaction != null)
			reportError();
	}
	public boolean reportError(IErrorObject errorObject) {
		// A null error is treated as accepted and is not stored.
		if (errorObject == null) {
			return true;
		}
		if (errorObjects == null) {
			errorObjects = new BoundedConcurrentHashMap<IErrorObject, Boolean>(4, 2000, 
					BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
					"TransactionMonitoringService",
					"Tx-ErrorHandler-errorObjects-limit");
		}
		
		// The cross-app downstream error count is bumped before the duplicate check, so reporting
		// the same error twice counts twice here.
		CrossAppMetricReporter cmr = this.txMonitor.getCrossAppMetricReporter();
		if (cmr != null)
			cmr.reportDownstreamCallError();
		
		Boolean oldValue = errorObjects.put(errorObject, Boolean.TRUE);
		if (oldValue != null)
			return false; // error was already reported
		
		// Returns true only when the entry is now in the map; if the bounded map did not store it,
		// get yields null and the result is false.
		return errorObjects.get(errorObject) != null;
	}

	private void reportError() {
		transaction.getPerformanceDataHolder().getErrorsPerMinAggregator().report(1L);
	}
	
	
	public String getErrorDescription() {
	    String errorDescription = null;
	    
	    try {
	    	StringBuilder sb = null;
	        // Summaries are concatenated with no separator, reported errors first and then thread
	        // errors; if neither collection exists, the result is null.
	        if (this.errorObjects != null) {
	          sb = new StringBuilder();
	          for (IErrorObject errorObject : this.errorObjects.keySet())
	          {
	            sb.append(errorObject.getEventSummary());
	          }
	          
	        }
	        
	        if (this.threadErrorObjects != null) {
	        	if (sb == null) {
	        		sb = new StringBuilder();
	        	}
	        	for (IErrorObject errorObject : this.threadErrorObjects)
	        	{
	            	sb.append(errorObject.getEventSummary());
	        	}
	        	
	        	errorDescription = sb.toString();
	        } else {
	        	if (sb != null) {
	        		errorDescription = sb.toString();
	        	}
	        }
	    } catch (Throwable e) {
			logger.error("Error in capturing error object detail", e);	    	
	    }
	    return errorDescription;
	}

	public boolean hasError() {
		// Once isForceBTError has been called, the transaction counts as failed whatever errors
		// were recorded.
		if (forceBTError)
			return true;
		
		// Thread errors are consulted when none of the reported errors is a transaction error.
		if (this.errorObjects != null)
		{
		  for (IErrorObject errorObject : this.errorObjects.keySet())
		  {
			  if (errorObject.isTransactionError()) {
				  return true;
			  }
		  }
		}
		
		// check for thread errors
		if (this.threadErrorObjects != null) {
        	// For example, a transaction error with id 0 is skipped here, while the same error
        	// with id 5 makes hasError return true.
        	for (IErrorObject errorObject : this.threadErrorObjects)
        	{
        		// if errorObject.getId() is still zero, it is an unsent error and should be considered as such        		
        		if (errorObject.getId() > 0 && errorObject.isTransactionError()) {
				  return true;
        		}
        	}
			return false;
        	
		}
		
		return false;
	}

	public Collection<IErrorObject> getErrors() {
		if (threadErrorObjects == null) {
			// Without thread errors, the map's key set or an empty list is returned directly.
			// Otherwise both collections are copied into a new list sized for their combined
			// count.
			return this.errorObjects != null ? this.errorObjects.keySet() : new ArrayList<IErrorObject>();
		} else {
			ArrayList<IErrorObject> clonedErrorObjects = new ArrayList<IErrorObject>((this.errorObjects != null ? this.errorObjects.size() : 0) + this.threadErrorObjects.size());
			if (errorObjects != null) {
				CollectionHelper.addAll(clonedErrorObjects, errorObjects.keySet());
			}
			CollectionHelper.addAll(clonedErrorObjects, threadErrorObjects);
			return clonedErrorObjects;
		}
	}
	
	public void reportThreadError(IErrorObject errorObject, String msgPrefix) {
		if (errorObject == null) {
			return ;
		}
		if(this.threadErrorObjects == null) {
			// Double-checked creation makes concurrent reporters share one set, capped at 2000
			// entries.
			synchronized(this) {
				if(this.threadErrorObjects == null) {
					this.threadErrorObjects = CollectionHelper.createSynchronizedHashSet(new BoundedHashSet<StringError>(2000,
							"TransactionMonitoringService",
							"Tx-ErrorHandler-threadErrorObjects-limit")
					);
				}
			}
		}
		
		// StringError objects are stored as they are; any other error is wrapped with msgPrefix,
		// so the set holds only StringError.
		if (errorObject instanceof StringError) {
			CollectionHelper.addToCollection(this.threadErrorObjects, (StringError)errorObject);
		} else {
			CollectionHelper.addToCollection(this.threadErrorObjects, new StringErrorWrapper(errorObject, msgPrefix));
		}
		
	}

	/**
	 * Sets the forced flag, which makes hasError return true until reset is called.
	 */
	public void isForceBTError() {
		this.forceBTError  = true;
	}
	
	public void reset() {
		errorObjects = null;
		threadErrorObjects = null; 
		forceBTError = false;
	}
}
