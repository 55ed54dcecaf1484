/*
 * Opaque context handle that is passed between SDK calls unchanged.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelContext {
}
