package com.fenvetra.ee.config;

import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;

/**
 * Names and defaults of the transaction monitor's configuration properties.
 */
public abstract class TransactionMonitorProperty
{
    /**
     * Each constant here holds a property key string, whatever the style of its name.
     */
    public static final String CHECK_BT_EXCLUDES_EARLY = "check-bt-excludes-early";

    public static final String disableInfoProviderMBean = "transaction-monitor-info-provider-mbean-disabled";

    public static final String infoProviderDetailMode = "transaction-monitor-info-provider-detailed";

    /**
     * Key of the setting whose default is ENABLE_ASYNC_RSD_ERROR_PROPAGATION_DEFAULT.
     */
    public static final String ENABLE_ASYNC_RSD_ERROR_PROPAGATION = "enable-all-rsd-error-propagation";

    /** Async request segment errors are not propagated unless the property turns it on. */
    public static final TransactionSnapshotProperty.Config3WayValue ENABLE_ASYNC_RSD_ERROR_PROPAGATION_DEFAULT =
            TransactionSnapshotProperty.Config3WayValue.FULL_DISABLE;
}
