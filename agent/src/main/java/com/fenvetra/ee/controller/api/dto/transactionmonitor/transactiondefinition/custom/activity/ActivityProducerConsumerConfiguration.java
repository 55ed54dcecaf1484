/*
 * Gathers the settings of one producer or consumer side of a custom activity as mutable fields
 * with plain getters and setters, and no value is validated when it is set. The correlation
 * configuration also supplies the parameter types and classes this side reports, so getTypes and
 * getParamClasses follow whatever CorrelationConfiguration is currently set. No equals or hashCode
 * is defined, so two instances are equal only when they are the same object, and collections of
 * them work by identity.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * One side (producer or consumer) of a custom activity: the instrumented method and its validator, how it correlates, and how the activity shows as an exit call or entry.
 */
public class ActivityProducerConsumerConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so a newly built side takes part unless it is switched off explicitly.
     */
    private boolean enabled = true;
    /**
     * Starts at 1 rather than the int default of 0.
     */
    private int priority = 1;
    /**
     * False by default; only setActivityProducer(true) marks this side as the producer.
     */
    private boolean activityProducer;
    private String activityType;
    private POJOMethodDefinition instrumentationConfig;
    private ValidatorConfig instrumentationPointValidatorConfig;
    private CorrelationConfiguration correlationConfiguration;
    private boolean activityProcessedInLoop;
    private boolean inProcess;
    private boolean doNotResolve;
    private boolean activityDemarcator;
    private boolean pojoEntry;
    private boolean splitExit;
    private boolean identifyTransaction;
    private boolean usePayloadForExitCallNaming;
    private boolean async;
    /**
     * May stay null; toString prints it through Arrays.toString, which shows a null array as the
     * text null.
     */
    private MethodInvocationDataGathererConfig[] exitIdentifiers;
    private CustomExitPointDefinition exitPointDefinition;
    private MethodInvocationDataGathererConfig pointerToPayloadCollection;

    public ActivityProducerConsumerConfiguration() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isActivityProducer() {
        return activityProducer;
    }

    public void setActivityProducer(boolean activityProducer) {
        this.activityProducer = activityProducer;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public POJOMethodDefinition getInstrumentationConfig() {
        return instrumentationConfig;
    }

    public void setInstrumentationConfig(POJOMethodDefinition instrumentationConfig) {
        this.instrumentationConfig = instrumentationConfig;
    }

    public ValidatorConfig getInstrumentationPointValidatorConfig() {
        return instrumentationPointValidatorConfig;
    }

    public void setInstrumentationPointValidatorConfig(ValidatorConfig instrumentationPointValidatorConfig) {
        this.instrumentationPointValidatorConfig = instrumentationPointValidatorConfig;
    }

    public CorrelationConfiguration getCorrelationConfiguration() {
        return correlationConfiguration;
    }

    public void setCorrelationConfiguration(CorrelationConfiguration correlationConfiguration) {
        this.correlationConfiguration = correlationConfiguration;
    }

    public boolean isActivityProcessedInLoop() {
        return activityProcessedInLoop;
    }

    public void setActivityProcessedInLoop(boolean activityProcessedInLoop) {
        this.activityProcessedInLoop = activityProcessedInLoop;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public boolean isDoNotResolve() {
        return doNotResolve;
    }

    public void setDoNotResolve(boolean doNotResolve) {
        this.doNotResolve = doNotResolve;
    }

    public boolean isActivityDemarcator() {
        return activityDemarcator;
    }

    public void setActivityDemarcator(boolean activityDemarcator) {
        this.activityDemarcator = activityDemarcator;
    }

    public boolean isPojoEntry() {
        return pojoEntry;
    }

    public void setPojoEntry(boolean pojoEntry) {
        this.pojoEntry = pojoEntry;
    }

    public boolean isSplitExit() {
        return splitExit;
    }

    public void setSplitExit(boolean splitExit) {
        this.splitExit = splitExit;
    }

    public boolean isIdentifyTransaction() {
        return identifyTransaction;
    }

    public void setIdentifyTransaction(boolean identifyTransaction) {
        this.identifyTransaction = identifyTransaction;
    }

    public boolean isUsePayloadForExitCallNaming() {
        return usePayloadForExitCallNaming;
    }

    public void setUsePayloadForExitCallNaming(boolean usePayloadForExitCallNaming) {
        this.usePayloadForExitCallNaming = usePayloadForExitCallNaming;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public MethodInvocationDataGathererConfig[] getExitIdentifiers() {
        return exitIdentifiers;
    }

    /**
     * The array reference is kept as passed, so later changes to it show through this object.
     */
    public void setExitIdentifiers(MethodInvocationDataGathererConfig[] exitIdentifiers) {
        this.exitIdentifiers = exitIdentifiers;
    }

    public CustomExitPointDefinition getExitPointDefinition() {
        return exitPointDefinition;
    }

    public void setExitPointDefinition(CustomExitPointDefinition exitPointDefinition) {
        this.exitPointDefinition = exitPointDefinition;
    }

    public MethodInvocationDataGathererConfig getPointerToPayloadCollection() {
        return pointerToPayloadCollection;
    }

    public void setPointerToPayloadCollection(MethodInvocationDataGathererConfig pointerToPayloadCollection) {
        this.pointerToPayloadCollection = pointerToPayloadCollection;
    }

    /** Parameter types of the correlating call (those of the correlation configuration). */
    public String[] getTypes() {
        // Returns null when no correlation configuration is set; otherwise it returns the
        // correlation configuration's own array, not a copy, so writing into the result changes
        // that configuration.
        return correlationConfiguration == null ? null : correlationConfiguration.getTypes();
    }
    
    /** Parameter classes of the correlating call (those of the correlation configuration). */
    public Class[] getParamClasses() {
        // Follows the same null rule as getTypes and returns the array held by the correlation
        // configuration; it is set apart from the types, so the two arrays need not match in
        // length.
        return correlationConfiguration == null ? null : correlationConfiguration.getParamClasses();
    }
    
    @Override
    public String toString() {
        // Lists every field, printing nested objects through their own toString, so the text grows
        // with the nested configurations.
        return "ActivityProducerConsumerConfiguration{" + "enabled=" + enabled + ", priority=" + priority + ", activityProducer=" + activityProducer + ", activityType=" + activityType + ", instrumentationConfig=" + instrumentationConfig + ", instrumentationPointValidatorConfig=" + instrumentationPointValidatorConfig + ", correlationConfiguration=" + correlationConfiguration + ", activityProcessedInLoop=" + activityProcessedInLoop + ", inProcess=" + inProcess + ", doNotResolve=" + doNotResolve + ", activityDemarcator=" + activityDemarcator + ", pojoEntry=" + pojoEntry + ", splitExit=" + splitExit + ", identifyTransaction=" + identifyTransaction + ", usePayloadForExitCallNaming=" + usePayloadForExitCallNaming + ", async=" + async + ", exitIdentifiers=" + java.util.Arrays.toString(exitIdentifiers) + ", exitPointDefinition=" + exitPointDefinition + ", pointerToPayloadCollection=" + pointerToPayloadCollection + "}";
    }
}
