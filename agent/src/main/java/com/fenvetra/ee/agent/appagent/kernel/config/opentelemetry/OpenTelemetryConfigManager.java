/*
 * Reads the YAML file at the path given on construction into an OpenTelemetryConfig with Jackson.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.appdynamics.opentelemetry.config.OpenTelemetryConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.io.IOException;

public class OpenTelemetryConfigManager {

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.OpenTelemetryConfigManager");

    private final String configFilePath;

    public OpenTelemetryConfigManager(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    /**
     * The file is parsed again on every call. A missing or malformed file raises an IOException,
     * since Jackson's parse errors extend it. The exception is logged and the method returns null
     * rather than throwing, so callers must handle a null config.
     */
    public OpenTelemetryConfig readOpenTelemetryConfig() {
        OpenTelemetryConfig openTelemetryConfig = null;
        try {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            openTelemetryConfig = mapper
                    .readValue(new File(configFilePath), OpenTelemetryConfig.class);
        } catch (IOException e) {
            logger.error(e);
        }
        return openTelemetryConfig;
    }

}
