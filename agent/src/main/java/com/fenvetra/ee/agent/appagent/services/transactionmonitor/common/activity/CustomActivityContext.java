/*
 * Holds the settings of one custom activity transformation rule, filled in through setters and
 * read through getters, and gives the rule context a value-based identity for its base type. Most
 * members are plain accessors. The logic sits in four places: the two constructors, which choose
 * different defaults; the key comparison, which is stored as a string and turned back into an enum
 * on each read; the cached _hashCode; and _equals. Because the hash is computed once and kept, all
 * setter calls are expected to happen before the first hash is taken.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KeyComparison;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;
import com.fenvetra.ee.util.enums.EnumHelper;

public class CustomActivityContext extends ATransformationRuleContext
{

    private boolean enabled;
    private int priority;

    private MethodInvocationDataGathererConfig payloadPointerConfig;

    private boolean inProcess;

    private boolean applyInstrumentationOnMethodEnd;

    /**
     * The default is set both here and in the no-argument constructor; this field initializer is
     * what gives the naming-rules constructor the same value.
     */
    private String headerKey = "singularityheader";

    private Class[] paramClasses;

    private String accessMethod;

    private boolean identifyTransaction = false;

    private String accessType;

    private String fieldName;

    private boolean doNotResolve = false;

    private boolean consumePayloadOnLookup = true;

    /**
     * Stored as the name string of the enum constant, starting as the BY_REFERENCE name;
     * getKeyComparisonType converts it back to the enum on every call.
     */
    private String keyComparisonType = EnumHelper.getNameForEnumConstant(KeyComparison.BY_REFERENCE, KeyComparison.BY_REFERENCE);

    //The naming rule configuration
    private CustomActivityNamingRule[] namingRules;

    private ValidatorConfig instrumentationPointValidatorConfig;

    private String activityType;

    private ValidatorConfig correlationPointValidatorConfig;

    private MethodInvocationDataGathererConfig pointerToPayloadCollection;

    //The identifiers for exit call naming
    private MethodInvocationDataGathererConfig[] exitIdentifiers;

    private boolean usePayloadForExitCallNaming;

    /**
     * Another context that takes part in this one's equality and hash through its own equals and
     * hash code.
     */
    private CustomActivityContext linkedContext;

    /**
     * Stays at -1 unless a caller sets it; _equals compares it, but _hashCode leaves it out.
     */
    private long autoPurgeTimeoutValue = -1L;

    public boolean isUsePayloadForExitCallNaming()
    {
        return usePayloadForExitCallNaming;
    }

    public void setUsePayloadForExitCallNaming(boolean usePayloadForExitIdentifiers)
    {
        this.usePayloadForExitCallNaming = usePayloadForExitIdentifiers;
    }

    public MethodInvocationDataGathererConfig[] getExitIdentifiers()
    {
        return exitIdentifiers;
    }

    public void setExitIdentifiers(MethodInvocationDataGathererConfig[] exitIdentifiers)
    {
        // Keeps the caller's array reference as given, so changes the caller makes to that array
        // later show up here.
        this.exitIdentifiers = exitIdentifiers;
    }

    /**
     * Starts enabled, with priority 0 and accessType "method", so hasPayloadOperationConfig
     * returns true for a new instance.
     */
    public CustomActivityContext()
    {
        applyInstrumentationOnMethodEnd = false;
        inProcess = false;
        headerKey = "singularityheader";
        enabled = true;
        priority = 0;
        accessType = "method";
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    /**
     * Sets only the naming rules, and this constructor does not chain to the no-argument one. The
     * other fields keep their initializers or Java defaults, so enabled is false and accessType is
     * null, and hasPayloadOperationConfig stays false until setAccessType is given a non-null
     * value.
     */
    public CustomActivityContext(CustomActivityNamingRule[] namingRules)
    {
        this.namingRules = namingRules;
    }

    public boolean shouldConsumePayloadOnLookup()
    {
        return consumePayloadOnLookup;
    }

    public KeyComparison getKeyComparisonType()
    {
        // The stored name is resolved on each call instead of being cached, so the result follows
        // whatever the last setKeyComparisonType call stored.
        return EnumHelper.getEnum(KeyComparison.class, keyComparisonType);
    }

    public void setConsumePayloadOnLookup(boolean shouldConsume)
    {
        consumePayloadOnLookup = shouldConsume;
    }

    public void setKeyComparisonType(KeyComparison comparisonType)
    {
        // String.valueOf stores the toString text of the constant; a null argument stores the text
        // "null" rather than a null reference.
        keyComparisonType = String.valueOf(comparisonType);
    }

    public boolean isDoNotResolve()
    {
        return doNotResolve;
    }

    public void setDoNotResolve(boolean doNotResolve)
    {
        this.doNotResolve = doNotResolve;
    }

    public boolean hasPayloadOperationConfig()
    {
        // Checks only that an access type is present, whatever its value. With the default
        // "method" it returns true; after setAccessType(null) it returns false.
        return accessType != null;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public MethodInvocationDataGathererConfig getPayloadPointerConfig()
    {
        return payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig)
    {
        this.payloadPointerConfig = payloadPointerConfig;
    }

    public boolean isInProcess()
    {
        return inProcess;
    }

    public void setInProcess(boolean inProcess)
    {
        this.inProcess = inProcess;
    }

    public boolean isApplyInstrumentationOnMethodEnd()
    {
        return applyInstrumentationOnMethodEnd;
    }

    public void setApplyInstrumentationOnMethodEnd(boolean applyInstrumentationOnMethodEnd)
    {
        this.applyInstrumentationOnMethodEnd = applyInstrumentationOnMethodEnd;
    }

    public String getHeaderKey()
    {
        return headerKey;
    }

    public void setHeaderKey(String headerKey)
    {
        this.headerKey = headerKey;
    }

    public void setParamClasses(Class[] paramClasses)
    {
        this.paramClasses = paramClasses;
    }

    public Class[] getParamClasses()
    {
        return paramClasses;
    }

    public String getAccessMethod()
    {
        return accessMethod;
    }

    public void setAccessMethod(String accessMethod)
    {
        this.accessMethod = accessMethod;
    }

    public boolean isIdentifyTransaction()
    {
        return identifyTransaction;
    }

    public void setIdentifyTransaction(boolean identifyTransaction)
    {
        this.identifyTransaction = identifyTransaction;
    }

    public void setAccessType(String accessType)
    {
        this.accessType = accessType;
    }

    public String getAccessType()
    {
        return accessType;
    }

    public CustomActivityNamingRule[] getNamingRules()
    {
        return namingRules;
    }

    public void setNamingRules(CustomActivityNamingRule[] namingRules)
    {
        this.namingRules = namingRules;
    }

    public ValidatorConfig getInstrumentationPointValidatorConfig()
    {
        return instrumentationPointValidatorConfig;
    }

    public void setInstrumentationPointValidatorConfig(ValidatorConfig instrumentationValidatorConfig)
    {
        this.instrumentationPointValidatorConfig = instrumentationValidatorConfig;
    }

    public String getActivityType()
    {
        return activityType;
    }

    public void setActivityType(String activityType)
    {
        this.activityType = activityType;
    }

    public ValidatorConfig getCorrelationPointValidatorConfig()
    {
        return correlationPointValidatorConfig;
    }

    public void setCorrelationPointValidatorConfig(ValidatorConfig correlationPointValidatorConfig)
    {
        this.correlationPointValidatorConfig = correlationPointValidatorConfig;
    }

    public MethodInvocationDataGathererConfig getPointerToPayloadCollection()
    {
        return pointerToPayloadCollection;
    }

    public void setPointerToPayloadCollection(MethodInvocationDataGathererConfig pointerToPayloadCollection)
    {
        this.pointerToPayloadCollection = pointerToPayloadCollection;
    }

    public void setLinkedContext(CustomActivityContext linkedContext)
    {
        this.linkedContext = linkedContext;
    }

    public CustomActivityContext getLinkedContext()
    {
        return linkedContext;
    }

    public long getAutoPurgeTimeoutValue()
    {
        return autoPurgeTimeoutValue;
    }

    public void setAutoPurgeTimeoutValue(long autoPurgeTimeoutValue)
    {
        this.autoPurgeTimeoutValue = autoPurgeTimeoutValue;
    }

    /**
     * Cached result of _hashCode; it is valid only once hashValueDetermined is true.
     */
    private volatile int hashValue;
    /**
     * Guard flag for the cache; it is set after hashValue is written.
     */
    private volatile boolean hashValueDetermined;

    protected int _hashCode()
    {
        // Two threads making the first call at the same time may both compute the hash. With
        // unchanged fields they compute and store the same value.
        if (!hashValueDetermined)
        {
            // The hash covers only part of the fields that _equals compares. payloadPointerConfig,
            // headerKey and autoPurgeTimeoutValue affect equality but not the hash, so two equal
            // contexts still get the same hash.
            int newHashValue = HashCodeUtil.calculateHashCode2(enabled, priority);
            // Each group of fields is hashed through a HashCodeUtil helper, and the results are
            // combined with XOR.
            newHashValue ^= HashCodeUtil.calculateHashCode3(inProcess, applyInstrumentationOnMethodEnd, identifyTransaction);

            newHashValue ^= HashCodeUtil.calculateHashCode4(doNotResolve, consumePayloadOnLookup, Boolean.valueOf(keyComparisonType), usePayloadForExitCallNaming);
            newHashValue ^= HashCodeUtil.calculateHashCode4(accessMethod, accessType, fieldName,instrumentationPointValidatorConfig);
            newHashValue ^= HashCodeUtil.calculateHashCode4(activityType, correlationPointValidatorConfig, pointerToPayloadCollection, linkedContext);
            // Arrays go through the array helper so that they are hashed by their elements rather
            // than by reference.
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(paramClasses);
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(namingRules);
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(exitIdentifiers);

            // The value is written before the flag. Because both fields are volatile, a thread
            // that reads hashValueDetermined as true also sees this stored hash.
            hashValue = newHashValue;
            // Nothing in this class resets the flag, so setter calls made after the first hash do
            // not change what _hashCode returns.
            hashValueDetermined = true;
        }
        return hashValue;
    }

    protected boolean _equals(ATransformationRuleContext o)
    {
        // The cast requires o to be a CustomActivityContext; any other kind of
        // ATransformationRuleContext throws ClassCastException here.
        CustomActivityContext other = (CustomActivityContext) o;
        // The primitive fields are checked first and the chain short-circuits, so a mismatch in a
        // flag or the priority skips the more costly object and array comparisons. The
        // null-tolerant EqualsUtil helpers then compare the references, and arrays are compared
        // element by element.
        return enabled == other.enabled
                && priority == other.priority
                && inProcess == other.inProcess
                && applyInstrumentationOnMethodEnd == other.applyInstrumentationOnMethodEnd
                && identifyTransaction == other.identifyTransaction
                && doNotResolve == other.doNotResolve
                && consumePayloadOnLookup == other.consumePayloadOnLookup
                && keyComparisonType == other.keyComparisonType
                && usePayloadForExitCallNaming == other.usePayloadForExitCallNaming
                && autoPurgeTimeoutValue == other.autoPurgeTimeoutValue
                && EqualsUtil.safeCompareObjects(payloadPointerConfig, other.payloadPointerConfig)
                && EqualsUtil.safeCompareObjects(headerKey, other.headerKey)
                && EqualsUtil.safeCompareObjects(accessMethod, other.accessMethod)
                && EqualsUtil.safeCompareObjects(accessType, other.accessType)
                && EqualsUtil.safeCompareObjects(fieldName, other.fieldName)
                && EqualsUtil.safeCompareObjects(instrumentationPointValidatorConfig, other.instrumentationPointValidatorConfig)
                && EqualsUtil.safeCompareObjects(activityType, other.activityType)
                && EqualsUtil.safeCompareObjects(correlationPointValidatorConfig, other.correlationPointValidatorConfig)
                && EqualsUtil.safeCompareObjects(pointerToPayloadCollection, other.pointerToPayloadCollection)
                && EqualsUtil.safeCompareObjects(linkedContext, other.linkedContext)
                && EqualsUtil.safeCompareArrays(paramClasses, other.paramClasses)
                && EqualsUtil.safeCompareArrays(namingRules, other.namingRules)
                && EqualsUtil.safeCompareArrays(exitIdentifiers, other.exitIdentifiers);
    }
}
