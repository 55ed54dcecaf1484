/*
 * Holds the attribute key used for a request's HTTP URL.
 */
package com.appdynamics.opentelemetry.api;

public class OtelConstants {
    public static final String HTTP_URL = "http.url";
}
