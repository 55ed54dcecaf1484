package com.appdynamics.opentelemetry.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Reports the JVM's garbage collections through the global OpenTelemetry meter, one series per
 * collector: the number of collections and the time they took, read when the metrics are collected.
 */
public final class GarbageCollector {

  /**
   * MemoryPools reuses this name, so all the JVM instruments come from one meter.
   */
  static final String METER_NAME = "com.appdynamics.opentelemetry.metrics";
  static final AttributeKey<String> GC_KEY = AttributeKey.stringKey("gc");

  private GarbageCollector() {
  }

  public static void registerObservers() {
    // Read once at registration. Both callbacks walk this same list on every collection and do not
    // query it again.
    final List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
    Meter meter = GlobalOpenTelemetry.getMeter(METER_NAME);

    // A counter, because the collection count only grows while the JVM runs. Each callback reports
    // the running total, not the change since the last read.
    meter.counterBuilder("jvm.gc.collections.count")
        .setDescription("Number of garbage collections since the JVM started")
        .setUnit("{collection}")
        .buildWithCallback(measurement -> {
          for (GarbageCollectorMXBean gc : collectors) {
            long count = gc.getCollectionCount();
            // -1 means the collector does not report this value
            if (count >= 0) {
              measurement.record(count, Attributes.of(GC_KEY, gc.getName()));
            }
          }
        });

    meter.counterBuilder("jvm.gc.collections.elapsed")
        .setDescription("Time spent in garbage collection since the JVM started")
        .setUnit("ms")
        .buildWithCallback(measurement -> {
          for (GarbageCollectorMXBean gc : collectors) {
            long time = gc.getCollectionTime();
            // Uses the same -1 rule as the count. A collector that does not track time is left out
            // instead of reporting a negative total.
            if (time >= 0) {
              measurement.record(time, Attributes.of(GC_KEY, gc.getName()));
            }
          }
        });
  }
}
