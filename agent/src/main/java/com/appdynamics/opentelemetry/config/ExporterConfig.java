/*
 * Jackson-bound container for the exporter sections, read from the config keys "otelcollector",
 * "jaeger" and "logging". Any section missing from the input leaves its field null, so callers
 * must check for null before using a getter's result.
 */
package com.appdynamics.opentelemetry.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ExporterConfig {

  /**
   * Bound from the "otelcollector" key, because the JSON name differs from the field name.
   */
  @JsonProperty("otelcollector")
  private OtelCollectorConfig otelCollectorConfig;

  @JsonProperty("jaeger")
  private JaegerExporterConfig jaegerExporterConfig;

  @JsonProperty("logging")
  private LoggingExporterConfig loggingExporterConfig;

  public OtelCollectorConfig getOtelCollectorConfig() {
    return otelCollectorConfig;
  }

  public void setOtelCollectorConfig(OtelCollectorConfig otelCollectorConfig) {
    this.otelCollectorConfig = otelCollectorConfig;
  }

  public JaegerExporterConfig getJaegerExporterConfig() {
    return jaegerExporterConfig;
  }

  public void setJaegerExporterConfig(JaegerExporterConfig jaegerExporterConfig) {
    this.jaegerExporterConfig = jaegerExporterConfig;
  }

  public LoggingExporterConfig getLoggingExporterConfig() {
    return loggingExporterConfig;
  }

  public void setLoggingExporterConfig(LoggingExporterConfig loggingExporterConfig) {
    this.loggingExporterConfig = loggingExporterConfig;
  }
}
