/*
 * Null-object baggage that reports no value for any entry key.
 */
package com.appdynamics.opentelemetry.api;

public class EmptyOtelBaggage implements OtelBaggage {

  public static final OtelBaggage EMPTY = new EmptyOtelBaggage();

  @Override
  public String getEntryValue(String entryKey) {
    return null;
  }
}
