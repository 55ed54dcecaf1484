/*
 * Generic key-value attribute whose value can be replaced through setValue.
 */
package com.appdynamics.opentelemetry.api;

public interface OtelSpanAttribute<K, V> {

  K getKey();

  V getValue();

  V setValue(V value);
}
