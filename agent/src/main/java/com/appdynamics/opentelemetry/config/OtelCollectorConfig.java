/*
 * Collector endpoint settings, where a host:port string is split into host and port when it is
 * set.
 */
package com.appdynamics.opentelemetry.config;

public class OtelCollectorConfig {

  private String endpoint;

  private int port;

  public String getEndpoint() {
    return endpoint;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setEndpoint(String endpoint) {
    // expected format is host:port
    if(endpoint == null || endpoint.length() == 0) {
      return;
    }
    String[] splits = endpoint.split(":");
    if(splits.length > 1) {
      this.endpoint = splits[0];
      // A non-numeric port throws NumberFormatException here; unlike the Jaeger parser, there is
      // no default.
      this.port = Integer.valueOf(splits[1]);
      return;
    }

    // With no colon, the whole string is stored and port keeps its earlier value, which is 0 if
    // never set.
    this.endpoint = endpoint;
  }
}
