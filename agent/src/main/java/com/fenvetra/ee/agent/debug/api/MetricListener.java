/*
 * Callbacks for the metric flow of a Node: registration and its failure, sending and its failure,
 * and dropped metrics. Each callback gets a String-keyed map of RawMetricValue.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

import java.util.Map;
import java.util.Set;

public abstract interface MetricListener
  extends DoNotObfuscate
{
  public abstract void onMetricRegistration(Node paramNode, Map<String, RawMetricValue> paramMap);
  
  public abstract void onMetricRegistrationFailure(Node paramNode, Map<String, RawMetricValue> paramMap);
  
  public abstract void onMetricSent(Node paramNode, Map<String, RawMetricValue> paramMap);
  
  public abstract void onMetricSendFailure(Node paramNode, Map<String, RawMetricValue> paramMap);
  
  public abstract void onMetricDropped(Node paramNode, Map<String, RawMetricValue> paramMap);
  
  /**
   * Invalid metrics arrive as a set of String keys only, with no values.
   */
  public abstract void onInvalidMetrics(Node paramNode, Set<String> paramSet);
}
