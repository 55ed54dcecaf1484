package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.locks.AgentReentrantLockImpl;
import com.fenvetra.ee.util.spi.IAgentCondition;
import com.fenvetra.ee.util.spi.IAgentLock;

/****************************************************************************************
 * This class provides a circular queue.  It is meant to be used in cases where a       *
 * single thread is putting data items into the queue and a single single thread is     *
 * retrieving them.  It is thread-safe (but not synchronized) in supporting this        *
 * use-case.                                                                            *
 *                                                                                      *
 * If a thread setting data into the queue encounters a full queue, it waits for        *
 * the thread retrieving items from the queue to free up space in it.  Multiple threads *
 * can wait at one time.                                                                *
 *                                                                                      *
 ****************************************************************************************/
class BackgroundTransactionDataReporterQueueSync
{
	/**
	 * One logger shared by all instances; debug and trace calls are guarded so that no message
	 * strings are built when those levels are off.
	 */
	static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackgroundTransactionDataReporterQueueSync");
	
	/****************************************************************************************
	 * These members store the actual data in the queue, and indices into it.               *
	 ****************************************************************************************/
	
	//The queue.
	private long[] metricValuesArray;
	private IMetricAggregator[] metricAggregatorArray;
	
	//Used by the thread doing the set to maintain the next location in the circular queue.
	//This value indicates the next element to use when setting values into the queue.
	private int nextElementToSet;
	//Used by the thread doing the drain to maintain the current location in the circular queue
	private int nextElementToDrain;
	
	//For debugging, and to ensure accounting is right:
	private int numWaiting;
	private int size;
	private volatile int numUsed;
	private volatile int numAddRequests;
	private volatile int numWaits;
	
	//We use this lock and its condition to put setters to sleep while the queue is full
	//and to wake them up once the drainer frees up space.
	private final IAgentLock lock;
	private final IAgentCondition condition;
	
	
	/****************************************************************************************
	 * Constructor.                                                                         *
	 ****************************************************************************************/
	
	BackgroundTransactionDataReporterQueueSync(int initialSize)
	{
		size = initialSize;
		metricValuesArray = new long[size];
		metricAggregatorArray = new IMetricAggregator[size];
		
		lock = new AgentReentrantLockImpl();
		condition = lock.newCondition();
	}
	
	
	/****************************************************************************************
	 * This method adds a metric to the queue.                                              *
	 ****************************************************************************************/
	
	void set(long timeTaken, IMetricAggregator metricAggregator)
	{
		//Obtain the lock due to possible multiple threads setting data into the queue,
		//and waking up from sleep:
		lock.acquireLock();
		
		try
		{
			//If the queue is full, wait for a space to open up:
			if (numUsed == size)
			{
				//Debug logging:
				if (logger.isDebugEnabled())
				{
					logger.debug("BackgroundTransactionDataReporterQueue.set() has to wait for a free queue element");
				}
				
				numWaits++;
				
				//Wait for our turn to store our data:
				do
				{
					//Wait our turn:
					numWaiting++;
					// await releases the lock while sleeping, which is what lets drainInto and
					// expandQueue take it and free space.
					condition.await();
					// Re-checked in the loop because signalAll wakes every waiter and an earlier
					// setter may refill the queue first.
					numWaiting--;
				}
				while (numUsed == size);
				
				//Debug logging:
				if (logger.isDebugEnabled())
				{
					logger.debug("BackgroundTransactionDataReporterQueue.set() is done waiting for a free queue element");
				}
			}
			
			//Store the element, preserving the order of the array.  We have the lock, and the given index
			//is always bounded by the size of the queue, so no need to check for skipping over a full
			//queue.
			metricValuesArray[nextElementToSet] = timeTaken;
			metricAggregatorArray[nextElementToSet] = metricAggregator;
			// Advanced after both arrays are written, so the value and aggregator at one index
			// always belong to the same call.
			nextElementToSet = incrementSequence(nextElementToSet, 1);
			
			//Update the accounting:
			numUsed++;
			numAddRequests++;
		}
		
		//We should never get interrupts.
		catch (InterruptedException e)
		{
			// numWaiting was raised before await, so it is lowered here to keep the count that
			// returnProcessedElements and purgeData test; the item is dropped and the interrupt
			// status is not restored.
			numWaiting--;
		}
		
		finally
		{
			lock.unlock();
		}
	}
	
	
	/**
	 * Batch variant of set(); the wait releases only when all numToProcess elements fit at once,
	 * so a numToProcess larger than size never stops waiting unless expandQueue grows the queue
	 * past it.
	 */
	void set(long[] timeTaken, IMetricAggregator[] metricAggregator, int numToProcess)
	{
		//Obtain the lock due to possible multiple threads setting data into the queue,
		//and waking up from sleep:
		lock.acquireLock();
		
		try
		{
			//If the queue doesn't have space for all the elements we are adding, wait for enough
			//a space to open up:
			if ((numUsed + numToProcess) > size)
			{
				//Debug logging:
				if (logger.isDebugEnabled())
				{
					logger.debug("BackgroundTransactionDataReporterQueue.set() has to wait for a set of free queue elements");
				}
				
				numWaits++;
				
				//Wait for our turn to store our data:
				do
				{
					//Wait our turn:
					numWaiting++;
					condition.await();
					numWaiting--;
				}
				while ((numUsed + numToProcess) > size);
				
				//Debug logging:
				if (logger.isDebugEnabled())
				{
					logger.debug("BackgroundTransactionDataReporterQueue.set() is done waiting for a set of free queue elements");
				}
			}
			
			//Store the element, preserving the order of the array.  We have the lock, and the given index
			//is always bounded by the size of the queue, so no need to check for skipping over a full
			//queue.
			for (int i = 0; i < numToProcess; i++)
			{
				metricValuesArray[nextElementToSet] = timeTaken[i];
				metricAggregatorArray[nextElementToSet] = metricAggregator[i];
				nextElementToSet = incrementSequence(nextElementToSet, 1);
			}
			
			//Update the accounting:
			numUsed += numToProcess;
			numAddRequests++;
		}
		
		//We should never get interrupts.
		catch (InterruptedException e)
		{
			numWaiting--;
		}
		
		finally
		{
			lock.unlock();
		}
	}
	
	
	/****************************************************************************************
	 * This method wraps around to the beginning of the queue, if needed.                   *
	 ****************************************************************************************/
	
	private int incrementSequence(int sequenceNum, int increment)
	{
		//Move ahead:
		int returnValue = sequenceNum + increment;
		
		//If we wrapped around:
		if (returnValue >= size)
		{
			// Wraps by the overshoot: with size 8, sequenceNum 6 and increment 3, numPriorToWrap
			// is 2 and the result is 1. This holds only while increment is no more than size.
			int numPriorToWrap = size - sequenceNum;
			returnValue = increment - numPriorToWrap;
		}
		
		return returnValue;
	}
	
	
	/****************************************************************************************
	 * This method moves the elements in the queue into the arrays given to it by the       *
	 * caller.  It is recommended (for now), given the current design, to call this method  *
	 * only with an array large enough to hold the entire queue.                            *
	 ****************************************************************************************/
	
	void drainInto(long[] drainMetricValuesArray, IMetricAggregator[] drainMetricAggregatorArray)
	{
		//Obtain the lock to make changes to the data members:
		lock.acquireLock();
		
		try
		{
			//If there is any point in continuing:
			if (numUsed > 0)
			{
				//Determine how many elements we are going to drain. This would typically be all of them.
				int numToDrain = numUsed;
				// A short destination drains only its length; the rest stays queued and
				// nextElementToDrain advances by exactly the amount copied.
				if (numToDrain > drainMetricValuesArray.length)
				{
					numToDrain = drainMetricValuesArray.length;
				}
				
				//If we have to wrap to get all the data:
				if ((nextElementToDrain + numToDrain) > size)
				{
					//Determine how many are to be copied before wrapping:
					int numPriorToWrap = size - nextElementToDrain;
					
					//Determine how many are to be copied after wrapping:
					int numAfterWrap = numToDrain - numPriorToWrap;
					
					//Copy from the offset to the end of the queue into the local variables:
					System.arraycopy(metricValuesArray, nextElementToDrain, drainMetricValuesArray, 0, numPriorToWrap);
					System.arraycopy(metricValuesArray, 0, drainMetricValuesArray, numPriorToWrap, numAfterWrap);
					System.arraycopy(metricAggregatorArray, nextElementToDrain, drainMetricAggregatorArray, 0, 
							numPriorToWrap);
					System.arraycopy(metricAggregatorArray, 0, drainMetricAggregatorArray, numPriorToWrap,
							numAfterWrap);
				}
				
				//Else there is just one copy operation:
				else
				{
					//Copy from the offset into the local variables:
					System.arraycopy(metricValuesArray, nextElementToDrain, drainMetricValuesArray, 0, numToDrain);
					System.arraycopy(metricAggregatorArray, nextElementToDrain, drainMetricAggregatorArray, 0,
							numToDrain);
				}
				
				//Return the processed elements so the setters can use the queue space again:
				returnProcessedElements(numToDrain);
				
				//Debug logging:
				if (logger.isTraceEnabled())
				{
					logger.trace("BackgroundTransactionDataReporterQueue.drainInto() has returned " + 
							Integer.toString(numToDrain) + " queue elements");
				}
			}
		}
		
		finally
		{
			lock.unlock();
		}
	}
	
	
	/****************************************************************************************
	 * This method updates the accounting so that the setters can know how much space there *
	 * is left in the queue.                                                                *
	 ****************************************************************************************/
	
	private void returnProcessedElements(int numToReturn)
	{
		//Update the accounting:
		numUsed -= numToReturn;
		nextElementToDrain = incrementSequence(nextElementToDrain, numToReturn);
		
		//Wake up whoever else is waiting.  We now have some more space in the queues:
		if (numWaiting > 0)
		{
			//Debug logging:
			if (logger.isDebugEnabled())
			{
				logger.debug("BackgroundTransactionDataReporterQueue.returnProcessedElements() is notifying " + 
						Integer.toString(numWaiting) + " waiters");
			}
			
			//Wake up the setters:
			condition.signalAll();
		}
	}
	
	
	/****************************************************************************************
	 * These methods support the maintenance of the queue's size.                           *
	 ****************************************************************************************/
	
	int getQueueSize()
	{
		return metricValuesArray.length;
	}


	int getNumUsed()
	{
		return numUsed;
	}

	
	void expandQueue(int newSize)
	{
		//Lock access pending our reset:
		lock.acquireLock();
		
		//Create our new array:
		try
		{
			// Shrinking below numUsed would lose queued data, so such a request is ignored without
			// notice.
			if (newSize >= numUsed)
			{
				long[] newMetricValuesArray = new long[newSize];
				IMetricAggregator[] newMetricAggregatorArray = new IMetricAggregator[newSize];
				
				//Copy the existing data into the new array; draining resets the count, so keep it:
				int numCopied = numUsed;
				// The lock is reentrant, so drainInto can lock again here; it packs the data from
				// index 0 of the new arrays.
				drainInto(newMetricValuesArray, newMetricAggregatorArray);
				// Restored because drainInto subtracted what it drained, but the data is still
				// queued in the new arrays.
				numUsed = numCopied;

				//Calculate the new setting location.  The data is draining from the beginning and is
				//packed into that beginning.
				nextElementToDrain = 0;
				nextElementToSet = numUsed;
				// When the new queue is exactly full, the next set slot wraps to 0, which equals
				// nextElementToDrain.
				if (nextElementToSet >= newSize)
				{
					nextElementToSet = 0;
				}
				
				//Swap out the queue:
				metricValuesArray = newMetricValuesArray;
				metricAggregatorArray = newMetricAggregatorArray;
				// size is changed last, since drainInto and incrementSequence above still need the
				// old size.
				size = newSize;
				
				//Debug logging:
				if (logger.isDebugEnabled())
				{
					logger.debug("CircularQueue.expandQueue() changed size of queue to " + Integer.toString(newSize));
				}
				
				//Wake up any waiting setters to check for available space again:
				if ((numWaiting > 0) && (newSize > numUsed))
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("CircularQueue.expandQueue() is notifying " + Integer.toString(numWaiting) + " waiters");
					}
					
					condition.signalAll();
				}
			}
		}
		
		finally
		{
			lock.unlock();
		}
	}
	

	/****************************************************************************************
	 * This method returns the percentage of calls to set new metrics that had to wait      *
	 * due to the queue being full.                                                         *
	 ****************************************************************************************/
	
	float getWaitPercentage()
	{
		//No locking:
		float returnValue = 0.0f;
		if (numAddRequests > 0)
		{
			// This is a fraction from 0 to 1, not scaled to 100; 3 waits in 12 requests give 0.25.
			returnValue =  ((float)numWaits / (float)numAddRequests);
		}

		numAddRequests = 0;
		numWaits = 0;
		
		return returnValue;
	}
	

	/****************************************************************************************
	 * This method resets accounting data.  It does not clear out the actual data.          *
	 ****************************************************************************************/
	
	void purgeData()
	{
		lock.acquireLock();
		
		try
		{
			//Can only perform this function if no one is waiting.
			//(Normally would never have anyone waiting.)
			if (numWaiting == 0)
			{
				numUsed = 0;
				nextElementToDrain = 0;
				nextElementToSet = 0;
			}
		}
		
		finally
		{
			lock.unlock();
		}
	}
}
