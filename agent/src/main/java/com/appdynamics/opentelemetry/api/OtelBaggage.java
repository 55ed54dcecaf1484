/*
 * Read-only baggage lookup that yields an entry's value by key.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelBaggage {
  String getEntryValue(String entryKey);
}
