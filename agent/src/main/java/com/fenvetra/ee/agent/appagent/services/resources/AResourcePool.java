package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extending the Resource Class
 */
public abstract class AResourcePool extends AResource{
    /**
     * Adds tracking of how long each pooled object is held after it is acquired.
     */
    private static final IADLogger                                              logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.AResourcePool");
    //Map to keep track of the pooled objects held by the transaction
    private final ConcurrentMap<Object, Long> objectsHeldMap = new ConcurrentHashMap<Object, Long>();
    //Map to keep track of the resource names and the number of times they are encountered
    private static final ConcurrentHashMap<String, AtomicInteger> countForClassName = new ConcurrentHashMap<String, AtomicInteger>();
    private final IAgentAtomicInteger usedHighWaterMark = new AgentAtomicIntegerImpl();
    private final IAgentAtomicInteger currentUsed = new AgentAtomicIntegerImpl();
    private final int poolCount;
    private final String name;

    protected AResourcePool(Object realObject, String name, ThreadLocalManager threadLocalManager,
                            IMetricHandler metricHandler, ResourceMetricHome resourceMetricHome) {
        super(realObject, threadLocalManager, metricHandler, resourceMetricHome);
        // Called from the constructor, so the pool number is taken once per instance, even when an
        // explicit name is given.
        this.poolCount = getPoolCount();
        if (name == null) {
            // Falls back to "<class>.<n>", for example "com.x.Pool.2" for the second pool of that
            // class; null if the resource was already collected.
            this.name = getResourcePoolNameFromClassName();
        } else {
            this.name = name;
        }
        // Logs the name argument, which may be null even though the field got a derived name.
        logger.debugParams("Name of resource [{}] is [{}]", this, name);
    }

    @Override
    public long getResourceFinish(Object resourceFromPoolObtained ) {
        return getResourceFinish(resourceFromPoolObtained, Thread.currentThread());
    }

    public long getResourceFinish(Object resourceFromPoolObtained, Object token)
    {
        // call super to update the counts and duration for this resource
        long elapsedTime = super.getResourceFinish(token);
        logger.traceParams("Resource [{}] has been obtained in [{}] milliseconds", resourceFromPoolObtained, elapsedTime);

        // A negative elapsed time means no start was found, so the object is not recorded as held.
        if (resourceFromPoolObtained != null && elapsedTime >= 0) {
            // Now, put the resource obtained into the map that maintains the start
            // time for when this resource is actually used.
            // We will update the BT with TimeResourceInUse after the method returnResource is called and we can calculate it.
            long currentTime = ClockUtils.getCurrentTime();
            // putIfAbsent keeps the earliest acquire time if the same object is reported twice.
            objectsHeldMap.putIfAbsent(resourceFromPoolObtained, currentTime);
            logger.traceParams("Putting resource [{}] to start on current time [{}]",
                    resourceFromPoolObtained, currentTime);
            incrementCurrentUsed();
        }
        return elapsedTime;
    }

    public void returnResource(Object resourceFromPoolObtained) {
        Long acquireTime = objectsHeldMap.remove(resourceFromPoolObtained);
        if (acquireTime != null) {
            // The hook is only called for objects that were tracked as acquired.
            onReturnResource();
            long timeHeld = ClockUtils.getCurrentTime() - acquireTime;
            if (metricHolder == null) {
                initMetricHolder();
            }
            // index 2: time owning the resource
            metricHolder.increment(2, timeHeld);
            // Update  the BT context for this time that the resource was in use
            reportResourceMetricToBT("Time Owning Resource", timeHeld);
            // Decremented only when a tracked object comes back, so currentUsed matches
            // objectsHeldMap.
            currentUsed.decrementAndGet();
            logger.traceParams("Resource [{}] has been returned to the pool [{}]", resourceFromPoolObtained, getName());
            logger.traceParams("Object {} held for {} ms", resourceFromPoolObtained, timeHeld);
        } else {
            // An untracked return leaves the counters unchanged and only logs a warning.
            logger.warn("onReturnResource() does not have acquire time for " + resourceFromPoolObtained);
        }
    }

    @Override
    public long getTimeResourceOwned(Object realResource)
    {
        long timeHeld = -1;
        Long acquireTime = objectsHeldMap.get(realResource);
        if (acquireTime != null)
        {
            long currentTime = ClockUtils.getCurrentTime();
            timeHeld = currentTime - acquireTime;
        }

        logger.traceParams("Object [{}] owned for {} ms", realResource, timeHeld);

        return timeHeld;
    }

    @Override
    protected ResourceMetricHolder createMetricHolder(){
        return new ResourcePoolMetricHolder(this, metricHandler, resourceMetricHome);
    }

    /**
     * The high-water mark is raised with a compare-and-set loop so concurrent increments never
     * lower it.
     */
    protected void incrementCurrentUsed(){
        int currentUsed = this.currentUsed.incrementAndGet();

        //update the usedHighWaterMark
        int highWaterMark = 0;
        do {
            highWaterMark = usedHighWaterMark.get();
            // If current used is less, we don't need to update and the highWater mark is still valid
            if ((currentUsed <= highWaterMark))
                break;

            // We have something which must need update. Current used bumped. try to update if current value is still same as expected.
            // If false, means a different thread has updated it
            if (usedHighWaterMark.compareAndSet(highWaterMark, currentUsed)){
                break;
            }

            // re-read the current count before retrying
            currentUsed = this.currentUsed.get();

        } while (true);
    }

    protected int getPoolCount()
    {
        String className = getResourceClassName();
        if (className != null) {
            AtomicInteger atomicInteger = countForClassName.get(className);
            //If no entry for this class is present, add a new one
            if (atomicInteger == null) {
                atomicInteger = new AtomicInteger(0);
                // putIfAbsent settles a race between threads adding the same class; the loser uses
                // the winner's counter.
                AtomicInteger priorAtomicInteger = countForClassName.putIfAbsent(className, atomicInteger);
                //Some other thread already added a class of the same name. Take that value
                if (priorAtomicInteger != null) {
                    atomicInteger = priorAtomicInteger;
                }
            }
            // Numbering starts at 1; 0 is returned only when the class name is unknown.
            return atomicInteger.incrementAndGet();
        }
        return 0;
    }

    //Getter to the field usedHighWaterMark
    public int getUsedHighWaterMark() {
        return usedHighWaterMark.get();
    }

    public int getActiveRequestCount() {
        return currentUsed.get();
    }

    /**
     * A pool supports both waiting time and owning time.
     */
    public boolean isSupportedMetricType(String metricType) {
        if (super.isSupportedMetricType(metricType))
            return true;

        return "Time Owning Resource".equals(metricType);
    }

    public String getName() {
        return name;
    }

    private String getResourcePoolNameFromClassName() {
        String className = getResourceClassName();
        if (className != null) {
            return String.format("%s.%d", className, poolCount);
        }
        return null;
    }
}
