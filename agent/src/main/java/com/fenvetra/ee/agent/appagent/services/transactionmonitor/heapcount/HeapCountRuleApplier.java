/*
 * Turns the heap counting settings held by the transaction monitor into a mode of the shared
 * AHeapCounter and into one instrumentation rule on java.lang.Object's no-arg constructor. New
 * settings flow through setHeapTracingState, called from initializeRuleApplier, the Observer
 * update callback or external callers. There resetHeapCounter picks OFF, FAST, SLOW or TRACE and
 * resets the counter, and rules are reapplied only when the mode changed. While counting is
 * enabled, a scheduled task lets the counter resize its count array. If AHeapCounter cannot be
 * loaded, most methods do nothing or return false or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.SingleSpecifiedMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ABaseInlineRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapAllocationTracer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountingControlAttributes;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.object.ObjectComparisonUtils;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

/**
 * Applies heap counting instrumentation rules.
 *
 * For performance enhancement purposes, we have different rulesets in place
 * that the heap counter uses.
 * 
 *  See the
 *  {@link com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter.Mode} enum
 *  for the heap counting modes.
 *  
 *  The mode is maintained by the heap counting class,  {@link com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter}.
 *  
 *  Regardless of which mode is used, the instrumentation rule will be to override java.lang.Object's 
 *  no-arg constructor, and insert a call an appropriately instrumented (fast, slow, or tracing) heap counting
 *  interceptor.  When the mode is OFF, no rule is applied.
 */
public class HeapCountRuleApplier extends ABaseInlineRuleApplier implements Observer, IHeapCountController {

    static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.objectcounter.HeapCountRuleApplier");

    private static final String OBJECT_CLASS_NAME = "java.lang.Object";

    private static final String[] EXCLUDE_OVERRIDE_CLASS_NAMES = {OBJECT_CLASS_NAME};

    /**
     * Set on the first eligible call so the body of initializeRuleApplier runs at most once.
     */
    private boolean heapCounterInitialized;

    /**
     * Used as both the initial delay and the period, in seconds, of the count-array task.
     */
    private long MONITOR_FREQUENCY = 30l;

    /**
     * Non-null only while the count-array task is scheduled, which keeps it from being scheduled
     * twice.
     */
    private IAgentScheduledFuture future;

    /**
     * Parsed from the state's class-name string. It is replaced only when a non-null string
     * differing from the current one arrives, and any non-empty value makes ON mean SLOW.
     */
    private Collection<String> classNamesToTrack;

    /**
     * At most one tracer is held; registerHeapTracer ignores others until this one is
     * deregistered.
     */
    private volatile IHeapAllocationTracer tracer;

    /**
     * Final, yet assigned on both constructor paths. When true, no interceptors are bound and
     * AHeapCounter is never touched.
     */
    private final boolean heapCounterClassNotAvailable;

    /**
     * Acts as the previous state in every comparison. It starts from the default attributes, whose
     * configured state is "none".
     */
    private volatile IHeapCountingControlAttributes currentState = HeapCountingControlAttributesImpl.DEFAULT_HEAP_COUNTING_CONTROL_ATTRIBUTES;

    private static final IHeapCountingControlAttributes DISABLED_STATE = new HeapCountingControlAttributesImpl(HeapAllocationState.NONE.getStringRepresentation(), false, null);


    public HeapCountRuleApplier(ITransactionMonitor txMonitor, InlineTemplateManager inlineTemplateManager) {
        super(txMonitor);

        try {
            // Probes whether AHeapCounter can be loaded. Catching Throwable also covers linkage
            // errors, which are not Exceptions.
            ReflectionUtilityCommon.getName(AHeapCounter.class);
        } catch (Throwable t) {
            this.heapCounterClassNotAvailable = true;
            logger.info(String.format("AHeapCounterClass is not available due to %s", t));
            return;
        }

        this.heapCounterClassNotAvailable = false;

        // One instance per counting mode is bound up front, so getTransformationRule can later
        // switch between their classes without creating anything.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SlowHeapCountInterceptor(
                inlineTemplateManager));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FastHeapCountInterceptor(
                inlineTemplateManager));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new HeapCountTraceInterceptor(
                inlineTemplateManager));
    }

    @Override
    public void start(IBCIEngineService bciEngine) {

        // currentState is read from the monitor before the base start runs, so shouldBeEnabled
        // reflects the configured state from then on.
        currentState = determineState();

        super.start(bciEngine);
    }

    private void parseClassNamesToTrack(String classNamesToTrack) {
        Collection<String> collectionOfClassNames = null;
        if (classNamesToTrack != null) {
            collectionOfClassNames = StringOperations.parseSeparatedString(classNamesToTrack, ";");
        }
        this.classNamesToTrack = collectionOfClassNames;
    }


    class RuleApplierRunnable implements IAgentRunnable {
        public void run() {
            // if there are new classes loaded and count array needs to be resized, handle it now.
            AHeapCounter.currentHeapCounter.reallocateCountArrayIfNecessary();
        }
    }


    @Override
    protected void initializeRuleApplier() {

        if ((!heapCounterClassNotAvailable) && (!heapCounterInitialized)) {
            heapCounterInitialized = true;

            if (shouldBeEnabled()) {
                if (isIBMJVM()) {
                    logger.warn("Unable to enable heap counting feature - not available on IBM JVM");
                    // Falls back to the disabled state without resetting AHeapCounter.
                    currentState = DISABLED_STATE;
                } else {
                    IHeapCountingControlAttributes newState = determineState();
                    setHeapTracingState(newState);

                    // Checked again because setHeapTracingState may have replaced currentState.
                    if (shouldBeEnabled()) {
                        logger.info("Heap Allocation Counter has been enabled");
                        if (future == null) {
                            future = AgentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new RuleApplierRunnable(),
                                    MONITOR_FREQUENCY, MONITOR_FREQUENCY, AgentTimeUnit.SECONDS);
                        }
                    }
                }
            } else {
                if (future != null) {
                    future.cancel(false);
                    future = null;
                }

                // currentState is set before resetHeapCounter, so old and new class names are both
                // null. For example, with the counter in FAST mode, the mode becomes OFF and
                // AHeapCounter is reset.
                currentState = DISABLED_STATE;
                resetHeapCounter(currentState);
                logger.info("Heap Allocation Counter has been disabled");
            }
        }
    }


    @Override
    public void update(Observable observable, Object obj) {
        IHeapCountingControlAttributes state = determineState();
        setHeapTracingState(state);
    }


    @Override
    public void setHeapTracingState(IHeapCountingControlAttributes state) {

        if (!this.heapCounterClassNotAvailable) {
            // An equal state means nothing to do, which also keeps repeated notifications cheap.
            if (!ObjectComparisonUtils.compareEquals(currentState, state)) {
                AHeapCounter.Mode oldMode = AHeapCounter.currentHeapCounter.getCurrentMode();
                // Must run before currentState is replaced, since resetHeapCounter reads
                // currentState as the old class names.
                resetHeapCounter(state);
                this.currentState = state;
                txMonitor.setHeapCountingControlAttributes(state);
                AHeapCounter.Mode newMode = AHeapCounter.currentHeapCounter.getCurrentMode();
                // The instrumentation rule depends only on the counter's mode, so a change limited
                // to class names or the interceptor flag resets counts without retransforming.
                if (oldMode != newMode) {
                    applyRules();
                }
            }
        }
    }


    @Override
    public void registerHeapTracer(IHeapAllocationTracer tracer) {
        if (!this.heapCounterClassNotAvailable && this.tracer == null) {
            this.tracer = tracer;
            AHeapCounter.registerAllocationTracer(tracer);
        }
    }

    @Override
    public void deregisterHeapTracer(IHeapAllocationTracer tracer) {
        // Compared by identity, so a tracer that is not the registered one is ignored.
        if (this.tracer == tracer) {
            AHeapCounter.deregisterAllocationTracer(tracer);
            this.tracer = null;
        }
    }


    @Override
    public IHeapAllocationTracer getHeapAllocationTracer() {
        return tracer;
    }

    @Override
    public boolean isCountingInterceptorHeapAllocations() {
        if (!this.heapCounterClassNotAvailable)
            return AHeapCounter.currentHeapCounter.isCountAllocationsInInterceptors();
        else
            return false;
    }


    @Override
    public AHeapCounter.Mode getMode() {
        if (!this.heapCounterClassNotAvailable)
            return AHeapCounter.currentHeapCounter.getCurrentMode();
        else
            return null;
    }


    /**
     * Maps the configured state to a mode: ON with at least one tracked class name gives SLOW, ON
     * with none gives FAST, TRACE gives TRACE, and anything else gives OFF. AHeapCounter.reset
     * runs only when the class names, the mode or the interceptor-counting flag differ from the
     * counter's current values.
     */
    private void resetHeapCounter(IHeapCountingControlAttributes state) {
        boolean classNamesChanged = false;
        String heapCountClassNamesToTrack = state.getHeapCountClassNamesToTrack();
        String oldHeapCountClassNamesToTrack = currentState.getHeapCountClassNamesToTrack();
        if (!StringOperations.eqOrNull(heapCountClassNamesToTrack, oldHeapCountClassNamesToTrack)
                && (heapCountClassNamesToTrack != null)) {
            classNamesChanged = true;
            parseClassNamesToTrack(heapCountClassNamesToTrack);
        }
        AHeapCounter.Mode mode;
        switch (state.getConfiguredState()) {
            case ON:
                if ((classNamesToTrack!=null) && (classNamesToTrack.size() > 0)) {
                    mode = AHeapCounter.Mode.SLOW;
                } else {
                    mode = AHeapCounter.Mode.FAST;
                }
                break;
            case TRACE:
                mode = AHeapCounter.Mode.TRACE;
                break;
            default:
                mode = AHeapCounter.Mode.OFF;
                break;
        }


        // Check if counted gen allocations is flipped or mode changed, or classnames changed, then reset counts
        if (classNamesChanged || (mode != AHeapCounter.currentHeapCounter.getCurrentMode())
                || (state.isCountingAllocationsInInterceptors() != AHeapCounter.currentHeapCounter.isCountAllocationsInInterceptors())) {
            AHeapCounter.reset(mode, classNamesToTrack, state.isCountingAllocationsInInterceptors());
        }
    }


    @Override protected String[] getExcludeOverrideClassNames() {
        return EXCLUDE_OVERRIDE_CLASS_NAMES;
    }


    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected TransformationRule getTransformationRule() {
        if (!this.heapCounterClassNotAvailable) {
            // Matches the constructor every object creation reaches; the interceptor class chosen
            // below decides how it is counted.
            MethodInfo objectDefaultConstructor = new MethodInfo("<init>", "void", new String[] {});
            MethodSignature method1Signature = MethodFilterGenerator.convertToMethodSignature(objectDefaultConstructor);
            AMethodFilter methodFilter = new SingleSpecifiedMethodFilter(method1Signature);
            ClassMethodFilter filter = new MatchClassNameFilter(OBJECT_CLASS_NAME, methodFilter);

            Class<? extends AMethodInterceptor> interceptorClass;
            // An OFF mode leaves interceptorClass null, so no rule is returned and nothing is
            // instrumented.
            switch (AHeapCounter.currentHeapCounter.getCurrentMode()) {
                case SLOW:
                    // The cast through raw Class is needed because the interceptor classes are not
                    // statically typed as AMethodInterceptor subclasses here.
                    interceptorClass = (Class<? extends AMethodInterceptor>) (Class) SlowHeapCountInterceptor.class;
                    break;
                case FAST:
                    interceptorClass = (Class<? extends AMethodInterceptor>) (Class) FastHeapCountInterceptor.class;
                    break;
                case TRACE:
                    interceptorClass = (Class<? extends AMethodInterceptor>) (Class) HeapCountTraceInterceptor.class;
                    break;
                default:
                    interceptorClass = null;
                    break;
            }

            if (interceptorClass != null) {
                return new TransformationRule(filter, (Class) interceptorClass);
            }
        }
        return null;
    }


    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    protected boolean shouldBeEnabled() {
        // True for every configured state except NONE, including ON and TRACE.
        return (this.currentState.getConfiguredState() != HeapAllocationState.NONE);
    }


    private IHeapCountingControlAttributes determineState() {
        return txMonitor.getHeapCountingControlAttributes();
    }

}
