/*
 * Performance counter for one item of application diagnostic data, identified by its type and
 * numeric ID on top of the base counter's state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;

public class AppDiagnosticDataPerformanceCounter extends ApplicationPerformanceCounter {
  private String diagnosticDataType;
  private long diagnosticDataID;

  public AppDiagnosticDataPerformanceCounter(BTPerformanceCounterType type, String diagnosticDataType, long diagnosticDataID) {
    super(type);
    this.diagnosticDataType = diagnosticDataType;
    this.diagnosticDataID = diagnosticDataID;
  }


  @Override
  protected CategoryNav generateMetricRoot() {
    CategoryNav transactionPrefix;
    transactionPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
    transactionPrefix.addMetricLink("Application Diagnostic Data");
    transactionPrefix.addMetricLink(diagnosticDataType, String.valueOf(diagnosticDataID));
    return transactionPrefix;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    AppDiagnosticDataPerformanceCounter that = (AppDiagnosticDataPerformanceCounter) o;

    // Counters count as equal only when they are of the exact same class, the base fields match,
    // and the ID and type match, with two null types counted as equal.
    if (diagnosticDataID != that.diagnosticDataID) return false;
    if (diagnosticDataType != null ? !diagnosticDataType.equals(that.diagnosticDataType) : that.diagnosticDataType != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (diagnosticDataType != null ? diagnosticDataType.hashCode() : 0);
    // Folds the 64-bit ID into 32 bits by XORing its two halves; for ID 4294967297 (2^32 + 1) both
    // halves are 1, which gives 0.
    result = 31 * result + (int) (diagnosticDataID ^ (diagnosticDataID >>> 32));
    return result;
  }
}
