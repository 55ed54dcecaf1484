/*
 * Publishes JVM memory pool sizes as three observable up-down counters. registerObservers reads
 * the pool beans once and registers one callback per measure. Each callback runs when metrics are
 * collected, walks that same pool list and records one value per pool, tagged with the pool's name
 * and its heap or non-heap type. The three callbacks differ only in which MemoryUsage field they
 * read.
 */
package com.appdynamics.opentelemetry.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * Reports each JVM memory pool through the global OpenTelemetry meter: bytes used, committed and
 * the limit, per pool and heap or non-heap type, read when the metrics are collected.
 */
public final class MemoryPools {

  static final AttributeKey<String> POOL_KEY = AttributeKey.stringKey("pool");
  static final AttributeKey<String> TYPE_KEY = AttributeKey.stringKey("type");

  private MemoryPools() {
  }

  public static void registerObservers() {
    final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
    // Using GarbageCollector's meter name keeps the garbage collection and memory pool metrics
    // under one instrumentation scope.
    Meter meter = GlobalOpenTelemetry.getMeter(GarbageCollector.METER_NAME);

    register(meter, pools, "jvm.memory.pool.used", "Memory used in the pool", MemoryUsage::getUsed);
    register(meter, pools, "jvm.memory.pool.committed", "Memory committed to the pool", MemoryUsage::getCommitted);
    register(meter, pools, "jvm.memory.pool.limit", "The most memory the pool can grow to", MemoryUsage::getMax);
  }

  private static void register(Meter meter, final List<MemoryPoolMXBean> pools, String name, String description,
                               final ToLongFunction<MemoryUsage> value) {
    // This is an up-down counter because pool usage can fall as well as rise; the values are
    // recorded in bytes, with the unit "By".
    meter.upDownCounterBuilder(name)
        .setDescription(description)
        .setUnit("By")
        .buildWithCallback(measurement -> record(measurement, pools, value));
  }

  private static void record(ObservableLongMeasurement measurement, List<MemoryPoolMXBean> pools,
                             ToLongFunction<MemoryUsage> value) {
    for (MemoryPoolMXBean pool : pools) {
      // An invalid pool has no usage to report
      MemoryUsage usage = pool.isValid() ? pool.getUsage() : null;
      if (usage == null) {
        continue;
      }
      // For example, a pool with no maximum gives getMax as -1, so the limit series leaves that
      // pool out while its used and committed values are still recorded.
      long bytes = value.applyAsLong(usage);
      // An undefined limit is -1 and is left out
      if (bytes >= 0) {
        measurement.record(bytes, Attributes.of(POOL_KEY, pool.getName(),
            TYPE_KEY, pool.getType() == MemoryType.HEAP ? "heap" : "non_heap"));
      }
    }
  }
}
