/*
 * Supplies an OpenTelemetry resource whose telemetry SDK name, language and version attributes are
 * fixed constants.
 */
package com.appdynamics.opentelemetry.resource;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.ResourceProvider;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

public class TelemetryResourceProvider implements ResourceProvider {

    @Override
    public Resource createResource(ConfigProperties config) {
        // The config argument is never read, so every call builds an equal resource with the same
        // three attributes.
        return Resource.create(
                Attributes.builder()
                        .put(ResourceAttributes.TELEMETRY_SDK_NAME, "appdynamics")
                        .put(
                                ResourceAttributes.TELEMETRY_SDK_LANGUAGE,
                                ResourceAttributes.TelemetrySdkLanguageValues.JAVA)
                        .put(ResourceAttributes.TELEMETRY_SDK_VERSION, "1.0.0")
                        .build());
    }
}
