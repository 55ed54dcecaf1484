/*
 * Holds one on/off flag for the data pipeline dynamic service as a singleton. The constructor
 * passes the new instance to the config manager's registerConfigPropertyChangeListener. The
 * @NodeProperty-annotated setter is bound to the key enable-datapipeline-dynamic-service with a
 * default of false. Callers read the latest value through isDataPipelineEnabled.
 */
package com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "DataPipelineConfiguration")
public class DataPipelineConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.datapipeline."
            + DataPipelineConfiguration.class.getSimpleName());
    private static final String ENABLE_DATA_PIPELINE = "enable-datapipeline-dynamic-service";
    public static final String DATA_PIPELINE_SERVICE_NAME = "datapipeline";

    /**
     * Starts false, matching the annotation's default; volatile so a value written by the setter
     * on one thread is visible to readers on other threads.
     */
    private volatile boolean dataPipelineEnabled = false;

    @Inject
    public DataPipelineConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENABLE_DATA_PIPELINE, defaultValue = "false", description = "Enable data pipe line dynamic service")
    public void enableDataPipeline(boolean enable) {
        // Overwrites the flag unconditionally, so a repeated call with the same value only logs
        // again.
        dataPipelineEnabled = enable;
        logger.info(String.format("Propagating the value of node property %s as %s", ENABLE_DATA_PIPELINE, dataPipelineEnabled));
    }

    public boolean isDataPipelineEnabled() {
        return dataPipelineEnabled;
    }
}
