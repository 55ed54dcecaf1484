package com.appdynamics.opentelemetry.api;

/**
 * Stands for a span when tracing is off or no span could be created: it records nothing, and
 * reports itself as never propagated.
 */
public final class NoOpSpan implements OtelSpan {

  /**
   * One instance is shared by all callers; this works only because no method changes any state.
   */
  public static final NoOpSpan INSTANCE = new NoOpSpan();

  private NoOpSpan() {
  }

  @Override
  public void endSpan() {
  }

  @Override
  public void setAttribute(String key, String value) {
  }

  @Override
  public void setAttribute(String key, long value) {
  }

  @Override
  public void setAttribute(String key, double value) {
  }

  @Override
  public void setAttribute(String key, boolean value) {
  }

  @Override
  public void addBaggage(OtelBaggageEntry baggage) {
  }

  /**
   * There is no baggage on a no-op span, so every lookup gives null.
   */
  @Override
  public OtelBaggageEntry getBaggageEntry(String segmentNamespace) {
    return null;
  }

  @Override
  public void recordSpanError(Throwable throwable) {
  }

  @Override
  public void setSpanErrorStatus(String endpointName) {
  }

  @Override
  public boolean isSpanPropagated() {
    // Always false, because setSpanPropagated ignores its argument.
    return false;
  }

  /**
   * Ignored: the shared instance must stay unpropagated for every caller.
   */
  @Override
  public void setSpanPropagated(boolean propagated) {
  }

  @Override
  public String toString() {
    // A fixed name, so every no-op span prints the same in logs.
    return "NoOpSpan";
  }
}
