/*
 * Handles the analytics business transaction type conversion settings. An outgoing request carries
 * either -1, for a full update, or the timestamp from the last response that held these settings.
 * A response with settings stores its timestamp and then passes the extracted list to every
 * registered listener. This happens on every such response, because no previous value is kept for
 * comparison. Unlike the dynamic service listener, it has no initialization gate and adds no
 * supported features.
 */
package com.fenvetra.ee.service.analytics.config;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.AnalyticsBTTypeConversionConfig;
import com.fenvetra.ee.controller.api.dto.AnalyticsBTTypeConversionConfigs;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.service.analytics.IAnalyticsConfigListener;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTypeConversionConfigListener implements IServiceConfigListener {
    /**
     * Public, and also used as the logger category; it is derived from the class itself, so
     * renaming the class changes it.
     */
    public static final String CONFIG_NAME = ReflectionUtility.getClassSimpleName(AnalyticsTypeConversionConfigListener.class);
    /**
     * Package-private, and here used only in log messages.
     */
    static final String SERVICE_NAME = "AnalyticsTypeConversion";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG." + CONFIG_NAME);

    public enum ConfigProperty {
        TYPE_CONVERSION
    }

    private final Map<ConfigProperty, IAnalyticsConfigListener> configListeners;

    private long analyticsTypeConversionConfigTimestamp;
    /**
     * Sentinel sent when nothing has been received yet or when a full update is requested; the
     * constructor also sets the stored timestamp to it at the start.
     */
    private static final long PROP_DEFAULT_TIMESTAMP = -1L;

    /**
     * Reads the list passed to listeners for one property; the extractor returns the getter's
     * result directly, with no null check, so listeners receive whatever the response carries.
     */
    private static interface FieldExtractor {
        List<AnalyticsBTTypeConversionConfig> extract(AnalyticsBTTypeConversionConfigs typeConversionConfig);
    }

    private static class TypeConversionConfigurationsExtractor implements FieldExtractor {
        @Override
        public List<AnalyticsBTTypeConversionConfig> extract(AnalyticsBTTypeConversionConfigs
                typeConversionConfig) {
            return typeConversionConfig.getAnalyticsTypeConfigs();
        }
    }

    /**
     * Only TYPE_CONVERSION has an extractor; any other key in the listener map would be skipped
     * with a warning, though the enum declares no other constant.
     */
    private static final Map<ConfigProperty, FieldExtractor> FIELD_EXTRACTORS;

    static {
        Map<ConfigProperty, FieldExtractor> fieldExtractorMap = new HashMap<ConfigProperty, FieldExtractor>();
        fieldExtractorMap.put(ConfigProperty.TYPE_CONVERSION, new TypeConversionConfigurationsExtractor());
        FIELD_EXTRACTORS = CollectionHelper.unmodifiableMap(fieldExtractorMap);
    }

    /**
     * A null map becomes an empty one, so every response is logged and the method then returns
     * without notifying anyone.
     */
    public AnalyticsTypeConversionConfigListener(Map<ConfigProperty, IAnalyticsConfigListener> configListeners) {
        if (configListeners == null) {
            this.configListeners = CollectionHelper.emptySerializableMap();
        } else {
            this.configListeners = CollectionHelper.<ConfigProperty, IAnalyticsConfigListener>unmodifiableMap(configListeners);
        }
        this.analyticsTypeConversionConfigTimestamp = PROP_DEFAULT_TIMESTAMP;
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
        boolean isFullConfigUpdateRequested = appAgentConfigRequest.isFullConfigUpdateRequested();
        // A full update changes only what this request carries, not the stored timestamp.
        if (isFullConfigUpdateRequested) {
            if(logger.isTraceEnabled()) {
                logger.trace("Full config update requested, setting timestamp for Analytics Type Conversion " +
                    "configuration request to: [" + PROP_DEFAULT_TIMESTAMP + "]");
            }
            appAgentConfigRequest.setAnalyticsBTTypeConversionConfigTimestamp(PROP_DEFAULT_TIMESTAMP);
        }
        else {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Setting timestamp for Analytics type conversion configuration request to: [%s]", analyticsTypeConversionConfigTimestamp));
            }
            appAgentConfigRequest.setAnalyticsBTTypeConversionConfigTimestamp(analyticsTypeConversionConfigTimestamp);
        }
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest configResponse) {
        AnalyticsBTTypeConversionConfigs typeConversionConfig = configResponse.getAnalyticsBTTypeConversionConfig();
        // A response without these settings leaves the stored timestamp unchanged, so the next
        // request sends the same one again.
        if (typeConversionConfig == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No new Analytics Type Conversion configurations were retrieved from the Controller");
            }
            return;
        }

        // Stored before the listener check, so it advances even when nobody is notified.
        analyticsTypeConversionConfigTimestamp = typeConversionConfig.getAnalyticsTypeConversionConfigTimestamp();

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("The following Analytics Type Conversion configurations were retrieved from the Controller: [%s]", typeConversionConfig));
        }

        if (configListeners.isEmpty()) {
            logger.info("No listeners are currently registered on the Analytics Type Conversion configuration properties");
            return;
        }

        logger.info("********** Started applying Analytics Type Conversion properties from Controller *************");

        for (ConfigProperty key :configListeners.keySet()) {
            ConfigProperty configProperty = key;
            // Computed once so that the warning, the debug log and the listener all use the same
            // name.
            String configName = EnumHelper.getName(configProperty, configProperty);
            FieldExtractor fieldExtractor = FIELD_EXTRACTORS.get(configProperty);
            if (fieldExtractor == null) {
                logger.warn(String.format("Could not find field extractor for configuration property: [%s]", configName));
                continue;
            }

            List<AnalyticsBTTypeConversionConfig> currentValue = fieldExtractor.extract(typeConversionConfig);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Notifying listener for service [%s] and property [%s] with new property value [%s]", SERVICE_NAME, configName, CollectionHelper.asList(currentValue)));
            }
            IAnalyticsConfigListener listener = configListeners.get(key);
            // Called on every response that carries settings, even when the list equals the one
            // delivered before. If this call throws, the exception leaves the loop and the
            // remaining listeners are skipped, but the timestamp is already stored.
            listener.typeConversionConfigChanged(configName, currentValue);
          }

        logger.info("--------- Finished applying Analytics Type Conversion properties from Controller ------------\n");
    }
}
