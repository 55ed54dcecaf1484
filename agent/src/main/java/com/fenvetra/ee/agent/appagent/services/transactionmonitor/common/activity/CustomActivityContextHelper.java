/*
 * Builds CustomActivityContext objects from producer or consumer activity configuration, with one
 * static method per activity role. Each method creates a fresh context, copies a role-specific
 * subset of settings into it and returns it. The methods share no state and can be called in any
 * order. Most of them copy the same correlation settings (payload pointer, correlation point
 * validator, access method and type, parameter classes, field name, header key), and several
 * derive the method-end flag from the payload pointer's gatherer type. The pojo variant also
 * writes into a context the caller passes in and links the new context to it, and one public
 * method builds a context from raw arguments instead of a configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

/**
 * Only static factory methods live here, and being abstract means the class cannot be instantiated
 * directly. Every method except createCustomActivityContext is package-private, so only code in
 * this package can call them.
 */
public abstract class CustomActivityContextHelper
{
    /**
     * Marks the context as in-process and copies the naming rules, the top-level instrumentation
     * point validator, the correlation settings and the activity type, but not doNotResolve.
     * producerConfig must have a non-null correlation configuration whose payload pointer config
     * is also non-null, because the gatherer type is read from it. Otherwise the call ends in a
     * NullPointerException.
     */
    static CustomActivityContext createProducerInProcessContext(ActivityProducerConsumerConfiguration producerConfig, CustomActivityNamingRule[] namingRules)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setInProcess(true);
        activityContext.setInstrumentationPointValidatorConfig(producerConfig.getInstrumentationPointValidatorConfig());
        // The payload pointer config must be set before the method-end flag, because that flag
        // reads it back from the context rather than from producerConfig.
        activityContext.setPayloadPointerConfig(producerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        // The string is compared by content with equals, so the flag is true whenever the gatherer
        // type has the same text as this literal, including a gatherer type built at runtime.
        activityContext.setApplyInstrumentationOnMethodEnd("RETURN_VALUE_GATHERER_TYPE".equals(activityContext.getPayloadPointerConfig().getGathererType()));
        // Every value from here down is read straight from the configuration, so reordering these
        // setters does not change the result.
        activityContext.setCorrelationPointValidatorConfig(producerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(producerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(producerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(producerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(producerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(producerConfig.getCorrelationConfiguration().getHeaderKey());
        activityContext.setActivityType(producerConfig.getActivityType());
        return activityContext;
    }

    /**
     * Unlike the other producer builders, this one takes no naming rules and never sets the
     * method-end flag, so the context keeps whatever CustomActivityContext starts with. Because
     * the gatherer type is never read, a null payload pointer config does not fail here, but a
     * null correlation configuration still does.
     */
    static CustomActivityContext createProducerSplitExitContext(ActivityProducerConsumerConfiguration producerConfig)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setInstrumentationPointValidatorConfig(producerConfig.getInstrumentationPointValidatorConfig());
        // Exit identifiers, the payload-based exit naming switch and the payload collection
        // pointer are set only by this builder. Code that reads them from contexts built elsewhere
        // gets the context's defaults.
        activityContext.setExitIdentifiers(producerConfig.getExitIdentifiers());
        activityContext.setUsePayloadForExitCallNaming(producerConfig.isUsePayloadForExitCallNaming());
        activityContext.setDoNotResolve(producerConfig.isDoNotResolve());
        activityContext.setPointerToPayloadCollection(producerConfig.getPointerToPayloadCollection());
        activityContext.setPayloadPointerConfig(producerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        activityContext.setCorrelationPointValidatorConfig(producerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(producerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(producerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(producerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(producerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(producerConfig.getCorrelationConfiguration().getHeaderKey());
        activityContext.setActivityType(producerConfig.getActivityType());
        return activityContext;
    }

    /**
     * Copies the same settings as createProducerContext except the instrumentation point
     * validator, which is left unset. It still needs a non-null payload pointer config for the
     * gatherer type check.
     */
    static CustomActivityContext createProducerExitPointDefinitionContext(ActivityProducerConsumerConfiguration producerConfig, CustomActivityNamingRule[] namingRules)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setPayloadPointerConfig(producerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        activityContext.setApplyInstrumentationOnMethodEnd("RETURN_VALUE_GATHERER_TYPE".equals(activityContext.getPayloadPointerConfig().getGathererType()));
        activityContext.setCorrelationPointValidatorConfig(producerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(producerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(producerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(producerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(producerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(producerConfig.getCorrelationConfiguration().getHeaderKey());
        activityContext.setDoNotResolve(producerConfig.isDoNotResolve());
        activityContext.setActivityType(producerConfig.getActivityType());
        return activityContext;
    }

    /**
     * Differs from the in-process producer context in two ways: it copies doNotResolve, and it
     * leaves the in-process flag unset.
     */
    static CustomActivityContext createProducerContext(ActivityProducerConsumerConfiguration producerConfig, CustomActivityNamingRule[] namingRules)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setInstrumentationPointValidatorConfig(producerConfig.getInstrumentationPointValidatorConfig());
        activityContext.setPayloadPointerConfig(producerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        activityContext.setApplyInstrumentationOnMethodEnd("RETURN_VALUE_GATHERER_TYPE".equals(activityContext.getPayloadPointerConfig().getGathererType()));
        activityContext.setCorrelationPointValidatorConfig(producerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(producerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(producerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(producerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(producerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(producerConfig.getCorrelationConfiguration().getHeaderKey());
        activityContext.setDoNotResolve(producerConfig.isDoNotResolve());
        activityContext.setActivityType(producerConfig.getActivityType());
        return activityContext;
    }

    /**
     * Like every consumer builder here, it sets no activity type. It copies identifyTransaction
     * instead, and createConsumerReadStartTransactionContext copies exactly the same settings in
     * the same order. A null payload pointer config makes the gatherer type check throw.
     */
    static CustomActivityContext createConsumerProcessedInLoopContext(ActivityProducerConsumerConfiguration consumerConfig, CustomActivityNamingRule[] namingRules)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setInstrumentationPointValidatorConfig(consumerConfig.getInstrumentationPointValidatorConfig());
        activityContext.setPayloadPointerConfig(consumerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        activityContext.setCorrelationPointValidatorConfig(consumerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(consumerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(consumerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(consumerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(consumerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(consumerConfig.getCorrelationConfiguration().getHeaderKey());
        // The method-end flag is set after the correlation setters here, unlike in the producer
        // builders. This changes nothing, because the flag depends only on the payload pointer
        // config set above.
        activityContext.setApplyInstrumentationOnMethodEnd("RETURN_VALUE_GATHERER_TYPE".equals(activityContext.getPayloadPointerConfig().getGathererType()));
        // identifyTransaction is copied only by the processed-in-loop, in-process and read-start
        // consumer builders.
        activityContext.setIdentifyTransaction(consumerConfig.isIdentifyTransaction());
        return activityContext;
    }

    /**
     * Same settings as the processed-in-loop consumer context, plus the in-process flag.
     */
    static CustomActivityContext createConsumerInProcessContext(ActivityProducerConsumerConfiguration consumerConfig, CustomActivityNamingRule[] namingRules)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setInProcess(true);
        activityContext.setInstrumentationPointValidatorConfig(consumerConfig.getInstrumentationPointValidatorConfig());
        activityContext.setPayloadPointerConfig(consumerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        activityContext.setCorrelationPointValidatorConfig(consumerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(consumerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(consumerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(consumerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(consumerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(consumerConfig.getCorrelationConfiguration().getHeaderKey());
        activityContext.setApplyInstrumentationOnMethodEnd("RETURN_VALUE_GATHERER_TYPE".equals(activityContext.getPayloadPointerConfig().getGathererType()));
        activityContext.setIdentifyTransaction(consumerConfig.isIdentifyTransaction());
        return activityContext;
    }

    /**
     * Only the naming rules and the top-level instrumentation point validator are set, so the
     * correlation configuration is never read and may be null here.
     */
    static CustomActivityContext createConsumerDemarcatorContext(ActivityProducerConsumerConfiguration consumerConfig, CustomActivityNamingRule[] namingRules)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setInstrumentationPointValidatorConfig(consumerConfig.getInstrumentationPointValidatorConfig());
        return activityContext;
    }

    /**
     * Copies the correlation settings and the method-end flag like the processed-in-loop consumer,
     * but leaves identifyTransaction unset.
     */
    static CustomActivityContext createConsumerInitTransactionContext(ActivityProducerConsumerConfiguration consumerConfig, CustomActivityNamingRule[] namingRules)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setInstrumentationPointValidatorConfig(consumerConfig.getInstrumentationPointValidatorConfig());
        activityContext.setPayloadPointerConfig(consumerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        activityContext.setCorrelationPointValidatorConfig(consumerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(consumerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(consumerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(consumerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(consumerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(consumerConfig.getCorrelationConfiguration().getHeaderKey());
        activityContext.setApplyInstrumentationOnMethodEnd("RETURN_VALUE_GATHERER_TYPE".equals(activityContext.getPayloadPointerConfig().getGathererType()));
        return activityContext;
    }

    /**
     * Works on two contexts. The caller's pojoActivityContext is changed in place to use the
     * consumer's top-level instrumentation point validator. The returned context links to it and
     * takes its own validator from the correlation configuration instead. pojoActivityContext must
     * be non-null, or the first statement throws before anything is built.
     */
    static CustomActivityContext createConsumerPojoContext(CustomActivityContext pojoActivityContext, ActivityProducerConsumerConfiguration consumerConfig, CustomActivityNamingRule[] namingRules)
    {
        // This change to the caller's object stays in place even if a later step throws, for
        // example on a null payload pointer config.
        pojoActivityContext.setInstrumentationPointValidatorConfig(consumerConfig.getInstrumentationPointValidatorConfig());
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setLinkedContext(pojoActivityContext);
        // This is the only builder that reads the instrumentation point validator from the
        // correlation configuration rather than from the top level of consumerConfig.
        activityContext.setInstrumentationPointValidatorConfig(consumerConfig.getCorrelationConfiguration().getInstrumentationPointValidatorConfig());
        activityContext.setPayloadPointerConfig(consumerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        activityContext.setCorrelationPointValidatorConfig(consumerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(consumerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(consumerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(consumerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(consumerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(consumerConfig.getCorrelationConfiguration().getHeaderKey());
        // No other builder sets the auto-purge timeout, so contexts from the other methods keep
        // the context's default.
        activityContext.setAutoPurgeTimeoutValue(consumerConfig.getCorrelationConfiguration().getCrcAutoPurgeTimeout());
        activityContext.setApplyInstrumentationOnMethodEnd("RETURN_VALUE_GATHERER_TYPE".equals(activityContext.getPayloadPointerConfig().getGathererType()));
        return activityContext;
    }

    static CustomActivityContext createConsumerReadStartTransactionContext(ActivityProducerConsumerConfiguration consumerConfig, CustomActivityNamingRule[] namingRules)
    {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setNamingRules(namingRules);
        activityContext.setInstrumentationPointValidatorConfig(consumerConfig.getInstrumentationPointValidatorConfig());
        activityContext.setPayloadPointerConfig(consumerConfig.getCorrelationConfiguration().getPayloadPointerConfig());
        activityContext.setCorrelationPointValidatorConfig(consumerConfig.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        activityContext.setAccessMethod(consumerConfig.getCorrelationConfiguration().getAccessMethod());
        activityContext.setAccessType(consumerConfig.getCorrelationConfiguration().getAccessType());
        activityContext.setParamClasses(consumerConfig.getCorrelationConfiguration().getParamClasses());
        activityContext.setFieldName(consumerConfig.getCorrelationConfiguration().getFieldName());
        activityContext.setHeaderKey(consumerConfig.getCorrelationConfiguration().getHeaderKey());
        activityContext.setApplyInstrumentationOnMethodEnd("RETURN_VALUE_GATHERER_TYPE".equals(activityContext.getPayloadPointerConfig().getGathererType()));
        activityContext.setIdentifyTransaction(consumerConfig.isIdentifyTransaction());
        return activityContext;
    }

    /**
     * Builds a context from explicit values rather than an activity configuration. The caller
     * chooses the method-end flag directly instead of having it derived from the gatherer type, so
     * a null dataGathererConfig does not fail here. Naming rules and the remaining correlation
     * settings are left unset.
     */
    public static CustomActivityContext createCustomActivityContext(MethodInvocationDataGathererConfig dataGathererConfig, boolean consumePayloadOnLookup, boolean applyInstrumentationOnMethodEnd, ValidatorConfig validatorConfig) {
        CustomActivityContext activityContext = new CustomActivityContext();
        activityContext.setPayloadPointerConfig(dataGathererConfig);
        activityContext.setInstrumentationPointValidatorConfig(validatorConfig);
        // Setting null explicitly means a context built here never carries an access type,
        // whatever the CustomActivityContext default is.
        activityContext.setAccessType(null);
        // No other builder here sets consumePayloadOnLookup.
        activityContext.setConsumePayloadOnLookup(consumePayloadOnLookup);
        activityContext.setApplyInstrumentationOnMethodEnd(applyInstrumentationOnMethodEnd);
        return activityContext;
    }
}
