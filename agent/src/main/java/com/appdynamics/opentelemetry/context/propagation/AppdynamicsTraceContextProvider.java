/*
 * Immutable holder that gives the values for one span to whoever builds it: span name, propagator,
 * attributes, baggage and the MQ flag. Lists are stored by reference, so later changes to the
 * caller's list show through the provider.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.Collections;
import java.util.List;

public class AppdynamicsTraceContextProvider implements OtelTraceContextProvider {

  private final String spanName;

  private final OtelPropagator propagator;

  private final List<OtelSpanAttribute> attributes;

  private final List<OtelBaggageEntry> baggages;

  private final boolean isMQType;


  /**
   * Without baggage, baggages becomes an empty list rather than null, so
   * provideAppdynamicsBaggages can be iterated without a null check.
   */
  public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes) {
    this.spanName = spanName;
    this.propagator = propagator;
    this.attributes = attributes;
    this.baggages = Collections.emptyList();
    this.isMQType = false;
  }

  /**
   * Here baggages is taken as given, so a null argument is returned as null.
   */
  public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> baggages) {
    this.spanName = spanName;
    this.propagator = propagator;
    this.attributes = attributes;
    this.baggages = baggages;
    // Both shorter constructors fix isMQType to false, and only the five-argument form can set it.
    this.isMQType = false;
  }

  public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> baggages, boolean isMQ) {
    this. spanName = spanName;
    this.propagator = propagator;
    this.attributes = attributes;
    this.baggages = baggages;
    this.isMQType = isMQ;
  }

  @Override
  public String provideSpanName() {
    return this.spanName;
  }

  @Override
  public AppdynamicsDelegatingPropagator provideAppdynamicsPropagator() {
    // A new wrapper is made on every call, but each one forwards to the same propagator.
    return new AppdynamicsDelegatingPropagator(propagator);
  }

  @Override
  public List<OtelSpanAttribute> provideAppdynamicsSpanAttributes() {
    return attributes;
  }

  @Override
  public List<OtelBaggageEntry> provideAppdynamicsBaggages() {
    return baggages;
  }

  @Override
  public boolean isMQType() {
    return isMQType;
  }
}
