package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.AMessageProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counts agent errors per ADD name and transformation id. It returns flag bits that tell the
 * handler whether to keep logging an error and whether its rule stays enabled.
 */
public class AgentErrorProcessor extends AMessageProcessor implements IBTDataLifecycleListener
{

    /**
     * The name starts with com.fenvetra.errorsafety., so AgentErrorHandler logs this logger's
     * errors directly instead of tracking them.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.errorsafety.AgentErrorProcessor");

    private ErrorSafetyConfiguration  errorSafetyConfiguration = ErrorSafetyConfiguration.getInstance();

    private ADDRegistrationChannel addRegistrationChannel;

    /*
     * Stores the add name vs. the counter.
     */
    private ADConcurrentHashMap<String, ErrorValue> addNameVsCounter = new ADConcurrentHashMap<String, ErrorValue>();

    // Stores the transformation Id vs. the list of add file names
    private ADConcurrentHashMap<ADInteger, ADConcurrentSet<String>> transformationIdVsAddNameSet = new ADConcurrentHashMap<ADInteger, ADConcurrentSet<String>>();

    /**
     * Maps the registered ADD name to the ADD id assigned by the controller.
     */
    private ADConcurrentHashMap<String, ADLong> registeredADDsFromControllerContextVsId = new ADConcurrentHashMap<String, ADLong>();

    private AgentAtomicIntegerImpl unregisteredCount = new AgentAtomicIntegerImpl(0);

    /**
     * Static and shared by all instances. Only the full constructor sets it to true, and the
     * placeholder constructor leaves it unchanged.
     */
    protected static boolean initialized = false;
    private static final Set<String> excludedLoggerContexts = new HashSet<String>();

    // Approximate count of tracked errors. The processor state is reset once it drops to 0.
    private AgentAtomicIntegerImpl errorCount = new AgentAtomicIntegerImpl(0);

    public static short DEFAULT_MASK;
    public static short LOG_ENABLED_BIT_POS;
    public static short RULE_ENABLED_BIT_POS;

    static
    {
        // Keep the exclusion list small; it is checked on every reported error.
        excludedLoggerContexts.add("com.fenvetra.HTTPDataGatherer");
        excludedLoggerContexts.add("com.fenvetra.inconsistency.ResourceConsumptionHandler");
        excludedLoggerContexts.add("com.fenvetra.tm.jms.ReadonlyRewriting_JMSMessageReflector");
        excludedLoggerContexts.add("com.fenvetra.analytics.AnalyticsCollectorFactory");

        // 3 is binary 11, so both bits start set: bit 0 allows logging and bit 1 keeps the rule
        // enabled.
        DEFAULT_MASK = 3;
        LOG_ENABLED_BIT_POS = 0;
        RULE_ENABLED_BIT_POS = 1;
    }

    /**
     * Placeholder instance used until the processor can be properly initialized.
     */
    protected AgentErrorProcessor()
    {
        // Make sure it is initialized
        errorSafetyConfiguration.initialize();
        // Start with the placeholder mediator's initialization
        InterceptorStatusMediator.initialize(this);
    }

    /**
     * Creates an error message processor.
     *
     * @param configManager
     *            the config manager that is used to get file channels for registering components and ADDs
     * @param errorProcessor
     *            the error processor for scheduled tasks
     * @param scheduler
     *            scheduler used for scheduled tasks
     */
    public AgentErrorProcessor(IConfigManager configManager, ErrorProcessor errorProcessor, IAgentScheduledExecutorService scheduler)
    {
        super(configManager.getIConfigChannel(), errorProcessor, scheduler);

        errorSafetyConfiguration.initialize();

        // Config properties are registered only here. The placeholder constructor has no config
        // manager.
        errorSafetyConfiguration.registerConfigProperties(configManager);
        
        // create add file channel
        addRegistrationChannel = new ADDRegistrationChannel(configManager.getIConfigChannel());
        // Initialize the actual mediator
        InterceptorStatusMediator.initialize(this);

        // Set initialized to true.
        initialized = true;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    protected static void setInitialized(boolean initialized)
    {
        AgentErrorProcessor.initialized = initialized;
    }

    /**
     * Called when a transform rule has been neutralized due to a large number of errors. Decrements the error count
     * and resets the processor state once it reaches zero; otherwise purges the tracker of the transformation.
     */
    public boolean alertErrorNeutralized(int transformationId)
    {
        // Single-error case. It purges only when the state was not fully reset, since a reset
        // already cleared every tracker.
        boolean stateReset = alertErrorsNeutralized(1);
        if (!stateReset)
        {
            purgeTracker(transformationId);
        }
        return stateReset;
    }

    public boolean alertErrorsNeutralized(int numErrorsNeutralized, ADConcurrentSet<Integer> transformationIds)
    {
        boolean stateReset = alertErrorsNeutralized(numErrorsNeutralized);
        if (!stateReset)
        {
            //Get set of transformationIDs and remove the references.
            ADIterator<Integer> iterator = transformationIds.itemsIterator();
            while(iterator.hasNext())
            {
                int transformationId = iterator.next();
                purgeTracker(transformationId);
            }
        }
        return stateReset;
    }

    private boolean alertErrorsNeutralized(int numErrorsNeutralized)
    {
        // Zero or negative counts are ignored and never trigger a reset.
        if(numErrorsNeutralized <= 0) return false;
        int numErrorsRemoved = numErrorsNeutralized * -1;
        // A reset fires only when the count lands exactly on 0. A count of 3 with 3 neutralized
        // resets, while 2 neutralized leaves 1. A count that jumps below 0 does not reset.
        if (errorCount.addAndGet(numErrorsRemoved) == 0)
        {
            reset();
            return true;
        }
        return false;
    }

    public IAgentAtomicInteger getErrorCount()
    {
        return errorCount;
    }

    @Override
    protected IADLogger getLogger()
    {
        return logger;
    }

    @Override
    protected ADDRegistrationChannel getRegistrationChannel()
    {
        return addRegistrationChannel;
    }

    @Override
    protected ADConcurrentHashMap<String,ADLong> getRegisteredADDsFromControllerContextVsId()
    {
        return registeredADDsFromControllerContextVsId;
    }

    @Override
    protected ADConcurrentHashMap<String,ErrorValue> getAddNameVsCounter()
    {
        return addNameVsCounter;
    }

    @Override
    protected IAgentAtomicInteger getUnregisteredCount()
    {
        return unregisteredCount;
    }

    @Override
    protected String getImplementationName()
    {
        return "AgentErrorProcessor";
    }

    @Override
    protected List<ApplicationDiagnosticData> getAddToRegister()
    {
        List<ApplicationDiagnosticData> toRegister = new ArrayList<ApplicationDiagnosticData>();
        for (String key : addNameVsCounter.getAllKeys())
        {
            ErrorValue errorValue = addNameVsCounter.get(key);

            // Since iterators are weakly consistent this must be double checked to make sure we still haven't
            // registered this ADD and still need to do so.
            if (errorValue != null && !errorValue.isRegistered() && errorValue.isToBeRegistered())
            {
                toRegister.add(ADDs.createAppDiagnosticData(key, key, key, ApplicationDiagnosticDataType.ERROR));
            }
        }

        return toRegister;
    }

    @Override
    public void unregisterAddIds(Set<Long> addIds)
    {
        // Remove any references to removed ADDs in registeredADDsFromController.
        for (Map.Entry<String, ADLong> entry : registeredADDsFromControllerContextVsId.entrySet())
        {
            String uniqueKey = entry.getKey();
            ADLong addId = entry.getValue();

            // Entries are matched on the controller-assigned id value, not on the ADD name key.
            if (addIds.contains(addId.get()))
            {
                registeredADDsFromControllerContextVsId.remove(uniqueKey);
            }
        }
    }

    /**
     * This method gets the thresholds from the error safety configuration.
     *
     * @see #reportError(ErrorClassKey, int, int, int, ADLevel)
     */
    short reportError(ErrorClassKey key, int transformationId, ADLevel level)
    {
        // Thresholds are read on every call, so a configuration change applies from the next
        // reported error.
        int logErrorThreshold = errorSafetyConfiguration.getLogErrorThreshold();
        int ruleErrorThreshold = errorSafetyConfiguration.getRuleErrorThreshold();

        return reportError(key, transformationId, logErrorThreshold, ruleErrorThreshold, level);
    }

    public void purgeTracker(int transformationId)
    {
        ADInteger adTransformationId = new ADInteger(transformationId);
        // We have to purge the trackers data.
        ADConcurrentSet<String> addNameSet = transformationIdVsAddNameSet.remove(adTransformationId);
        // An unknown transformation id is a no-op.
        if (addNameSet == null) return;
        ADIterator<String> addNameIterator = addNameSet.itemsIterator();
        while (addNameIterator.hasNext())
        {
            String addName = addNameIterator.next();
            ErrorValue targetErrorValue = addNameVsCounter.get(addName);
            if (targetErrorValue == null)
            {
                return;
            }
            // remove the reference to the counts that exist for this add name.
            targetErrorValue.getTransformationIdVsCounters().remove(adTransformationId);
            // The ADD entry is dropped once no transformation id refers to it.
            if (targetErrorValue.getTransformationIdVsCounters().isEmpty())
            {
                // Completely remove this errorValue object as we have no more references to it via transformationIDs.
                addNameVsCounter.remove(addName);
            }
        }
    }

    public void purgeTrackers(List<ADInteger> transformationIds)
    {
        for (ADInteger transformationId : transformationIds)
        {
            purgeTracker(transformationId.get());
        }
    }

    /**
     * Processes the error, recording it or updating the registration API.
     *
     * @param key
     * @param logErrorThreshold
     *            the threshold before the agent stops logging the error
     * @param ruleErrorThreshold
     *            the threshold before the agent counts the rule as neutralized (shuts it off).
     * @param level
     *            log4j level at which the error needs to be logged.
     */
    protected short reportError(ErrorClassKey key, int transformationId, int logErrorThreshold, int ruleErrorThreshold, ADLevel level)
    {
        ErrorValue value = addNameVsCounter.get(key.getAddName());
        // Add file name is not registered.
        if (value == null)
        {
            ErrorValue toInsert = new ErrorValue();
            // If another thread inserted first, its value is kept and the unregistered count is
            // not incremented, so each new ADD name is counted once.
            value = addNameVsCounter.putIfAbsent(key.getAddName(), toInsert);
            if (value == null)
            {
                // putIfAbsent successful. toInsert is in the hashmap.
                value = toInsert;
                unregisteredCount.incrementAndGet();
            }
        }

        // Update the relationship between the transformation Id and the add It must exist before the
        // ADD error is processed because the ADD error might exceed its log or rule enabled threshold
        updateTransformationVsAddNameSet(key, transformationId);
        // The count returned here drives both threshold checks below.
        int errorCount = value.report(transformationId, logErrorThreshold, ruleErrorThreshold, this);
        boolean shouldLogWarning = true;
        short result = DEFAULT_MASK;
        // The comparison is strict. With a threshold of 10, the 11th error clears the log bit.
        if (logErrorThreshold != -1 && errorCount > logErrorThreshold) // -1 value indicates throttling has been
        // disabled.
        {
            result = setLogDisabledBit(result);
            shouldLogWarning = false;
        }
        // We only disable rules error messages if it's due to an InterceptorError
        if (ruleErrorThreshold != -1 && isInterceptorError(transformationId) && errorCount > ruleErrorThreshold && !excludedLoggerContexts.contains(key.getLoggerContext()))
        {
            // Errors from excluded logger contexts are still counted but never clear the rule bit.
            result = setRuleDisabledBit(result);
            shouldLogWarning = false;
        }

        // None of the thresholds has been exceeded.
        if (shouldLogWarning)
        {
            // With a threshold of 10 and a count of 7, 3 remain. A threshold of -1 always gives a
            // negative remainder, so no "remaining" message is printed for it.
            int logRemaining = logErrorThreshold - errorCount;
            int ruleRemaining = ruleErrorThreshold - errorCount;

            StringBuilder sb = new StringBuilder();
            sb.append("Agent error occurred, [name,transformId]=[");
            sb.append(key.getAddName()).append(",").append(transformationId).append("]");

            logger.warn(sb.toString());
            if (logRemaining >= 0)
                logger.warn(logRemaining + " instance(s) remaining before error log is silenced");
            if (ruleRemaining >= 0 && isInterceptorError(transformationId))
                logger.warn(ruleRemaining + " instance(s) remaining before instrumentation point is targeted for neutralization");

        }
        return result;
    }

    public static boolean isInterceptorError(int transformationId)
    {
        // 0 and Integer.MAX_VALUE mark errors not tied to an interceptor. Every other id counts,
        // negatives included.
        return transformationId != 0 && transformationId != Integer.MAX_VALUE;
    }

    private void updateTransformationVsAddNameSet(ErrorClassKey key, int transformationId)
    {
        // Now store the transformation ID in a set along with the add name.
        ADInteger adTransformationId = new ADInteger(transformationId);
        ADConcurrentSet<String> addNameSet = transformationIdVsAddNameSet.get(adTransformationId);
        if (addNameSet == null)
        {
            ADConcurrentSet<String> toInsert = new ADConcurrentSet<String>();
            // The same insert race as in reportError is handled here: the set that won putIfAbsent
            // is the one used.
            addNameSet = transformationIdVsAddNameSet.putIfAbsent(adTransformationId, toInsert);
            if (addNameSet == null)
            {
                addNameSet = toInsert;
            }
        }
        addNameSet.add(key.getAddName());
    }

    /**
     * Determines whether the logging bit is set in the given bitmask.
     * @param n
     * @return
     */
    public static boolean isLoggable(short n)
    {
        return BinaryUtils.isShortBitSet(n, LOG_ENABLED_BIT_POS);
    }

    /**
     * Disables the logging bit in the bitmask
     * @param n
     * @return
     */
    public static short setLogDisabledBit(short n)
    {
        return BinaryUtils.clearShortBit(n,  LOG_ENABLED_BIT_POS);
    }

    public static boolean isRuleEnabled(short n)
    {
        return BinaryUtils.isShortBitSet(n, RULE_ENABLED_BIT_POS);
    }

    public static short setRuleDisabledBit(short n)
    {
        return BinaryUtils.clearShortBit(n, RULE_ENABLED_BIT_POS);
    }

    public boolean isLogErrorSuppressionEnabled()
    {
        return errorSafetyConfiguration.isLogErrorSuppressionEnabled();
    }

    public boolean isRuleErrorSuppressionEnabled()
    {
        return errorSafetyConfiguration.isRuleErrorSuppressionEnabled();
    }

    /**
     * This will clear all the error Trackers and their references. This basically resets this error processor back to a
     * clean slate.
     */
    protected void reset()
    {
        // In this class reset is only called once errorCount has reached 0, so the counter itself
        // is not touched here.
        logger.info("All Agent errors have been neutralized");
        if (registeredADDsFromControllerContextVsId != null)
            registeredADDsFromControllerContextVsId.clear();
        if (addNameVsCounter != null)
            addNameVsCounter.clear();
        if (transformationIdVsAddNameSet != null)
            transformationIdVsAddNameSet.clear();
        if (unregisteredCount != null)
            unregisteredCount.set(0);
        // Reset the rule state tracked by the mediator.
        InterceptorStatusMediator.reset();
    }

    @Override
    public void onTransactionMonitorHotDisable()
    {
        // Clears the same maps as reset but without the info log, and it also hot-disables the
        // registration channel. errorCount is not cleared.
        InterceptorStatusMediator.onTransactionMonitorHotDisable();
        // Purge everything!!!
        if (registeredADDsFromControllerContextVsId != null)
            registeredADDsFromControllerContextVsId.clear();
        if (addNameVsCounter != null)
            addNameVsCounter.clear();
        if (transformationIdVsAddNameSet != null)
            transformationIdVsAddNameSet.clear();
        if (unregisteredCount != null)
            unregisteredCount.set(0);
        if (addRegistrationChannel != null)
        {
            addRegistrationChannel.hotDisable();
        }
    }

    @Override
    public void onTransactionMonitorHotEnable()
    {
        InterceptorStatusMediator.onTransactionMonitorHotEnable();
    }

    /**
     * Sums this transformation's counters across every ADD name linked to it. Returns 0 when the
     * id is unknown.
     */
    public int getTransformationErrorCount(int transformationId)
    {
        ADInteger adInteger = new ADInteger(transformationId);
        ADConcurrentSet<String> addNameSet = transformationIdVsAddNameSet.get(adInteger);
        if (addNameSet == null) return 0;

        int result = 0;
        ADIterator<String> addNameSetIterator = addNameSet.itemsIterator();
        while(addNameSetIterator.hasNext())
        {
            String addName = addNameSetIterator.next();
            ErrorValue errorValue = addNameVsCounter.get(addName);
            // An entry purged between the two lookups is skipped, not counted.
            if (errorValue == null) continue;
            TransformationErrorCount errorCount = errorValue.getTransformationIdVsCounters().get(adInteger);
            if (errorCount == null) continue;
            result += errorCount.getCounter().get();
        }

        return result;
    }
}
