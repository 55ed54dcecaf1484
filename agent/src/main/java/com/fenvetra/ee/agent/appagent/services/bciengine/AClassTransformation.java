/*
 * Works out which loaded classes must be retransformed after explicit classes, class names or sets
 * of added and removed transformation rules change, and hands them to a subclass's
 * actualRetransform, either directly or by queuing them on a ReTransformTask. Each candidate first
 * goes through classToRetransform, which maps lambda classes to their enclosing class and drops
 * runtime-excluded ones. _retransformClass then splits the survivors into classes that can be
 * batched, classes the engine wants retransformed one at a time, and classes dropped with a
 * rate-limited log message. A memory check runs before anything is retransformed. Nothing happens
 * while the instance is inactive, and numNoTransformMessagesIssued is shared across all calls to
 * cap the log output.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassContainer;
import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassTransformation;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.SystemInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the actual Instrumentation calls and the modifiability test; this class only
 * selects and routes classes.
 */
public abstract class AClassTransformation implements IClassTransformation {
    /**
     * Caps the info-level "cannot retransform" messages; after this many, they go to debug only,
     * and one closing notice is logged if debug is off.
     */
    protected static final int MAX_NUMBER_OF_NO_TRANSFORM_MESSAGES = 10;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AClassTransformation");

    /**
     * Starts false, so every retransform path is a no-op until setActive(true); _retransformClass
     * checks it again, which covers the Class... overload that skips its own check.
     */
    private boolean active;
    protected ReTransformTask reTransformWorker;

    private Instrumentation instrumentation;
    protected Lazy<IBCIEngineService> bciEngineRef;
    /**
     * Counts every class dropped by filterClassesForRetransformation across the life of the
     * instance, not per call.
     */
    protected volatile int numNoTransformMessagesIssued;
    protected final IAgentEventDataHandler agentEventHandler;
    protected final IMemoryLimitCheck memoryLimitCheck;

    protected AClassTransformation(Instrumentation instrumentation, Lazy<IBCIEngineService> bciEngineRef,
            IAgentEventDataHandler agentEventHandler, IMemoryLimitCheck memoryLimitCheck,
            IAgentSchedulerManager schedulerManager) {
        this.instrumentation = instrumentation;
        this.bciEngineRef = bciEngineRef;
        this.agentEventHandler = agentEventHandler;
        this.memoryLimitCheck = memoryLimitCheck;
        // The worker is created once here, on the agent's global scheduler, and holds this
        // instance and the lazy engine reference. Batch mode queues classes on it instead of
        // retransforming them directly.
        reTransformWorker = new ReTransformTask(schedulerManager.getAgentGlobalScheduler(), bciEngineRef, this);
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public boolean isRedefineClassesSupported() {
        return instrumentation.isRedefineClassesSupported();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean value) {
        active = value;
    }

    abstract public void registerForRetransform(ClassFileTransformer classTransformer);

    abstract void actualRetransform(ClassContainer[] classesToReTransform) throws UnableToRetransformException;

    /**
     * Each direct retransform in this class uses this hook, with either the whole filtered array
     * or a single-element array.
     */
    protected abstract void actualRetransform(ClassTransformationCallback callback, Class[] classesToReTransform) throws UnableToRetransformException;

    /**
     * Public trigger for the worker; the premain path queues classes without pinging it.
     */
    public void pingForRetransform() {
        reTransformWorker.ping();
    }

    /**
     * The set removes duplicates after mapping, so several lambdas of one enclosing class lead to
     * a single retransform of that class.
     */
    public void retransformClass(ClassTransformationCallback callback, Class<?>... classesToRetrans) throws UnableToRetransformException {
        Set<Class> clazzForRetransform = new HashSet();
        for (Class clazz : classesToRetrans) {
            Class targetClass = AClassTransformation.classToRetransform(clazz);
            if (targetClass == null) continue;
            clazzForRetransform.add(targetClass);
        }
        this._retransformClass(callback, false, clazzForRetransform.toArray(new Class[clazzForRetransform.size()]));
    }

    public void retransformClass(ClassTransformationCallback callback, String... classesToRetranform) throws UnableToRetransformException {
        if (!this.active) {
            return;
        }
        // Names are compared with Class.getName(), so they must be in dotted form; order and
        // duplicates in the input do not matter.
        Set<String> className = new HashSet<String>();
        for (int i = classesToRetranform.length - 1; i >= 0; --i) {
            className.add(classesToRetranform[i]);
        }
        // Every loaded class is scanned, so a name loaded by two class loaders selects both Class
        // objects.
        Class<?>[] allClasses = instrumentation.getAllLoadedClasses();
        Set<Class> clazzForRetransform = new HashSet();
        for (Class clazz : allClasses) {
            if (!className.contains(clazz.getName())) continue;
            Class targetClass = AClassTransformation.classToRetransform(clazz);
            if (targetClass == null) continue;
            clazzForRetransform.add(targetClass);
        }
        this._retransformClass(callback, false, clazzForRetransform.toArray(new Class[clazzForRetransform.size()]));
    }

    /**
     * For each loaded class, collects the added rules that match it and the removed rules that
     * affected it. The class is skipped if neither list has entries, or if the two lists can be
     * paired as equivalent. Returns at once if both sets are empty.
     */
    public void retransformClassesForRule(ClassTransformationCallback callback, Set<AClassTransformationRule> addedRules, Set<AClassTransformationRule> removedRules, boolean reTransformInPremain) throws UnableToRetransformException {
        if (!this.active) {
            return;
        }
        if (addedRules.isEmpty() && removedRules.isEmpty()) {
            return;
        }
        try {
            Set<Class> classesToReTransform = new HashSet<>();
            Class<?>[] allClasses = this.instrumentation.getAllLoadedClasses();
            for (Class<?> clazz : allClasses) {
                List<AClassTransformationRule> listOfNewRulesForThisClass = null;
                List<AClassTransformationRule> listOfDeletedRulesForThisClass = null;
                // The internal slash form is what the exclusion check and the tracked
                // modified-class names use, so a.b.C becomes a/b/C.
                String className = clazz.getName().replace('.', '/');
                ClassLoader loader = clazz.getClassLoader();
                if (this.bciEngineRef.get().geTransformationRuleEngine().excludeFromProcessing(className, loader)) continue;
                for (AClassTransformationRule newRule : addedRules) {
                    // Rules whose runtime filter is ALLRuntimeClassFilter never count as matching
                    // here, because isMatching returns false for them.
                    if (!AClassTransformation.this.isMatching(clazz, loader, newRule)) continue;
                    if (listOfNewRulesForThisClass == null) {
                        listOfNewRulesForThisClass = new ArrayList<>();
                    }
                    listOfNewRulesForThisClass.add(newRule);
                }
                for (AClassTransformationRule deletedRule : removedRules) {
                    // Removed rules that do not track matches are re-evaluated against the class
                    // with their filter, as new rules are.
                    if (!deletedRule.isTrackingMatches()) {
                        if (!AClassTransformation.this.isMatching(clazz, loader, deletedRule)) continue;
                        if (listOfDeletedRulesForThisClass == null) {
                            listOfDeletedRulesForThisClass = new ArrayList<>();
                        }
                        listOfDeletedRulesForThisClass.add(deletedRule);
                        continue;
                    }
                    // rules that track their matches know exactly which classes they modified
                    if (!deletedRule.getModifiedClassNames().contains(className)) continue;
                    if (listOfDeletedRulesForThisClass == null) {
                        listOfDeletedRulesForThisClass = new ArrayList<>();
                    }
                    listOfDeletedRulesForThisClass.add(deletedRule);
                }
                if (listOfNewRulesForThisClass == null && listOfDeletedRulesForThisClass == null) continue;
                // When the added and removed rules pair up one to one as equivalent, the engine
                // swaps them in place and the class needs no retransform.
                if (this.isEquivalentMatchingRulesForClass(clazz, listOfNewRulesForThisClass, listOfDeletedRulesForThisClass)) {
                    if (!logger.isTraceEnabled()) continue;
                    logger.trace(String.format("Retransformation for class %s is suppressed because new matching rules are equivalent to removed rules", clazz.getName()));
                    continue;
                }
                // Mapping happens after the rule checks, so rule matching sees the lambda class
                // itself while the enclosing class is what gets retransformed.
                Class targetClass = AClassTransformation.classToRetransform(clazz);
                if (targetClass == null) continue;
                if (!this.isModifiableClass(targetClass)) {
                    logger.info(targetClass + " not modifiable, skipping for retransform.");
                    continue;
                }
                classesToReTransform.add(targetClass);
                this.logRetransformMatches(targetClass, listOfNewRulesForThisClass, listOfDeletedRulesForThisClass);
            }
            // The classes from the whole scan go out in one call, so the memory check and the
            // batching decision cover the full set.
            if (classesToReTransform.size() > 0) {
                this._retransformClass(callback, reTransformInPremain, classesToReTransform.toArray(new Class[classesToReTransform.size()]));
            }
        }
        catch (UnableToRetransformException e) {
            // Memory shortfalls reach the caller; any other error is logged below and ends
            // processing of the whole rule set without an exception.
            throw e;
        }
        catch (Throwable e) {
            logger.warn("Error in class re-transformation for rule set " + addedRules, e);
        }
    }

    /**
     * Pipeline: return if inactive or empty, filter, check memory, then retransform the batchable
     * classes before the individually handled ones.
     */
    private void _retransformClass(ClassTransformationCallback callback, boolean reTransformInPremain, Class<?> ... classesToRetranform) throws UnableToRetransformException {
        if (logger.isDebugEnabled()) {
            logger.debug("retransformClass for called for " + this.getClass().getSimpleName());
        }
        if (!this.isActive() || classesToRetranform.length == 0) {
            return;
        }
        // Filled by the filter with classes the engine reports as SUPPRESS_APPD_CLASS; they skip
        // the batch and are retransformed one at a time.
        Collection bypassedClasses = new HashSet();
        classesToRetranform = this.filterClassesForRetransformation((Collection<Class<?>>)bypassedClasses, classesToRetranform);
        // The count passed in is after filtering: with 5 candidates, 2 bypassed and 1 dropped, the
        // failure message reports 2 classes. A throw here stops both groups.
        this.testOKToRetransform(classesToRetranform.length);
        if (classesToRetranform.length > 0) {
            this._retransformFilteredClasses(callback, reTransformInPremain, classesToRetranform);
        }
        if (bypassedClasses.size() > 0) {
            this._retransformFilteredOutClasses(callback, reTransformInPremain, (Collection<Class<?>>)bypassedClasses);
        }
    }

    private void _retransformFilteredClasses(ClassTransformationCallback callback, boolean reTransformInPremain, Class<?> ... classesToRetranform) throws UnableToRetransformException {
        // In batch mode the classes are only queued; with reTransformInPremain set the worker is
        // not pinged, so they wait for a later ping.
        if (this.bciEngineRef.get().isEnableBatchRetransformation()) {
            logger.debug("Re-transforming classes in batches.");
            this.reTransformWorker.addClassesToReTransform(callback, classesToRetranform);
            if (reTransformInPremain) {
                logger.debugParams("Re-transformation for following classes will happen after all services start: {}", Arrays.toString(classesToRetranform));
            } else {
                this.reTransformWorker.ping();
            }
        } else {
            logger.debug("Re-transforming the list of classes all together.");
            // Without batching, all classes go to the subclass in a single call, so one failure
            // affects the whole array.
            this.actualRetransform(callback, classesToRetranform);
            logger.debugParams("Re-transformed classes {}", Arrays.toString(classesToRetranform));
        }
    }

    /**
     * Same routing as the batch path, except that each class is handled on its own so that one bad
     * class does not block the others.
     */
    private void _retransformFilteredOutClasses(ClassTransformationCallback callback, boolean reTransformInPremain, Collection<Class<?>> classesToRetransform) throws UnableToRetransformException {
        if (this.bciEngineRef.get().isEnableBatchRetransformation()) {
            Class[] classArray = classesToRetransform.toArray(new Class[classesToRetransform.size()]);
            logger.debug("Re-transforming classes individually within ReTransformTask.");
            this.reTransformWorker.addClassesToReTransformIndividually(callback, classArray);
            if (reTransformInPremain) {
                logger.debugParams("Re-transformation for following classes will happen after all services start: {}", Arrays.toString(classArray));
            } else {
                this.reTransformWorker.ping();
            }
        } else {
            logger.debug("Re-transforming the list of classes individually.");
            for (Class<?> clazz : classesToRetransform) {
                try {
                    // Each class gets its own call; other errors are logged and the loop
                    // continues, but a memory-related UnableToRetransformException ends it.
                    this.actualRetransform(callback, new Class[]{clazz});
                }
                catch (UnableToRetransformException e) {
                    throw e;
                }
                catch (Throwable t) {
                    logger.error(String.format("Caught \"%s\" trying to retransform %s", t.toString(), clazz.getName()), t);
                }
            }
            logger.debugParams("Re-transformed classes [{}]", classesToRetransform);
        }
    }

    /**
     * Matches only when both the basic filter (loader plus slash name) and the runtime filter
     * accept the class; any exception counts as no match.
     */
    private boolean isMatching(Class clazz, ClassLoader loader, AClassTransformationRule rule) {
        try {
            ClassMethodFilter classMethodFilter = rule.getFilter();
            if (classMethodFilter.getRuntimeClassFilter() instanceof ALLRuntimeClassFilter) {
                return false;
            }
            BasicClassInfo basicInfo = new BasicClassInfo(loader, clazz.getName().replace('.', '/'));
            IBCIEngineService bciEngine = this.bciEngineRef.get();
            // Runtime info carries the engine's per-class look-ahead and annotation-safety flags
            // plus its metadata manager for the runtime filter.
            RuntimeClassInfo runtimeInfo = new RuntimeClassInfo(clazz, bciEngine.isClassLookAheadEnabledForClass(clazz.getName()), bciEngine.isSafeToCallHasAnnotation(clazz), bciEngine.getClassMetaDataManager());
            if (!classMethodFilter.getBasicClassFilter().matchClass(basicInfo) || !classMethodFilter.getRuntimeClassFilter().matchClass(basicInfo, runtimeInfo)) {
                return false;
            }
            return true;
        }
        catch (Throwable t) {
            logger.warn("Error while matching class " + clazz + " against rule " + rule, t);
            return false;
        }
    }

    /**
     * Attaches VM and OS details to every info event sent from here.
     */
    protected final void sendAgentEvent(String eventSubType, String message) {
        HashMap<String, String> envDetails = new HashMap<String, String>();
        envDetails.put("VM_INFO", SystemInfo.getVMInfo());
        envDetails.put("OS_INFO", SystemInfo.getMachineInfo());
        this.agentEventHandler.onInfoAgentEvent(eventSubType, envDetails, message, true);
    }

    protected abstract boolean isModifiableClass(Class<?> clazz);

    /**
     * Returns the classes that may be retransformed as a batch. Classes to retry individually go
     * into bypassedClasses, and the rest are dropped. If bypassedClasses is null,
     * SUPPRESS_APPD_CLASS classes are dropped as well.
     */
    protected Class<?>[] filterClassesForRetransformation(Collection<Class<?>> bypassedClasses, Class<?> ... classesToRetransform) {
        ArrayList<Class<?>> listOfClasses = new ArrayList(classesToRetransform.length);
        for (Class<?> clazz : classesToRetransform) {
            String message;
            IBCIEngineService.RetransformSupressionStatus retransformSupressionStatus = this.bciEngineRef.get().shouldSuppressClassRetransform(clazz);
            if (retransformSupressionStatus == IBCIEngineService.RetransformSupressionStatus.DO_NOT_SUPPRESS) {
                listOfClasses.add(clazz);
                continue;
            }
            if (retransformSupressionStatus == IBCIEngineService.RetransformSupressionStatus.SUPPRESS_APPD_CLASS && bypassedClasses != null) {
                bypassedClasses.add(clazz);
                logger.info(String.format("Class \"%s\" cannot be retransformed in batch - will attempt individually", clazz.getName()));
                continue;
            }
            // Every suppression status other than DO_NOT_SUPPRESS, and any SUPPRESS_APPD_CLASS
            // with no bypass collection, ends up here.
            message = String.format("Cannot retransform class \"%s\" because it is loaded from a \"done\" Glassfish ClassLoader", clazz.getName());
            // Post-increment: calls that see the counter at 0 through 9 log at info. The call that
            // sees 10 leaves the counter at 11 and falls through to debug or to the closing
            // notice.
            if (this.numNoTransformMessagesIssued++ < MAX_NUMBER_OF_NO_TRANSFORM_MESSAGES) {
                logger.info(message);
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(message);
                continue;
            }
            // the counter has already been incremented past the limit the first time we get here
            if (this.numNoTransformMessagesIssued != 11) continue;
            logger.info("No more unable to transform class messages will be issued");
        }
        // Only DO_NOT_SUPPRESS classes remain in the returned array.
        classesToRetransform = listOfClasses.toArray(new Class[listOfClasses.size()]);
        return classesToRetransform;
    }

    /**
     * Returns true only when both lists are non-null, equal in size, and every new rule pairs with
     * a distinct equivalent removed rule. In that case, the engine's rules for the class are
     * replaced as a side effect.
     */
    private boolean isEquivalentMatchingRulesForClass(Class<?> clazz, List<AClassTransformationRule> newRuleList, List<AClassTransformationRule> deletedRuleList) {
        boolean bReturn = false;
        if (newRuleList != null && deletedRuleList != null && newRuleList.size() == deletedRuleList.size()) {
            ArrayList<AClassTransformationRule> copyNewRuleList = new ArrayList<AClassTransformationRule>(newRuleList);
            ArrayList<AClassTransformationRule> copyDeletedRuleList = new ArrayList<AClassTransformationRule>(deletedRuleList);
            ArrayList<AClassTransformationRule[]> listOfRulesToReplace = new ArrayList<AClassTransformationRule[]>(copyNewRuleList.size());
            // Greedy pairing: each new rule takes the first equivalent removed rule still
            // unpaired, and both are removed from the working copies so neither is reused.
            for (Iterator newRuleIter = copyNewRuleList.iterator(); newRuleIter.hasNext(); ) {
                AClassTransformationRule newTR = (AClassTransformationRule)newRuleIter.next();
                for (Iterator deletedRuleIter = copyDeletedRuleList.iterator(); deletedRuleIter.hasNext(); ) {
                    AClassTransformationRule deletedTR = (AClassTransformationRule)deletedRuleIter.next();
                    if (!newTR.isEquivalentTo(deletedTR)) continue;
                    newRuleIter.remove();
                    deletedRuleIter.remove();
                    listOfRulesToReplace.add(new AClassTransformationRule[]{deletedTR, newTR});
                    break;
                }
            }
            // Because the sizes were equal, an empty new list means every removed rule was paired
            // too.
            if (copyNewRuleList.size() == 0) {
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Substituting new TransformationRules for old ones on behalf of class %s", clazz.getName()));
                }
                // Each pair is stored as {removed, new} so the engine can put the new rule in
                // place of the old one for this class.
                this.bciEngineRef.get().replaceTransformationRules(clazz, listOfRulesToReplace);
                bReturn = true;
            }
        }
        return bReturn;
    }

    /**
     * Returns the class to hand to retransformation, or null when it is runtime-excluded or is a
     * lambda whose enclosing class cannot be loaded.
     */
    static Class classToRetransform(Class clazz) {
        Class result = clazz;
        // lambda classes are retransformed through their enclosing class
        if (RuntimeExcludeManager.isLambdaClass(clazz)) {
            String name = clazz.getName();
            // For a name such as com.x.Foo$$Lambda$12/0x1, the prefix before "$$Lambda$" is
            // com.x.Foo.
            int k = name.indexOf("$$Lambda$");
            try {
                // Looked up through the lambda's own loader without initializing the class, so no
                // static initializer runs here.
                Class enclosingClass = Class.forName(name.substring(0, k), false, clazz.getClassLoader());
                result = enclosingClass;
                logger.info("The agent will retransform  " + result.getName() + " to (re- or un-)instrument " + clazz.getName());
            }
            catch (Exception ex) {
                logger.warn("Failed to find enclosing class for lambda class " + clazz.getName(), ex);
                return null;
            }
        }
        // The exclusion check applies to the mapped class, so an excluded enclosing class also
        // hides its lambdas.
        if (RuntimeExcludeManager.excludeClass(result)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Class " + result.getName() + " excluded by RuntimeExcludeManager");
            }
            return null;
        }
        return result;
    }

    /**
     * Logs why each class is retransformed; rules that track their matches are left out.
     */
    private void logRetransformMatches(Class<?> clazz, List<AClassTransformationRule> listOfNewRules, List<AClassTransformationRule> listOfDeletedRules) {
        if (listOfNewRules != null) {
            for (AClassTransformationRule rule : listOfNewRules) {
                if (rule.isTrackingMatches()) continue;
                logger.info("Re-transforming class [" + clazz.getName() + "] because its classname matches an active rule [" + rule + "]");
            }
        }
        if (listOfDeletedRules != null) {
            for (AClassTransformationRule rule : listOfDeletedRules) {
                if (rule.isTrackingMatches()) continue;
                logger.info("Re-transforming class [" + clazz.getName() + "] because its classname matches deleted rule [" + rule + "]");
            }
        }
    }

    /**
     * Fails the entire request before anything is queued or retransformed when the memory check
     * reports no room. If the engine has an info provider, it is told one failed request.
     */
    protected void testOKToRetransform(int numClassesToRetransform) throws UnableToRetransformException {
        if (!this.memoryLimitCheck.isMemoryAvailableForRetransform()) {
            IBCIEngineInfoProvider infoProvider = this.bciEngineRef.get().getInfoProvider();
            if (infoProvider != null) {
                infoProvider.incrementFailedRetransformRequest(1);
            }
            throw new UnableToRetransformException(String.format("Not enough Memory for retransformation.  %d classes cannot be retransformed", numClassesToRetransform), this.agentEventHandler, this.memoryLimitCheck);
        }
    }
}
