/*
 * Jaeger exporter settings bound from configuration. An endpoint string is split into host and
 * port when set, and host and port start at the same defaults as the raw endpoint. The numeric
 * tuning fields are read from lowercase JSON keys and stay 0 when absent.
 */
package com.appdynamics.opentelemetry.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JaegerExporterConfig {

  public static final String DEFAULT_JAEGER_HOST = "127.0.0.1";
  public static final String HTTP_PREFIX = "http://";
  public static final String DNS_PREFIX = "dns://";
  public static final int DEFAULT_JAEGER_PORT = 14250;
  public static final int HTTP_PREFIX_LENGTH = HTTP_PREFIX.length();
  public static final int DNS_PREFIX_LENGTH = DNS_PREFIX.length();
  // default if not provided through config files
  private String endpoint = "127.0.0.1:14250";
  private String host = DEFAULT_JAEGER_HOST;
  private int port = DEFAULT_JAEGER_PORT;
  /**
   * Unlike the fields below, timeout has no JsonProperty, so it binds by its own name.
   */
  private int timeout;

  @JsonProperty("batchsize")
  private int batchSize;

  @JsonProperty("queuesize")
  private int queueSize;

  @JsonProperty("scheduledelay")
  private int scheduleDelay;

  @JsonProperty("deadlineMs")
  private int deadlineMs;

  public String getEndpoint() {
    return endpoint;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public void setEndpoint(String endpointToSet) {
    this.endpoint = endpointToSet;
    // accepts host[:port], optionally prefixed with http:// or dns://; an unparsable port falls back to the default
    if (endpointToSet.startsWith(HTTP_PREFIX)) {
      endpointToSet = endpointToSet.substring(HTTP_PREFIX_LENGTH);
    } else if (endpointToSet.startsWith(DNS_PREFIX)) {
      endpointToSet = endpointToSet.substring(DNS_PREFIX_LENGTH);
    }

    // Only the first two colon-separated parts are used. For example, "h:1:2" gives port 1, and
    // "h:1/x" fails to parse, so the port becomes 14250.
    String[] splits = endpointToSet.split(":");
    if (splits.length > 1) {
      this.host = splits[0];
      try {
        this.port = Integer.valueOf(splits[1]);
      } catch (NumberFormatException e) {
        this.port = DEFAULT_JAEGER_PORT;
      }
    } else {
      this.host = splits[0];
    }
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  public int getQueueSize() {
    return queueSize;
  }

  public void setQueueSize(int queueSize) {
    this.queueSize = queueSize;
  }

  public int getScheduleDelay() {
    return scheduleDelay;
  }

  public void setScheduleDelay(int scheduleDelay) {
    this.scheduleDelay = scheduleDelay;
  }

  public int getDeadlineMs() {
    return deadlineMs;
  }

  public void setDeadlineMs(int deadlineMs) {
    this.deadlineMs = deadlineMs;
  }
}
