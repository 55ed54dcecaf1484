/*
 * Wraps one TransactionMatchPointConfig as an entry point configuration. The config is set either
 * directly through the constructor or through the builder, which holds it until build is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * <p>
 * Contains the entry point configuration for a given transaction.
 * </p>
 */
public class EntryPointConfiguration implements IEntryPointConfiguration
{

    private TransactionMatchPointConfig config = null;

    public EntryPointConfiguration(
                    TransactionMatchPointConfig config)
    {
        this.config = config;
    }

    @Override
    public EntryPointConfigurationType getType()
    {
        return null;
    }

    public TransactionMatchPointConfig getTransactionMatchPointConfig()
    {
        return config;
    }

    public static EntryPointConfigurationBuilder builder()
    {
        return new EntryPointConfigurationBuilder();
    }

    static public class EntryPointConfigurationBuilder
    {
        private TransactionMatchPointConfig config;

        public EntryPointConfigurationBuilder withConfig(
                        TransactionMatchPointConfig config)
        {
            this.config = config;
            return this;
        }

        /**
         * Every call returns a new EntryPointConfiguration sharing the same config, and if
         * withConfig was never called the result holds null.
         */
        public EntryPointConfiguration build()
        {
            return new EntryPointConfiguration(config);
        }
    }

}
