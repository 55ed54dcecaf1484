/*
 * Decides, for each class handed to it, whether bytecode instrumentation runs on the calling
 * thread or on a shared scheduled pool with a bounded wait. When the pool is saturated, the wait
 * times out, or the class is a new bootstrap class on a deadlock-prone remote-attached JVM, it
 * schedules a later retransformation instead. Settings come from configure and later from
 * servicePropertyChanged, and the pool exists only while transformInBackgroundThread is true; a
 * scheduled job turns that flag off after a set number of seconds. Callers borrow the pool through
 * getBCITransformThreadPoolExecutor and return it through doneWithBCITransformThreadPoolExecutor,
 * because shutdown waits on this object's monitor until that use count reaches zero. A bounded
 * per-class counter caps how often one class is rescheduled.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.AsyncLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 *
 * Manages the transformation of bytecode for byte-code instrumentation.
 *
 *
 */
class TransformationManager implements IServicePropertyListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.TransformationManager");
    private final AsyncLogger asyncLogger;
    private final IBCIEngineService bciEngine;
    /**
     * Epoch millis before which non-bootstrap classes may also use the pool; it stays 0 until
     * determineTimeOfDayOKToRunNonBootstrapSync sets it, so by default only classes with a null
     * loader go to the background.
     */
    private volatile long timeOfDayOKToRunNonBootstrapSync;



    /**
     * Number of background transform tasks that are currently active.
     */
    private final IAgentAtomicInteger numActiveTransformTasks = new AgentAtomicIntegerImpl();

    /**
     * Seconds after pool creation at which a scheduled job turns background transformation off;
     * read only when the pool is created, and a value of zero or less skips that job.
     */
    private volatile int maxTimeToRunTransformsInBackground = 120;
    /**
     * Seconds after determineTimeOfDayOKToRunNonBootstrapSync runs during which non-bootstrap
     * classes also use the pool; read only by that method.
     */
    private volatile int maxTimeToRunNonBootstrapTransformsInBackground = 15;
    /**
     * Thread count handed to the scheduler when the pool is created; a later change takes effect
     * only on the next creation.
     */
    private volatile int threadPoolExecutorSize = 5;
    /**
     * When numActiveTransformTasks reaches this value, a class that would use the pool is
     * scheduled for retransformation instead of being transformed.
     */
    private volatile int maxConcurrentBackgroundTransforms = 25;
    /**
     * Per-class retransformation attempt counts, created lazily on the first transform; an entry
     * is removed when a transform of that class finishes in time.
     */
    private volatile ConcurrentHashMap<String, ADInteger> transformLimitMap;

    /**
     * Master switch for the pool, changed only through setTransformInBackgroundThread, which
     * leaves it unchanged when shouldDoBackgroundTransformationsForGlassfish is false or this
     * class was loaded by the boot loader.
     */
    private volatile boolean transformInBackgroundThread;
    /**
     * Milliseconds a caller waits on the latch for a background transform before treating it as
     * timed out.
     */
    private volatile long maxTimeToWaitForBackgroundTransform = 5000L;
    /**
     * Statistics sink fetched lazily from the engine; every use is null-checked because the engine
     * may not provide one yet.
     */
    private IBCIEngineInfoProvider infoProviderMBean;

    /**
     * True when the environment reports a deadlock-prone JVM; combined with remote attach, it
     * defers newly loaded bootstrap classes to retransformation.
     */
    private final boolean isSpecialSynchronizationRequired;
    /**
     * Also a precondition for using the pool at all; see getBCITransformThreadPoolExecutor.
     */
    private final boolean isAgentRemoteAttached;
    /**
     * Number of callers currently holding the pool; guarded by this object's monitor, reset to 0
     * when the pool is created, and awaited to reach 0 before shutdown.
     */
    private volatile int bciTransformThreadPoolExecutorUseCount;

    /**
     * Null whenever the pool is not running; assigned only while holding this object's monitor.
     */
    private volatile IAgentScheduledThreadPoolExecutor threadPoolExecutor;
    /**
     * Handle for the job that disables background transformation; it is cancelled when the pool is
     * shut down by other means first.
     */
    private volatile IAgentScheduledFuture terminateBackgroundTransformsFuture;
    /**
     * Set from a JVM system property in configure; when true, a true result from
     * bciEngine.isGlassfish() no longer blocks background transformation.
     */
    private volatile boolean useBackgroundTransformationsForGlassfish;
    /**
     * Lazily created set of class names in slash form, consulted by shouldTimeoutAsyncBCIForClass.
     */
    private Set<String> classesToTimeoutAsyncBCI;

    /**
     * Runs the async logger's writes and the shutdown job; the scheduler manager below supplies
     * and terminates the transform pool itself.
     */
    private final IAgentScheduledExecutorService globalScheduler;
    private final IAgentSchedulerManager schedulerInstance;

    /**
     * When true, setTransformInBackgroundThread never changes the flag and
     * getBCITransformThreadPoolExecutor never hands out the pool.
     */
    private final boolean usingBootClassLoader;

    /**
     * Captures the environment facts once into final fields, so later changes in the environment
     * are not seen.
     */
    TransformationManager(IBCIEngineService bciEngine, IAgentSchedulerManager schedulerInstance, IAgentEnvironment environment) {
        this.bciEngine = bciEngine;
        usingBootClassLoader = ClassLoaderUtil.isBootstrapLoaded(this);
        this.isSpecialSynchronizationRequired = environment.isDeadlockProneJVM();
        this.isAgentRemoteAttached = environment.isRemoteAttached();
        this.schedulerInstance = schedulerInstance;
        this.globalScheduler = schedulerInstance.getAgentGlobalScheduler();
        /*
        * logger that writes asynchronously via the global scheduler
        * */
        asyncLogger = new AsyncLogger(logger, globalScheduler);
    }

    /**
     * Eager pool creation here depends on configure having already turned
     * transformInBackgroundThread on, since the flag starts false; the same branch also opens the
     * window in which non-bootstrap classes use the pool. Registration makes
     * servicePropertyChanged receive later edits of the six listed keys.
     */
    void init(IConfigManager configManager) {

        if (transformInBackgroundThread && shouldDoBackgroundTransformationsForGlassfish()) {
            /*
            * eagerly create the thread executor and the task that will shut it down
            * */
            createThreadPoolExecutor();

            new BackgroundTransformerTask();
            determineTimeOfDayOKToRunNonBootstrapSync();
        }
        String[] props = { "transform-in-background-thread",
                "transform-thread-pool-size",
                "background-transform-max-time",
                "background-transform-max-time-non-bootstrap",
                "max.background.transformation.time",
                "max-concurrent-background-transforms"
        };
        configManager.registerConfigPropertyChangeListener(
                "BCIEngine.TransformationManager", props, this);
    }

    /**
     * Reads each setting with a fallback, e.g. a missing or unparseable transform-thread-pool-size
     * gives 5. The override below is stored before the switch is set because
     * setTransformInBackgroundThread consults it through
     * shouldDoBackgroundTransformationsForGlassfish.
     */
    void configure(IServiceConfig serviceConfig) {
        final long maxTimeToWaitForBackgroundTransform = StringOperations.safeParseLong(serviceConfig.getConfigProperties().get(
                "max.background.transformation.time"), 5000L);
        setMaxTimeToWaitForBackgroundTransform(maxTimeToWaitForBackgroundTransform);
        final boolean transformInBackgroundThread = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get(
                "transform-in-background-thread"), true);
        final int threadPoolExecutorSize = StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get(
                "transform-thread-pool-size"), 5);
        setThreadPoolExecutorSize(threadPoolExecutorSize);

        final int maxTimeToRunTransformsInBackground = StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get(
                "background-transform-max-time"), 120);
        setMaxTimeToRunTransformsInBackground(maxTimeToRunTransformsInBackground);
        final int maxTimeToRunNonBootstrapTransformsInBackground = StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get(
                "background-transform-max-time-non-bootstrap"), 15);
        setMaxTimeToRunNonBootstrapTransformsInBackground(maxTimeToRunNonBootstrapTransformsInBackground);

        final int maxConcurrentBackgroundTransforms = StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get(
                "max-concurrent-background-transforms"), 25);
        setMaxConcurrentBackgroundTransforms(maxConcurrentBackgroundTransforms);

        final boolean useBackgroundTransformationsForGlassfish = StringOperations.safeParseBoolean(SystemUtils.getProperty(
                "appdynamics.allow.background.transform.on.glassfish"),
                false);
        setUseBackgroundTransformationsForGlassfish(useBackgroundTransformationsForGlassfish);

        setTransformInBackgroundThread(transformInBackgroundThread);
    }

    /**
     * Handle changes to agent property settings
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("TransformationManager service property " + propertyName + " changed, new value " + newPropertyValue);
        // Names other than these six are only logged; each FromString setter passes the current
        // value as its parse fallback, so a bad value changes nothing.
        if (propertyName.equals("transform-in-background-thread")) {
            setTransformInBackgroundThreadFromString(newPropertyValue);
        } else if (propertyName.equals("transform-thread-pool-size")) {
            setThreadPoolExecutorSizeFromString(newPropertyValue);
        } else if (propertyName.equals("max-concurrent-background-transforms")) {
            setMaxConcurrentBackgroundTransformsFromString(newPropertyValue);
        } else if (propertyName.equals("max.background.transformation.time")) {
            setMaxTimeToWaitForBackgroundTransformFromString(newPropertyValue);
        } else if (propertyName.equals("background-transform-max-time")) {
            setMaxTimeToRunTransformsInBackgroundFromString(newPropertyValue);
        } else if (propertyName.equals("background-transform-max-time-non-bootstrap")) {
            setMaxTimeToRunNonBootstrapTransformsInBackgroundFromString(newPropertyValue);
        }
    }


    /**
     * Invokes {@link IByteCodeTransformer#doTransform(ClassLoader, String, Class, byte[], Object)}
     * of the given transformer, either directly or in a background thread pool.
     * If a class being redefined could not be transformed, its original bytes are returned.
     */
    byte[] performTransformation(IByteCodeTransformer byteCodeTransformer,
                                 ClassLoader loader,
                                 String className,
                                 Class<?> classBeingRedefined,
                                 byte[] classfileBuffer,
                                 Object module) {
        // Result stays null unless a transform produced bytes; null means the class loads
        // unmodified, except for redefinitions, which are handled at the end.
        byte[] result = null;
        long transformStartTime = System.currentTimeMillis();
        try {
            // The info provider may not be set at bootstrap time.
            if (infoProviderMBean == null) {
                // Retried on every call for as long as the engine returns none.
                determineInfoProvider();
            }

            // Ensure we have the transform map that limits the number of retransformations for classes
            if (transformLimitMap == null) {
                createTransformLimitMap();
            }


            IAgentScheduledThreadPoolExecutor threadPoolExecutor = null;
            // The background pool is used for bootstrap classes, and for other classes only until
            // timeOfDayOKToRunNonBootstrapSync has passed
            if (loader == null || System.currentTimeMillis() < timeOfDayOKToRunNonBootstrapSync) {
                // Example: with the default 15 seconds set in init at time T, a class from an
                // application loader at T+10000 ms is offered the pool and at T+16000 ms runs
                // inline; a null loader is offered the pool whenever it is on. Even then the
                // result is null unless the conditions in getBCITransformThreadPoolExecutor hold.
                threadPoolExecutor = getBCITransformThreadPoolExecutor();
            }

            // The pool was already borrowed, so it must be released before this early return.
            // Example: with the default limit of 25 and 25 tasks running, the class is rejected
            // and counted as a timed-out transformation.
            if (threadPoolExecutor != null && numActiveTransformTasks.get() >= maxConcurrentBackgroundTransforms) {
                // we cannot use background thread pool executor, release threadPoolExecutor
                doneWithBCITransformThreadPoolExecutor(threadPoolExecutor);
                String errorMessage = String.format("Unable to transform class %s because maximum number of %d transform tasks are active", className, maxConcurrentBackgroundTransforms);
                if (infoProviderMBean != null) {
                    infoProviderMBean.incrementNumTimedOutTransformations(1);
                }
                asyncLogger.warn(errorMessage);
                scheduleForReTransform(className, classfileBuffer, loader);
                // This return skips the timing statistics below; a redefined class keeps its
                // current bytes, while a new class loads unmodified.
                return classBeingRedefined != null ? classfileBuffer : null;
            }

            // On a deadlock-prone remote-attached JVM, newly loaded bootstrap classes are deferred to retransformation
            if (isSpecialSynchronizationRequired && isAgentRemoteAttached && threadPoolExecutor != null
                    && loader == null && classBeingRedefined == null
                    && (bciEngine.isRetransformClassesSupported() || bciEngine.isRedefineClassesSupported())) {
                // The class is loaded uninstrumented now and instrumented later through
                // retransformation, which the condition above has confirmed the engine supports.
                doneWithBCITransformThreadPoolExecutor(threadPoolExecutor);
                scheduleForReTransform(className, classfileBuffer, loader);
                return null;
            }

            // if threadPoolExecutor is assigned to us, ensure doneWithBCITransformThreadPoolExecutor is called in all cases
            if (threadPoolExecutor != null) {
                try {
                    // Returns null on timeout, and the end of this method turns that into the
                    // original bytes for a redefined class.
                    result = transformInBackgroundThread(byteCodeTransformer, loader, className, classBeingRedefined, classfileBuffer, threadPoolExecutor, module);
                    // increment the time taken
                    if (result != null && infoProviderMBean != null) {
                        // Measured from the start of this method, so it includes the wait on the
                        // latch as well as queueing.
                        infoProviderMBean.incrementBackgroundTransformationTime(System.currentTimeMillis() - transformStartTime);
                    }
                } finally {
                    doneWithBCITransformThreadPoolExecutor(threadPoolExecutor);
                }
            } else {
                // Inline path runs on the calling thread with no time limit.
                result = byteCodeTransformer.doTransform(loader, className, classBeingRedefined, classfileBuffer, module);

                // remove entry from transformLimitMap
                transformLimitMap.remove(className);
            }
        } catch (Throwable e) {
            // Any failure, including interruption of the wait, leaves result null; the finally
            // block has already released the pool, and control falls through to the statistics and
            // redefinition handling below.
            String errorMessage = String.format("%s caught trying to transform class %s", e, className);
            if (e instanceof TimeoutWaitingForLockException) {
                logger.warn(errorMessage, e);
                TimeoutWaitingForLockException timeoutWaitingForLockException = (TimeoutWaitingForLockException)e;
                timeoutWaitingForLockException.writeToLog(logger);
            } else {
                logger.error(errorMessage, e);
            }
        }

        // Counted as transformation time when bytes were produced, otherwise as non-transformation
        // time.
        long duration = System.currentTimeMillis() - transformStartTime;
        if (infoProviderMBean != null) {
            if (result != null) {
                infoProviderMBean.incrementTransformationTime(duration);
            } else {
                infoProviderMBean.incrementNonTransformationTime(duration);
            }
        }

        //if we have a class being redefined, but the result is null, this means we failed to do anything, which would
        // result in our old instrumentation being stripped away.
        // (A null return value means that the class is unmodified).
        // to prevent this, we'll just re-define the class with itself
        if(result == null && classBeingRedefined != null) {
            logger.info("Forcing replacement of unmodified class " + className);
            result = classfileBuffer;
        }

        return result;
    }

    /**
     * Helper method for {@link TransformationManager#performTransformation(IByteCodeTransformer, ClassLoader, String, Class, byte[], Object)}
     * Runs {@link IByteCodeTransformer#doTransform(ClassLoader, String, Class, byte[], Object)} on the given
     * thread pool and waits a limited time for the result.
     */
    private byte[] transformInBackgroundThread(
            final IByteCodeTransformer byteCodeTransformer,
            final ClassLoader loader,
            final String className,
            final Class<?> classBeingRedefined,
            final byte[] classfileBuffer,
            final IAgentScheduledThreadPoolExecutor threadPoolExecutor,
            final Object module) throws InterruptedException {
        byte[] returnByteBuffer = null;
        //How does background transformer work?  We create a task that signals the
        //currently running thread after the transformation has occured.  The thread
        //then grabs the return byte buffer from the task and returns it.
        final CountDownLatch countdownLatch = new CountDownLatch(1);
        // Incremented before scheduling so the limit check in performTransformation counts this
        // task at once; the counter is also passed to the task.
        numActiveTransformTasks.incrementAndGet();
        BackgroundTransformerTask transformerThread = new BackgroundTransformerTask(byteCodeTransformer, loader, className, classBeingRedefined, classfileBuffer, countdownLatch, this.logger, numActiveTransformTasks, this, module);
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("Scheduling %s", transformerThread));
        }

        // Zero delay, so the task starts as soon as a pool thread is free; time spent queued
        // counts against the wait below.
        threadPoolExecutor.schedule(transformerThread, 0, AgentTimeUnit.MILLISECONDS);

        //Wait at most maxTimeToWaitForBackgroundTransform milliseconds; on timeout the class is scheduled for retransformation
        if (countdownLatch.await(maxTimeToWaitForBackgroundTransform, TimeUnit.MILLISECONDS)) {
            // Reached only once the task has counted the latch down; a null result from the
            // transformer is passed through unchanged.
            returnByteBuffer = transformerThread.getTransformResult();

            // remove entry from map
            transformLimitMap.remove(className);

            if (logger.isTraceEnabled()) {
                logger.trace(String.format("%s has completed.  returnByteBuffer is %s", transformerThread, (returnByteBuffer == null ? "null" : "not null")));
            }
        } else {
            // The seconds shown use integer division, so the default 5000 ms prints 5 and 1500 ms
            // prints 1.
            asyncLogger.warn(String.format("Unable to transform class %s.  %s timed out after %d seconds - ", className, transformerThread, maxTimeToWaitForBackgroundTransform / 1000));
            // No cancel call is made on the task; the transformer is notified, and the class is
            // queued for another attempt.
            byteCodeTransformer.notifyTransformationTimeout(className, loader, classBeingRedefined);

            // increment number of timed out transforms
            if (infoProviderMBean != null) {
                infoProviderMBean.incrementNumTimedOutTransformations(1);
            }
            scheduleForReTransform(className, classfileBuffer, loader);
        }
        return returnByteBuffer;
    }

    /**
     * Method to schedule the give class for re-transform
     */
    private void scheduleForReTransform(final String className, final byte[] classFileBuffer, final ClassLoader loader) {
        // if redefinition of classes is supported, we will recycle the class and retry again.
        if (bciEngine.isRetransformClassesSupported() || bciEngine.isRedefineClassesSupported()) {
            // increment the number of times the class is scheduled for BCI
            final boolean isLimitReached = isRetransformLimitReached(className);
            // Slash-form names are converted to dotted form for the deferred handler. When neither
            // retransform nor redefine is supported, nothing is scheduled and the class stays as
            // returned.
            if (!isLimitReached) {
                // schedule for resetup & retransform
            	bciEngine.getDeferredClassBCIHandler().scheduleForRetransform(className.replace('/', '.'), classFileBuffer, loader);
                asyncLogger.info(String.format("Class %s is scheduled for re-transformation", className));
            } else {
                asyncLogger.warn(String.format("Class %s cannot be retransformed because retransformation limit for the class was reached", className));
            }
        }
    }

    /**
     * Method to determine if the limit for instrumentation failure for the given class was reached
     * This value is used to determine whether a class can be scheduled for instrumentation again.
     */
    private boolean isRetransformLimitReached(final String className) {
        // Relies on performTransformation having created the map. putIfAbsent keeps one counter
        // per class when threads race. The counter is bumped on every call, so calls one through
        // five return false and the sixth returns true; counts reset only when a later transform
        // completes and removes the entry.
        ADInteger retransformCount = transformLimitMap.get(className);
        if (retransformCount == null) {
            retransformCount = new ADInteger(0);
            ADInteger previousRetransformCount = transformLimitMap.putIfAbsent(className, retransformCount);
            if (previousRetransformCount != null) {
                retransformCount = previousRetransformCount;
            }
        }

        if (retransformCount.incrementAndGet() > 5) {
            return true;
        }
        return false;
    }


    /**
     * Returns {@link #threadPoolExecutor}, creating it if needed, and increments its use count;
     * returns null if background transformation is not in use.
     */
    private IAgentScheduledThreadPoolExecutor getBCITransformThreadPoolExecutor() {
        // Cheap unsynchronized checks come first, then the flag is re-read under the monitor
        // because a concurrent shutdown may have cleared it; the pool is only offered when the
        // agent was attached remotely. Each non-null return must be matched by exactly one
        // doneWithBCITransformThreadPoolExecutor call.
        IAgentScheduledThreadPoolExecutor returnValue = null;
        if (this.isAgentRemoteAttached &&
                transformInBackgroundThread
                && shouldDoBackgroundTransformationsForGlassfish() && !usingBootClassLoader) {
            synchronized (this) {
                if (transformInBackgroundThread)  {
                    createThreadPoolExecutor();
                    bciTransformThreadPoolExecutorUseCount++;
                    returnValue = threadPoolExecutor;
                }
            }
        }
        return returnValue;
    }

    synchronized IAgentScheduledThreadPoolExecutor createThreadPoolExecutor() {
        // Creates the pool at most once per enabled period, using the current size and shutdown
        // delay. Resetting the use count is sound here because a newly created pool has no
        // borrowers.
        if (threadPoolExecutor == null) {
            schedulerInstance.initBCITransformProcessor(threadPoolExecutorSize,
                    logger);
            threadPoolExecutor = schedulerInstance.getBCITransformProcessor();
            if (maxTimeToRunTransformsInBackground > 0) {
                scheduleBackgroundTransformation();
            }
            bciTransformThreadPoolExecutorUseCount = 0;
            if (asyncLogger.isDebugEnabled()) {
                asyncLogger.debug(String.format("threadPoolExecutor %s has been created with %d threads", threadPoolExecutor, threadPoolExecutorSize));
            }
        }
        return threadPoolExecutor;
    }

    private synchronized void doneWithBCITransformThreadPoolExecutor(IAgentScheduledThreadPoolExecutor threadPoolExecutor) {
        // A release for a pool that has since been replaced is ignored, so counts of an old pool
        // cannot affect the new one. Reaching zero wakes the shutdown loop in
        // setTransformInBackgroundThread, which waits on this monitor.
        if (this.threadPoolExecutor == threadPoolExecutor) {
            bciTransformThreadPoolExecutorUseCount--;
            if ((bciTransformThreadPoolExecutorUseCount == 0)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("bciTransformThreadPoolExecutorUseCount has been reduced to 0 - notification will occur");
                }
                this.notify();
            }
        }
    }


    /**
     * Schedules turning off background transformation after maxTimeToRunTransformsInBackground seconds.
     */
    private synchronized void scheduleBackgroundTransformation() {
        // Example: with the default 120 seconds, background transformation is switched off two
        // minutes after the pool is created, which waits for borrowers and then terminates the
        // pool.
        this.terminateBackgroundTransformsFuture = globalScheduler.schedule(
                new IAgentRunnable() {
                    @Override
                    public void run() {
                        setTransformInBackgroundThread(false);
                    }
                },
                maxTimeToRunTransformsInBackground, AgentTimeUnit.SECONDS);
    }

    synchronized void setTransformInBackgroundThread(boolean newTransformInBackgroundThread) {
        //don't do anything if there's no change
        // if there is a change but we will not do background transformations for Gf, dont set the flag
        if (transformInBackgroundThread != newTransformInBackgroundThread &&
               shouldDoBackgroundTransformationsForGlassfish() && !usingBootClassLoader) {
            transformInBackgroundThread = newTransformInBackgroundThread;
            if (!transformInBackgroundThread) {
                try {
                    if (threadPoolExecutor != null) {
                        while (bciTransformThreadPoolExecutorUseCount > 0) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("bciTransformThreadPoolExecutorUseCount has value %d.  Waiting for it to reach 0", bciTransformThreadPoolExecutorUseCount));
                            }
                            this.wait();
                        }
                        schedulerInstance.terminateBCITransformProcessor();
                        threadPoolExecutor = null;
                        if (this.terminateBackgroundTransformsFuture != null) {
                            terminateBackgroundTransformsFuture.cancel(false);
                            terminateBackgroundTransformsFuture = null;
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("threadPoolExecutor for background BCI transforms has been terminated");
                        }
                    }  
                } catch (InterruptedException e) {
                    String errorMessage = String.format("Caught %s trying to shutdown BCITransform ThreadPool", e);
                    asyncLogger.error(errorMessage, e);
                }
            }
        }
        // Logged on every call, even when nothing changed.
        asyncLogger.info(String.format("Class transformations %s take place in a background thread", transformInBackgroundThread && shouldDoBackgroundTransformationsForGlassfish() ? "will" : "will not"));
    }

    boolean shouldDoBackgroundTransformationsForGlassfish() {
        // True unless bciEngine.isGlassfish() reports true and the system-property override is
        // off.
        return useBackgroundTransformationsForGlassfish || !bciEngine.isGlassfish();
    }

    void timeoutAsyncBCIForClass(String className) {
        if (classesToTimeoutAsyncBCI == null) {
            classesToTimeoutAsyncBCI = new HashSet<String>();
        }
        // Stored in slash form so dotted and slashed names match; the lookup below converts the
        // same way.
        classesToTimeoutAsyncBCI.add(className.replace('.', '/'));
    }

    boolean shouldTimeoutAsyncBCIForClass(String className) {
        boolean bReturn = false;
        if (classesToTimeoutAsyncBCI != null) {
            // Until a class is registered the set is null, and every name returns false.
            bReturn = classesToTimeoutAsyncBCI.contains(className.replace('.', '/'));
        }
        return bReturn;
    }

    void determineTimeOfDayOKToRunNonBootstrapSync() {
        // Example: with the default 15 seconds this is now plus 15000 ms; 1000L keeps the
        // multiplication in long arithmetic.
        this.timeOfDayOKToRunNonBootstrapSync = System.currentTimeMillis() + (this.maxTimeToRunNonBootstrapTransformsInBackground * 1000L);

    }

    /**
     * These setters apply values without validation, and each takes effect on the next read; see
     * the field comments for when that read happens.
     */
    void setMaxConcurrentBackgroundTransforms(int maxConcurrentBackgroundTransforms) {
        this.maxConcurrentBackgroundTransforms = maxConcurrentBackgroundTransforms;
    }

    void setMaxTimeToRunNonBootstrapTransformsInBackground(int maxTimeToRunNonBootstrapTransformsInBackground) {
        this.maxTimeToRunNonBootstrapTransformsInBackground = maxTimeToRunNonBootstrapTransformsInBackground;
    }

    void setMaxTimeToRunTransformsInBackground(int maxTimeToRunTransformsInBackground) {
        this.maxTimeToRunTransformsInBackground = maxTimeToRunTransformsInBackground;
    }

    void setThreadPoolExecutorSize(int threadPoolExecutorSize) {
        this.threadPoolExecutorSize = threadPoolExecutorSize;
    }

    void setMaxTimeToWaitForBackgroundTransform(long maxTimeToWaitForBackgroundTransform) {
        this.maxTimeToWaitForBackgroundTransform = maxTimeToWaitForBackgroundTransform;
    }

    void setThreadPoolExecutorSizeFromString(String threadPoolExecutorSizeString) {
        // An unparseable value keeps the current size, and a pool that is already running is not
        // resized.
        this.threadPoolExecutorSize = StringOperations.safeParseInteger(threadPoolExecutorSizeString, threadPoolExecutorSize);
    }

    void setMaxConcurrentBackgroundTransformsFromString(String maxConcurrentBackgroundTransformsString) {
        this.maxConcurrentBackgroundTransforms = StringOperations.safeParseInteger(maxConcurrentBackgroundTransformsString, maxConcurrentBackgroundTransforms);
    }

    void setMaxTimeToRunTransformsInBackgroundFromString(String maxTimeToRunTransformsInBackgroundString) {
        // Only affects pools created later, since the shutdown job is scheduled when the pool is
        // created.
        this.maxTimeToRunTransformsInBackground = StringOperations.safeParseInteger(maxTimeToRunTransformsInBackgroundString, maxTimeToRunTransformsInBackground);

    }

    void setMaxTimeToWaitForBackgroundTransformFromString(String maxTimeToWaitForBackgroundTransformString) {
        // Affects the wait of transforms that start after this call.
        this.maxTimeToWaitForBackgroundTransform = StringOperations.safeParseLong(maxTimeToWaitForBackgroundTransformString, maxTimeToWaitForBackgroundTransform);
    }

    void setMaxTimeToRunNonBootstrapTransformsInBackgroundFromString(String maxTimeToRunNonBootstrapTransformsInBackgroundFromString) {
        // Only used when determineTimeOfDayOKToRunNonBootstrapSync next runs, so a window already
        // set is unchanged.
        this.maxTimeToRunNonBootstrapTransformsInBackground = StringOperations.safeParseInteger(maxTimeToRunNonBootstrapTransformsInBackgroundFromString, maxTimeToRunNonBootstrapTransformsInBackground);
    }

    long getMaxTimeToWaitForBackgroundTransform() {
        return maxTimeToWaitForBackgroundTransform;
    }
    void setUseBackgroundTransformationsForGlassfish(boolean useBackgroundTransformationsForGlassfish) {
        this.useBackgroundTransformationsForGlassfish = useBackgroundTransformationsForGlassfish;
    }

    void setTransformInBackgroundThreadFromString(String transformInBackgroundThreadString) {
        // The fallback is the current flag, so an unparseable value results in no change, apart
        // from the log line.
        final boolean transformInBackgroundThread = StringOperations.safeParseBoolean(transformInBackgroundThreadString, this.transformInBackgroundThread);
        setTransformInBackgroundThread(transformInBackgroundThread);
    }

    private IBCIEngineInfoProvider determineInfoProvider() {
        // May store null; performTransformation then tries again on its next call.
        infoProviderMBean = bciEngine.getInfoProvider();
        return infoProviderMBean;
    }

    private synchronized void createTransformLimitMap() {
        // Re-checked under the monitor so threads racing on their first transform share one map;
        // it is built with 500 and the shared default bounds policy.
        if (transformLimitMap == null) {
            transformLimitMap = new BoundedConcurrentHashMap<String, ADInteger>(500, SharedBoundsEnforcer.DEFAULT_POLICY);
        }
    }


}
