package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Keeps the transient BT match point config apart from the regular one; the volatile field makes a
 * new value visible to threads applying rules.
 */
public abstract class AEntryPointRuleApplier implements IEntryPointRuleApplier
{

    /**
     * Match point config for BTs that are registered only in a transient
     * manner.
     */
    private volatile TransactionMatchPointConfig transientBTMatchPointConfig;

    /**
     * Constructor
     */
    public AEntryPointRuleApplier()
    {
    }

    /**
     * @param transientBTMatchPointConfig the transientBTMatchPointConfig to set
     */
    public void setTransientBTMatchPointConfig(
            TransactionMatchPointConfig transientBTMatchPointConfig)
    {
        this.transientBTMatchPointConfig = transientBTMatchPointConfig;
    }

    /**
     * @return the transientBTMatchPointConfig
     */
    public TransactionMatchPointConfig getTransientBTMatchPointConfig()
    {
        return transientBTMatchPointConfig;
    }

    /**
     * @return true if transient BT config has been set up and is enabled
     */
    protected boolean isTransientBTConfigEnabled()
    {
        // Reads the volatile field twice; a concurrent set to null between the two reads could
        // cause a NullPointerException.
        return this.transientBTMatchPointConfig != null &&
               transientBTMatchPointConfig.isEnabled();
    }

}
