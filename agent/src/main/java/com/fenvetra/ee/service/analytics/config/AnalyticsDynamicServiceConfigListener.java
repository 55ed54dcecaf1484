/*
 * Links the analytics dynamic service settings in outgoing configuration requests to those in
 * incoming responses. Each outgoing request carries a timestamp and the supported feature flags.
 * The timestamp is either -1 for a full update or the last one received. The first such request
 * opens a gate, and any response that arrives before it is dropped. Each later response stores its
 * timestamp. Then, for every property that has a registered listener, it pulls a string through
 * the extractor table and notifies that listener only when the value differs from the one last
 * cached. reset sets the timestamp back to -1 and empties that cache.
 */
package com.fenvetra.ee.service.analytics.config;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AnalyticsDynamicServiceConfig;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.service.analytics.IAnalyticsConfigListener;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener for Analytics Dynamic Service configuration changes received from the Controller. This listener also keeps
 * the timestamp of the latest configurations received.
 */
public class AnalyticsDynamicServiceConfigListener implements IServiceConfigListener {
    public static final String SERVICE_NAME = "AnalyticsDynamicService";

    /**
     * Sentinel timestamp sent when no configuration has been stored yet, after reset, or when a
     * full update is requested.
     */
    private static final long DEFAULT_CONFIG_TIMESTAMP = -1L;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG." + AnalyticsDynamicServiceConfigListener.class.getSimpleName());

    public enum ConfigProperty {
        ENABLED,
        AUTO_DATA_COLLECTION,
        EVENT_SERVICE_URL,
        GLOBAL_ACCOUNT_NAME,
        ACCOUNT_ACCESS_KEY
    }

    /**
     * Turns one property of a received configuration into the string that is cached and compared;
     * the extractors below that read strings map null to the empty string.
     */
    private static interface FieldExtractor {
        String extract(AnalyticsDynamicServiceConfig dynamicServiceConfig);
    }

    private static class EnabledFieldExtractor implements FieldExtractor {
        @Override
        public String extract(AnalyticsDynamicServiceConfig dynamicServiceConfig) {
            return String.valueOf(dynamicServiceConfig.getEnabled());
        }
    }

    private static class AutoDataCollectionEnabledFieldExtractor implements FieldExtractor {
        @Override
        public String extract(AnalyticsDynamicServiceConfig dynamicServiceConfig) {
            return String.valueOf(dynamicServiceConfig.getAutoDataCollection());
        }
    }

    private static class EventServiceURLFieldExtractor implements FieldExtractor {
        @Override
        public String extract(AnalyticsDynamicServiceConfig dynamicServiceConfig) {
            return dynamicServiceConfig.getEventServiceURL() == null ? "" : dynamicServiceConfig.getEventServiceURL();
        }
    }

    private static class GANFieldExtractor implements FieldExtractor {
        @Override
        public String extract(AnalyticsDynamicServiceConfig dynamicServiceConfig) {
            return dynamicServiceConfig.getGlobalAccountName() == null ? "" : dynamicServiceConfig.getGlobalAccountName();
        }
    }

    private static class AccountAccessKeyFieldExtractor implements FieldExtractor {
        @Override
        public String extract(AnalyticsDynamicServiceConfig dynamicServiceConfig) {
            return dynamicServiceConfig.getAccessKey() == null ? "" : dynamicServiceConfig.getAccessKey();
        }
    }

    /**
     * Fixed lookup from property to extractor, shared by all instances; a listener registered for
     * a property missing here is skipped with a warning.
     */
    private static final Map<ConfigProperty, FieldExtractor> FIELD_EXTRACTORS;
    static {
        Map<ConfigProperty, FieldExtractor> fieldExtractorMap = new HashMap<ConfigProperty,FieldExtractor>();
        fieldExtractorMap.put(ConfigProperty.ENABLED, new EnabledFieldExtractor());
        fieldExtractorMap.put(ConfigProperty.AUTO_DATA_COLLECTION, new AutoDataCollectionEnabledFieldExtractor());
        fieldExtractorMap.put(ConfigProperty.EVENT_SERVICE_URL, new EventServiceURLFieldExtractor());
        fieldExtractorMap.put(ConfigProperty.GLOBAL_ACCOUNT_NAME, new GANFieldExtractor());
        fieldExtractorMap.put(ConfigProperty.ACCOUNT_ACCESS_KEY, new AccountAccessKeyFieldExtractor());
        FIELD_EXTRACTORS = CollectionHelper.unmodifiableMap(fieldExtractorMap);
    }

    /**
     * Last value delivered to a listener for each property; a property with no entry has never
     * been delivered, so its first extracted value is compared against null.
     */
    private final Map<ConfigProperty, String> lastConfigPropertiesFromController = CollectionHelper.createCopyOnWriteMap();
    /**
     * Only the keys of this map are refreshed; a null map at construction leaves it empty, so
     * every refresh logs and returns at once.
     */
    private final Map<ConfigProperty, IAnalyticsConfigListener> propertyListeners;
    private final Map<String, Boolean> supportedFeatures;
    private long analyticsDynamicServiceConfigTimestamp = DEFAULT_CONFIG_TIMESTAMP;
    private boolean isADSInitializationComplete = false;

    public AnalyticsDynamicServiceConfigListener(Map<ConfigProperty, IAnalyticsConfigListener> propertyListeners) {
        if (propertyListeners == null) {
            this.propertyListeners = CollectionHelper.emptySerializableMap();
        }
        else {
            this.propertyListeners = CollectionHelper.<ConfigProperty, IAnalyticsConfigListener>unmodifiableMap(propertyListeners);
        }

        // Feature flags added to every outgoing request, each mapped to true.
        supportedFeatures = new HashMap<String, Boolean>();
        supportedFeatures.put("analytics-bt-type-conversion", true);
        supportedFeatures.put("agentless-analytics-v1", true);
        supportedFeatures.put("auto-data-collection-v1", true);
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
        boolean isFullConfigUpdateRequested = appAgentConfigRequest.isFullConfigUpdateRequested();
        // A full update sends the sentinel in place of the stored timestamp; the stored value
        // itself is kept and is sent again by the next ordinary request.
        if (isFullConfigUpdateRequested) {
            if (logger.isTraceEnabled()) {
                logger.trace("Full config update requested, setting timestamp for Analytics Dynamic Service " +
                    "configuration request to: [" + DEFAULT_CONFIG_TIMESTAMP + "]");
            }
            appAgentConfigRequest.setAnalyticsDynamicServiceConfigTimestamp(DEFAULT_CONFIG_TIMESTAMP);
        }
        else {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Setting timestamp for Analytics Dynamic Service configuration request to: [%s]", analyticsDynamicServiceConfigTimestamp));
            }
            appAgentConfigRequest.setAnalyticsDynamicServiceConfigTimestamp(analyticsDynamicServiceConfigTimestamp);
        }

        appAgentConfigRequest.addOrUpdateSupportedFeatures(supportedFeatures);
        // Set only after the timestamp and features have been added, so no response is processed
        // until a request carrying them has been prepared.
        isADSInitializationComplete = true;
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest configResponse) {
        if (!isADSInitializationComplete) {
            logger.debug("Ignore any config received before the ADS initialization is complete");
            return;
        }

        AnalyticsDynamicServiceConfig dynamicServiceConfig = configResponse.getAnalyticsDynamicServiceConfig();
        if (dynamicServiceConfig == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No new Analytics Dynamic Service configurations were retrieved from the Controller");
            }
            return;
        }
        // The timestamp is stored before any listener runs and even when no listener is
        // registered, so the next request reports it however the refresh turns out.
        analyticsDynamicServiceConfigTimestamp = dynamicServiceConfig.getAnalyticsDynamicServiceConfigTimestamp();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("The following Analytics Dynamic Service configurations were retrieved from the Controller: [%s]", dynamicServiceConfig));
        }

        refreshServiceProperties(dynamicServiceConfig);
    }

    private void refreshServiceProperties(AnalyticsDynamicServiceConfig dynamicServiceConfig) {
        logger.info("Analytics Dynamic Service configuration listener received new properties from the Controller, starting refresh operation.");
        if (propertyListeners.isEmpty()) {
            logger.info("No listeners are currently registered on the Analytics Dynamic Service configuration properties");
            return;
        }

        logger.info("********** Started applying Analytics Dynamic Service properties from Controller *************");

        for (ConfigProperty key :propertyListeners.keySet()) {
            ConfigProperty configProperty = key;
            FieldExtractor fieldExtractor = FIELD_EXTRACTORS.get(configProperty);
            if (fieldExtractor == null) {
                logger.warn(String.format("Could not find field extractor for configuration property: [%s]", EnumHelper.getName(configProperty, configProperty)));
                continue;
            }

            // Example: the cached ENABLED value is "false" and the response yields "true", so the
            // listener is called with "true" and the cache becomes "true"; a following response
            // that still yields "true" calls nothing.
            String previousValue = lastConfigPropertiesFromController.get(configProperty);
            String currentValue = fieldExtractor.extract(dynamicServiceConfig);
            if (!EqualsUtil.safeCompareStrings(previousValue, currentValue)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Notifying listener for service [%s] and property [%s] with new property value [%s]", SERVICE_NAME, EnumHelper.getName(configProperty, configProperty), currentValue));
                }
                IAnalyticsConfigListener listener = propertyListeners.get(key);
                // The listener also receives the whole configuration object, not just the changed
                // value.
                listener.adsConfigChanged(EnumHelper.getName(configProperty, configProperty), currentValue, dynamicServiceConfig);
                // The cache is written only after the listener returns. If the listener throws,
                // the exception leaves the loop and the old value stays cached, so the same change
                // counts as new on the next response.
                lastConfigPropertiesFromController.put(configProperty, currentValue);
            }
        }

        logger.info("--------- Finished applying Analytics Dynamic Service properties from Controller ------------\n");
    }

    /**
     * Once the cache is emptied, the next refresh compares each property against no previous
     * value; the initialization gate is left as it is.
     */
    public void reset() {
        this.analyticsDynamicServiceConfigTimestamp = DEFAULT_CONFIG_TIMESTAMP;
        lastConfigPropertiesFromController.clear();
    }
}
