package com.appdynamics.opentelemetry.config;

/**
 * The "logging" exporter entry of the exporters config: its presence selects the exporter that
 * writes spans to the log. It has no settings of its own.
 */
public class LoggingExporterConfig {
}
