/*
 * Root configuration object that holds the exporters section, which stays null until it is set.
 */
package com.appdynamics.opentelemetry.config;

public class OpenTelemetryConfig {

  private ExporterConfig exporters;

  public void setExporters(ExporterConfig exporters) {
    this.exporters = exporters;
  }

  public ExporterConfig getExporters() {
    return this.exporters;
  }


}
