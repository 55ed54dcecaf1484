package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration request as sent to the controller: also carries the features the controller says
 * it supports.
 */
public interface IAppAgentControllerConfigurationRequest extends IAppAgentConfigurationRequest {

    /**
     * The feature name that supportsServiceMonitoring reads.
     */
    String FEATURE_SERVICE_MONITORING = "service-monitoring";

    SupportedFeatures getAgentSupportedFeatures();

    /**
     * Named on/off features; a feature not named is off.
     */
    final class SupportedFeatures {
        private final Map<String, Boolean> features;

        public SupportedFeatures(Map<String, Boolean> features) {
            // The map is copied, so later changes to the caller's map are not seen. A null map
            // leaves every feature off.
            this.features = features == null ? Collections.<String, Boolean>emptyMap()
                    : new HashMap<String, Boolean>(features);
        }

        public boolean isSupported(String feature) {
            // Boolean.TRUE.equals treats both a missing key and a null value as off, without
            // unboxing.
            return Boolean.TRUE.equals(features.get(feature));
        }

        public boolean supportsServiceMonitoring() {
            return isSupported(FEATURE_SERVICE_MONITORING);
        }

        public Map<String, Boolean> asMap() {
            // A read-only view; callers cannot change the features through it.
            return Collections.unmodifiableMap(features);
        }
    }
}
