package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>This class is used to track which objects inserted into it have survived a given length of time.
 * It is oriented to be used to track objects passed into constructors, something that occurs on any kind
 * of object creation, so it must be efficient.</p>
 *
 * <p>The basic idea it is mimic generational garbage collection. The entire tracking period is
 * divided into defined "generations". Each generation represents a smaller,
 * non-overlapping period of the entire tracking time.  Each period is considered "old" once its
 * time window has expired and is placed on a queue for periodic sweeping by the SurvivorSweeper.
 * The SurvivorSweeper cleans out any items in the generation that have been garbage collected,
 * and promotes any items that have been present for the "survival age" of the tracker (survivalAgeInMinutes)
 * into the unreapedSurvivors list.  This is a FIFO list that is emptied every time reap() is called.
 * For tracking performance, we assume other parts of the program will do something useful
 * with all the survivors each time it is called.</p>
 *
 */
public final class GenerationalObjectSurvivalTracker
{
	// The current queue of objects to be added to.  It is atomic in order
    // to not use any locks - no thread should be allowed to block on this lock.
	private final AtomicReference<Generation> currentGeneration;

	// This is the list of generations which are considered "old" and are pending cleanout by the SurvivorSweeper.
	private final List<Generation> completedGenerations;

	// The GenerationSwitcher is the runnable run periodically to create a
	// new Generation and then move the old generation to the completedGenerations
	// list.  After that, the SurvivorSweeper will clean it out.  Once the last
	// switch is done, an internal flag is set so that any new calls to addNewObject
	// are redirected to a no-op.
	private final GenerationSwitcher generationSwitcher;
	private final IAgentScheduledFuture generationSwitcherSchedule;

	// The survivor sweeper removes any non-objects (items that have been garbage collected)
	// from the existing generations.  If it encounters a Generation whose final sweep
	// is done then it removes it. If the Generation has existed longer than
	// the tracker survival age, its survivors are transferred to the list of unreapedSurvivors.
	private final SurvivorSweeper survivorSweeper;
	private final IAgentScheduledFuture survivorSweeperSchedule;

	// these are the default values for internal looping times and tracking/survival ages
	private static final int default_generationLengthInSeconds = 30;
	private static final int default_survivorSweeperFrequencyInSeconds = 30;
	private static final int default_trackingPeriodInMinutes = 30;
	private static final int default_survivalAgeInMinutes = 30;

	// these are the actual values used during the execution of the tracker
	private final int generationLengthInSeconds;
	private final int survivorSweeperFrequencyInSeconds;
	private final int trackingPeriodInMinutes;
	private final int survivalAgeInMinutes;
	private final LinkedList<GenerationalTrackingSurvivor> unreapedSurvivors;

	// these are the internal flags used to control the tracking period.  Although they
	// are regular volatiles, no thread ever waits on these values - they are set and then
	// acted upon in a single point in time.  Therefore, the asynchronous nature
	// is ok. In addition, the flags will be healed in one direction only, so a problem
	// is only possible if the state is changed right at the "end" of the tracking process,
	// then checked right at the beginning (of the next iteration).
	private volatile boolean markedForLastSweep = false;
	private volatile boolean lastSweepDone = false;
	private volatile boolean markedForLastSwitch = false;
	private volatile boolean lastSwitchDone = false;

	// standard stuff
	private final IADLogger logger;
	private volatile int generationCounter = 0;
	private volatile int noOfObjectsSkippedAfterOverflow = 0;

	public GenerationalObjectSurvivalTracker()
	{
		this(default_generationLengthInSeconds,
			default_survivorSweeperFrequencyInSeconds,
			default_trackingPeriodInMinutes,
			default_survivalAgeInMinutes,
			AgentSchedulerManager.getAgentGlobalScheduler(),
			ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.GenerationalObjectSurvivalTracker"));
	}

	public GenerationalObjectSurvivalTracker(
								int generationLengthInSeconds,
								int survivorSweeperFrequencyInSeconds,
								int trackingPeriodInMinutes,
								int survivalAgeInMinutes,
								IAgentScheduledExecutorService scheduler,
								IADLogger logger)
	{
		this.generationLengthInSeconds = generationLengthInSeconds;
		this.survivorSweeperFrequencyInSeconds = survivorSweeperFrequencyInSeconds;
		this.trackingPeriodInMinutes = trackingPeriodInMinutes;
		this.survivalAgeInMinutes = survivalAgeInMinutes;

		this.logger = logger;

		// A generation exists from construction on, so addNewObject never sees a null before the
		// first switch.
		currentGeneration = new AtomicReference<Generation>(new Generation());
		completedGenerations = new BoundedArrayList(500, "ObjectMonitoringService",
				"GenerationalObjectSurvivalTracker-completedGenerations-limit");

		generationSwitcher = new GenerationSwitcher();
		// Generations are switched every generationLengthInSeconds; with the default of 30 a new
		// one starts every 30 seconds.
		generationSwitcherSchedule = scheduler.scheduleAtFixedRate(generationSwitcher, this.generationLengthInSeconds, this.generationLengthInSeconds, AgentTimeUnit.SECONDS);
		// After trackingPeriodInMinutes the next switch becomes the last one; with the default of
		// 30 this is 1800 seconds.
		scheduler.schedule(new IAgentRunnable() {
			@Override
			public void run() {
				markedForLastSwitch = true;
			}
		}, this.trackingPeriodInMinutes*60, AgentTimeUnit.SECONDS);

		survivorSweeper = new SurvivorSweeper();
		// Sweeping starts 5 seconds after the first switch so the first completed generation is
		// already queued.
		survivorSweeperSchedule = scheduler.scheduleAtFixedRate(survivorSweeper, this.generationLengthInSeconds + 5, this.survivorSweeperFrequencyInSeconds, AgentTimeUnit.SECONDS);
		// The final sweep is flagged after tracking plus survival age, 3600 seconds by default, so
		// the last generation can reach its survival age before sweeping ends.
		scheduler.schedule(new IAgentRunnable() {
			@Override
			public void run() {
				markedForLastSweep = true;
			}
		}, (this.trackingPeriodInMinutes+this.survivalAgeInMinutes)*60, AgentTimeUnit.SECONDS);

		unreapedSurvivors = new LinkedList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor>();
	}

	/**
	 * Add a new item to be tracked.  If this is called after the
	 * tracking period is over, it is a no-op.
	 *
	 * @param obj The item to be added to the current generation.
	 */
	public void addNewObject(Object obj)
	{
		// After the last switch the current generation is null, so this check must come before the
		// dereference below.
		if (lastSwitchDone)
			return;

		// After stopAndClearEverything sets the reference to null but before lastSwitchDone is
		// set, the reference can be null, so it is checked before use.
		Generation gen = currentGeneration.get();
		if (gen != null)
			gen.addNewObject(obj);

	}

	/**
	 * Return all the survivors that have passed the tracking period
	 * and are no longer being tracked by this GenerationalObjectSurvivalTracker.
	 *
	 * @return GenerationalTrackingSurvivors [] of items that have survived the survival age.
	 */
	public GenerationalTrackingSurvivor[] reap()
	{
		GenerationalTrackingSurvivor[] val;
		synchronized (unreapedSurvivors)
		{

			if (logger.isDebugEnabled())
				logger.debug(new Date() + " : Reaped "+unreapedSurvivors.size()+" survivors.");

			// Copy and clear happen under one lock so a concurrent sweep cannot add survivors that
			// are then dropped unseen.
			val = unreapedSurvivors.toArray(new GenerationalTrackingSurvivor[unreapedSurvivors.size()]);
			unreapedSurvivors.clear();
		}
		return val;
	}

	/**
	 * There is no more data to be reaped by this GenerationalObjectSurvivalTracker.
	 * @return true if reaping should be stopped, as no more data is coming
	 */
	public boolean stopReaping()
	{
		synchronized (unreapedSurvivors)
		{
			// Both must hold: survivors may still be pending after the last sweep, and an empty
			// list before it does not mean the end.
			return unreapedSurvivors.isEmpty() && lastSweepDone;
		}
	}

	/**
	 * Halt the scheduled tasks and clear all existing generations.
	 * It is OK to call this before the tracking period expires.
	 */
	public void stopAndClearEverything()
	{
		currentGeneration.set(null);

		synchronized(completedGenerations)
		{
			completedGenerations.clear();
		}

		generationSwitcherSchedule.cancel(true);
		survivorSweeperSchedule.cancel(true);

		synchronized (unreapedSurvivors)
		{
			unreapedSurvivors.clear();
		}

		lastSweepDone = true;
		lastSwitchDone = true;
	}

	/////////////////////////////////////////////////////////
	///CLASSES FOLLOW
	/////////////////////////////////////////////////////////


	/**
	 * This class is a holder for surviving items.  The original weak-ref
	 * to the item is kept so that the reaping process is able to examine
	 * the objects at their leisure.  The timestamp is a best-guess of
	 * when the object was added to the Generation. (note: it is possible that objects
	 * which are either extremely short-lived or that are garbage-collected right as
	 * the survivor list is created will show up as survivors)
	 */
	public static final class GenerationalTrackingSurvivor
	{
		private final long approxBornTimestamp;
		private final WeakReference<Object> objectReference;

		public GenerationalTrackingSurvivor(long approxBornTimestamp, WeakReference<Object> objectReference)
		{
			this.approxBornTimestamp = approxBornTimestamp;
			this.objectReference = objectReference;
		}

		public long getApproxBornTimestamp() {
			return approxBornTimestamp;
		}

		public WeakReference<Object> getObjectReference() {
			return objectReference;
		}

	}


	/**
	 * A Generation represents a collection of objects within the lifespan of the tracker.
	 * When first created, it immediately becomes the "current" generation and all new
	 * objects are added here until the maximum capacity is reached or its time window expires.
	 * It then becomes an "old" generation.
	 */
	private final class Generation
	{
		/**
		 * Maximum number of items in each array.  This controls how often a new array
		 * needs to be created, and thus is set to a large number, at the expense of memory efficiency.
		 */
		private static final int ARRAY_SIZE = 5000;

		/**
		 * Maximum theoretical number of objects in a given generation before we stop additions on the
		 * fly.  This must be a multiple of ARRAY_SIZE.
		 */
		private static final int MAX_OBJECTS_IN_ONE_GENERATION = 1000000;

		/**
		 * Maximum number of arrays.  Once this limit is reached any new items will be ignored.
		 * This represents the maximum number of objects in a given generation before
		 * new additions are blocked.  This is determined by multiplying ARRAY_SIZE*MAX_ARRAY_COUNT.
		 */
		private static final int MAX_ARRAY_COUNT = MAX_OBJECTS_IN_ONE_GENERATION / ARRAY_SIZE;

		private final List<ArrayHolder> allArrays;
		private final List<WeakReference<Object>> survivors;

		private volatile ArrayHolder currentArray;
		private int arrayCount = 0;
		private volatile boolean maxLimitReachedOrFinished = false;

		private final long generationEndTime;

		private volatile boolean finalSweepDone = false;

		private final int generationId;

		public Generation()
		{
			// The counter is volatile but not atomic; ids are unique only while generations are
			// created by one thread, as the switcher does.
			generationId = (++generationCounter);
			allArrays = new BoundedArrayList(500,
					"ObjectMonitoringService", "GenerationalObjectSurvivalTracker$Generation-allArrays-limit");
			survivors = new LinkedList<WeakReference<Object>>();
			currentArray = new ArrayHolder();

			// The end time is fixed at creation and also serves as the approximate birth time
			// given to each survivor.
			generationEndTime = System.currentTimeMillis() + (generationLengthInSeconds*1000);

			if (logger.isDebugEnabled())
				logger.debug(new Date() + " : Generation "+generationId + " created.");

		}

		public void addNewObject(Object obj)
		{
			if (maxLimitReachedOrFinished)
			{
				// This unsynchronized increment across adding threads can lose counts; the total
				// is for logging only.
				noOfObjectsSkippedAfterOverflow++;
				return;
			}

			addToArray(obj);
		}

		private void addToArray(Object obj)
		{
			ArrayHolder arrayToUse = currentArray;
			if (arrayToUse == null)
			{
				noOfObjectsSkippedAfterOverflow++;
				return;
			}

			// Each caller claims a distinct slot without locking; indexes past the end are never
			// written.
			int index = arrayToUse.currentIndex.getAndIncrement();

			// The last slot, index 4999, is never filled, so each array holds at most 4999
			// references.
			if (index >= (ARRAY_SIZE-1))
			{
				// Only the first caller that sees this array still current replaces it; the rest
				// find it already swapped and just retry.
				createNewArray(arrayToUse);
				// Retrying through addNewObject rechecks the overflow flag, so a full generation
				// drops the object instead of recursing forever.
				addNewObject(obj);
			}
			else
			{
				// A slot claimed just before finish() may be written after the array was handed to
				// allArrays; the sweep skips null slots for that reason.
				arrayToUse.array[index] = new WeakReference<Object>(obj);
			}
		}

		@SuppressWarnings("synthetic-access")
		public synchronized void finish()
		{
			boolean oldValueForMaxLimitReachedOrFinished = maxLimitReachedOrFinished;
			maxLimitReachedOrFinished = true;

			// currentArray is null after overflow, and it was already added to allArrays then.
			if (currentArray != null)
			{
				synchronized(allArrays)
				{
					allArrays.add(currentArray);
				}
			}

			if (logger.isDebugEnabled())
			{
				if (!oldValueForMaxLimitReachedOrFinished)
				{
					// Only reached when the generation was not overflowed, so currentArray is
					// non-null here.
					logger.debug(new Date() + " : Generation "+generationId + " finished. currentIndex="+currentArray.currentIndex);
				}
				else
				{
					logger.debug(new Date() + " : Generation "+generationId + " finished. No of objects skipped while "
										  + "overflow limit had reached: "+noOfObjectsSkippedAfterOverflow);
				}
			}

		}

		public synchronized boolean isFinalSweepDone()
		{
			return finalSweepDone;
		}

		@SuppressWarnings("synthetic-access")
		public synchronized void sweep()
		{
			// first thing to do is flatten all the current arrays to the single list
			if (!allArrays.isEmpty())
			{
				for (ArrayHolder array : allArrays)
				{
					for (WeakReference<Object> weakReference : array.array)
					{
						if (weakReference != null && weakReference.get() != null)
						{
							survivors.add(weakReference);
						}
					}
				}

				allArrays.clear();

				if (logger.isDebugEnabled())
					logger.debug(new Date() + " : Generation "+generationId + " flattened. Current survivor count = "+survivors.size());

			}

			// next, remove any items that are no longer in existence
			Iterator<WeakReference<Object>> iter = survivors.iterator();
			while (iter.hasNext())
			{
				WeakReference<Object> weakRef = iter.next();
				if (weakRef.get() == null)
					iter.remove();
			}

			if (logger.isDebugEnabled())
				logger.debug(new Date() + " : Generation "+generationId + " purged clean. Current survivor count = "+survivors.size());

			// lastly, if this generation has existed long enough, all the surviving items
			// should be copied and put on the "reap" list and this instance should be
			// marked as done and removed from the completedGenerations list.
			if ((System.currentTimeMillis()-generationEndTime) >= (survivalAgeInMinutes*60*1000))
			{
				List<GenerationalTrackingSurvivor> finalSurvivors = new ArrayList<GenerationalTrackingSurvivor>();

				for (WeakReference<Object> weakRef : survivors)
				{
					if (weakRef.get() != null)
					{
						finalSurvivors.add(new GenerationalTrackingSurvivor(generationEndTime, weakRef));
					}
				}

				// once everything is copied, clear out the survivor list, add the new one
				// to the unreaped survivor list and mark this as done.
				survivors.clear();

				synchronized (unreapedSurvivors)
				{
					unreapedSurvivors.addAll(finalSurvivors);
				}

				if (logger.isDebugEnabled())
					logger.debug(new Date() + " : Generation "+generationId + " reaped. Final survivor count = "+finalSurvivors.size());

				// Set only after the survivors are handed over, so the sweeper removes the
				// generation on its next run.
				finalSweepDone = true;
			}

		}

		private synchronized void createNewArray(ArrayHolder previousArray)
		{
			// The identity check stops two threads that both overflowed the same array from
			// appending it twice or counting it twice.
			if (previousArray == currentArray && !maxLimitReachedOrFinished)
			{
				ArrayHolder swap = currentArray;

				synchronized(allArrays)
				{
					allArrays.add(swap);
				}

				arrayCount++;

				// 1000000 / 5000 gives 200 arrays, after which all further objects in this
				// generation are skipped.
				if (arrayCount >= MAX_ARRAY_COUNT)
				{
					maxLimitReachedOrFinished = true;
					currentArray = null;
					logger.warn("Object Survival tracker overflow limit reached - Stopped tracking all new objects.");
				}
				else
				{
					currentArray = new ArrayHolder();

					if (logger.isDebugEnabled())
						logger.debug(new Date() + " : Generation "+generationId + " new array created.");
				}
			}
		}

		private final class ArrayHolder
		{
			final WeakReference<Object>[] array;
			final AtomicInteger currentIndex;

			ArrayHolder()
			{
				this.array = new WeakReference[ARRAY_SIZE];
				this.currentIndex = new AtomicInteger(0);
			}
		}
	}

	/**
	 * This class is used to find the current generation, create a new one and move the
	 * old generation to the appropriate list for sweeping.  It keeps iterating until it has
	 * been marked as "last", then exits and tears down its own schedule.
	 */
	private final class GenerationSwitcher implements IAgentRunnable
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			// first, find if new generation must be created
			Generation newGeneration = null;

			// On the last switch no new generation is made; the reference becomes null and later
			// adds are ignored.
			if (!markedForLastSwitch)
			{
				newGeneration = new Generation();
			}
			else
			{
				lastSwitchDone = true;
			}

			// next, move the old generation to the end-state list,
			// then replace the atomicRef to the new instance
			Generation oldGeneration = currentGeneration.getAndSet(newGeneration);
			// Finishing before queuing means the sweeper never flattens a generation that is still
			// accepting arrays.
			oldGeneration.finish();

			if (logger.isDebugEnabled())
				logger.debug(new Date() + " : Generation "+oldGeneration.generationId + " marked as old.");

			synchronized (completedGenerations)
			{
				completedGenerations.add(oldGeneration);
			}

			if (markedForLastSwitch)
			{
				if (logger.isDebugEnabled())
					logger.debug(new Date() + " : Last Generation finished. No new generations will be created.");

				if (!generationSwitcherSchedule.isCancelled())
				{
					generationSwitcherSchedule.cancel(false);
				}

			}
		}
	}

	/**
	 * This class is used to "sweep" away all the junk that makes its way
	 * onto the final survivor list, as well as promote items to the "reap" list
	 * as they reach the proper age.
	 *
	 */
	private final class SurvivorSweeper implements IAgentRunnable
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			synchronized (completedGenerations)
			{
				Iterator<Generation> iter = completedGenerations.iterator();

				// check each previous generation and act on it accordingly.
				while (iter.hasNext())
				{
					Generation gen = iter.next();

					// if this has already been reaped, remove it from the list
					if (gen.isFinalSweepDone())
					{
						iter.remove();
						if (logger.isDebugEnabled())
							logger.debug(new Date() + " : Generation "+gen.generationId + " removed from list.");
					}
					else
					{
						gen.sweep();
					}
				}

				// The last sweep is done only once it is flagged, the last generation has been
				// queued and every queued generation has been reaped and removed.
				if (markedForLastSweep && generationSwitcherSchedule.isCancelled() && completedGenerations.isEmpty())
				{
					if (logger.isDebugEnabled())
						logger.debug(new Date() + " : All generations sweeped up.");

					lastSweepDone = true;
					if (!survivorSweeperSchedule.isCancelled())
					{
						survivorSweeperSchedule.cancel(false);
					}
				}

			}
		}
	}



}
