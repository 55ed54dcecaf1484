/*
 * Holds the JMX service's tunables. The constructor registers the object as a config change
 * listener, then fills each field from the "JMXService" service property map. Afterwards, each
 * @NodeProperty setter updates one field under the same key that initialize reads. Fields are
 * volatile, so a setter's write is seen by threads that later call the getters. Only the MBean
 * finder delay setter also notifies Observable observers, and only when the value actually
 * changes; code using any other value has to read its getter again.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXServiceConstants;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.util.Map;
import java.util.Observable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is expected per injection graph. Extending Observable is what lets
 * setJmxServerMBeanFinderDelayInSeconds send a reschedule signal to registered observers.
 */
@Singleton
@CustomImpl
@NodePropertyListener(id = "JMXServiceConfig")
public class JMXServiceConfig extends Observable implements IJMXServiceConstants {

  /**
   * Unlike every other field, this one is static, so all instances share it and
   * isJmxAgentResourceEnabled can read it without a reference. Both initialize and
   * setAgentResourceEnabled overwrite it.
   */
  public static volatile boolean jmxAgentResourceEnabled;

  /**
   * Interval for updating server metrics, in seconds
   */
  private volatile int jmxServerMetricsUpdateIntervalInSeconds = 15;

  /**
   * Number of seconds to wait before checking for MBean
   */
  private volatile int jmxServerMBeanFinderDelayInSeconds = 120;

  private volatile int jmxMemoryMetricRetryCount = 5;

  /**
   * Can be written from either of two keys, both at startup and through two setters.
   */
  private volatile int thresholdPercentatge = 80;

  private volatile boolean jmxDataEnabled = true;

  private volatile boolean jmxAppserverEnabled = true;

  private volatile int jmxJVMMetricsUpdateIntervalInSeconds = 60;

  private volatile int jmxServerMBeanFinderRetries = 2;

  private volatile boolean excludeObjectNamesWithWildcards = false;

  /**
   * No clamping is applied here, so zero or negative values are stored as given.
   */
  private volatile int maxJMXMetricToReport = 500;

  private volatile boolean enableTimer = false;

  private volatile boolean fallBackToAttributeQueryForOperation = false;

  @Inject
  public JMXServiceConfig(IConfigManager configManager) {
    configManager.registerConfigPropertyChangeListener(this);
    Map<String, String> serviceProperties = configManager.getServiceConfig("JMXService").getConfiguration().getConfigProperties();
    initialize(serviceProperties);
  }

  private final void initialize(Map<String, String> serviceProperties) {

    // Each safeParse call passes the value for one key plus a fallback. A key missing from the map
    // makes Map.get return null. Each fallback equals the field's initializer and the defaultValue
    // on the matching @NodeProperty setter, so change all three together.
    jmxAgentResourceEnabled = StringOperations.safeParseBoolean(serviceProperties.get("jmx-agent-resource-tracker"), false);

    jmxDataEnabled = StringOperations.safeParseBoolean(serviceProperties.get("jmx-data-collection"), true);

    jmxAppserverEnabled = StringOperations.safeParseBoolean(serviceProperties.get("jmx-appserver"), true);

    // The -percentage key wins whenever it is present. The -percentatge key is read only when the
    // first key is absent, not when it is present but unparsable. Example: percentage=70 with
    // percentatge=90 gives 70; percentatge=90 alone gives 90; neither key gives 80.
    String propertyValue = serviceProperties.get("jmx-metric-threshold-percentage");
    if (propertyValue != null) {
      thresholdPercentatge = StringOperations.safeParseInteger(propertyValue, 80);
    } else {
      thresholdPercentatge = StringOperations.safeParseInteger(serviceProperties.get("jmx-metric-threshold-percentatge"), 80);
    }

    jmxJVMMetricsUpdateIntervalInSeconds = StringOperations.safeParseInteger(serviceProperties.get("jmx-jvm-metrics-update-interval-in-seconds"), 60);

    jmxServerMetricsUpdateIntervalInSeconds = StringOperations.safeParseInteger(serviceProperties.get("jmx-server-metrics-update-interval-in-seconds"), 15);

    jmxMemoryMetricRetryCount = StringOperations.safeParseInteger(serviceProperties.get("jmx-memory-metric-retry-count"), 5);

    excludeObjectNamesWithWildcards = StringOperations.safeParseBoolean(serviceProperties.get("jmx-exclude-objectnames-with-wildcards"), false);

    jmxServerMBeanFinderDelayInSeconds = StringOperations.safeParseInteger(serviceProperties.get("jmx-appserver-mbean-finder-delay-in-seconds"), 120);

    jmxServerMBeanFinderRetries = StringOperations.safeParseInteger(serviceProperties.get("jmx-appserver-mbean-finder-retries"), 2);

    maxJMXMetricToReport = StringOperations.safeParseInteger(serviceProperties.get("jmx-max-metrics-to-report"), 500);

    enableTimer = StringOperations.safeParseBoolean(serviceProperties.get("enable-jmx-metric-timer"), false);

    fallBackToAttributeQueryForOperation = StringOperations.safeParseBoolean(serviceProperties.get("jmx-query-fallback-to-attribute-for-operation"), false);


  }

  /**
   * Static reader, usable without an injected instance. It yields false until something assigns
   * the field, since a static boolean starts false.
   */
  public static boolean isJmxAgentResourceEnabled() {
    return jmxAgentResourceEnabled;
  }

  public int getJmxServerMetricsUpdateIntervalInSeconds() {
    return jmxServerMetricsUpdateIntervalInSeconds;
  }

  @NodeProperty(key = "jmx-server-metrics-update-interval-in-seconds", description = "jmx-server-metrics-update-interval-in-seconds", defaultValue = "15")
  public void setJmxServerMetricsUpdateIntervalInSeconds(int jmxServerMetricsUpdateIntervalInSeconds) {
    // Plain write with no observer notification, unlike the MBean finder delay setter. Consumers
    // see the new interval only the next time they call the getter.
    this.jmxServerMetricsUpdateIntervalInSeconds = jmxServerMetricsUpdateIntervalInSeconds;
  }

  public int getJmxServerMBeanFinderDelayInSeconds() {
    return jmxServerMBeanFinderDelayInSeconds;
  }

  @NodeProperty(key = "jmx-appserver-mbean-finder-delay-in-seconds", description = "jmx-appserver-mbean-finder-delay-in-seconds", defaultValue = "120")
  public void setJmxServerMBeanFinderDelayInSeconds(int jmxServerMBeanFinderDelayInSeconds) {
    // Notification fires only when the value differs, so applying the same delay again (for
    // example 120 over 120) does not reschedule. setChanged must come first, or Observable's
    // notifyObservers sends nothing.
    if (this.jmxServerMBeanFinderDelayInSeconds != jmxServerMBeanFinderDelayInSeconds) {
      this.jmxServerMBeanFinderDelayInSeconds = jmxServerMBeanFinderDelayInSeconds;
      setChanged();
      // Observers receive JMXService.JMX_MBEAN_MANAGER_RESCHEDULE as the argument, delivered
      // synchronously on the thread that called this setter.
      notifyObservers(JMXService.JMX_MBEAN_MANAGER_RESCHEDULE);
    }
  }

  public int getJmxMemoryMetricRetryCount() {
    return jmxMemoryMetricRetryCount;
  }

  @NodeProperty(key = "jmx-memory-metric-retry-count", description = "jmx-memory-metric-retry-count", defaultValue = "5")
  public void setJmxMemoryMetricRetryCount(int jmxMemoryMetricRetryCount) {
    this.jmxMemoryMetricRetryCount = jmxMemoryMetricRetryCount;
  }

  public int getThresholdPercentatge() {
    return thresholdPercentatge;
  }

  @NodeProperty(key = "jmx-metric-threshold-percentage", description = "jmx-metric-threshold-percentage", defaultValue = "80")
  public void setThresholdPercentatge(int thresholdPercentatge) {
    // Shares the field with setThresholdPercentatgeForMisspelledKey. If both keys are applied,
    // whichever setter is called last decides the value.
    this.thresholdPercentatge = thresholdPercentatge;
  }

  /**
   * Supports the misspelled key as well as the correct one.
   */
  @NodeProperty(key = "jmx-metric-threshold-percentatge", description = "jmx-metric-threshold-percentage", defaultValue = "80")
  public void setThresholdPercentatgeForMisspelledKey(int thresholdPercentatge) {
    this.thresholdPercentatge = thresholdPercentatge;
  }

  public boolean isJmxDataEnabled() {
    return jmxDataEnabled;
  }

  @NodeProperty(key = "jmx-data-collection", description = "jmx-data-collection", defaultValue = "true")
  public void setJmxDataEnabled(boolean jmxDataEnabled) {
    this.jmxDataEnabled = jmxDataEnabled;
  }

  public boolean isJmxAppserverEnabled() {
    return jmxAppserverEnabled;
  }

  @NodeProperty(key = "jmx-appserver", description = "jmx-appserver", defaultValue = "true")
  public void setJmxAppserverEnabled(boolean jmxAppserverEnabled) {
    this.jmxAppserverEnabled = jmxAppserverEnabled;
  }

  public int getJmxJVMMetricsUpdateIntervalInSeconds() {
    return jmxJVMMetricsUpdateIntervalInSeconds;
  }

  @NodeProperty(key = "jmx-jvm-metrics-update-interval-in-seconds", description = "jmx-jvm-metrics-update-interval-in-seconds", defaultValue = "60")
  public void setJmxJVMMetricsUpdateIntervalInSeconds(int jmxJVMMetricsUpdateIntervalInSeconds) {
    this.jmxJVMMetricsUpdateIntervalInSeconds = jmxJVMMetricsUpdateIntervalInSeconds;
  }

  public int getJmxServerMBeanFinderRetries() {
    return jmxServerMBeanFinderRetries;
  }

  @NodeProperty(key = "jmx-appserver-mbean-finder-retries", description = "jmx-appserver-mbean-finder-retries", defaultValue = "2")
  public void setJmxServerMBeanFinderRetries(int jmxServerMBeanFinderRetries) {
    this.jmxServerMBeanFinderRetries = jmxServerMBeanFinderRetries;
  }

  public boolean isExcludeObjectNamesWithWildcards() {
    return excludeObjectNamesWithWildcards;
  }

  @NodeProperty(key = "jmx-exclude-objectnames-with-wildcards", description = "jmx-exclude-objectnames-with-wildcards", defaultValue = "false")
  public void setExcludeObjectNamesWithWildcards(boolean excludeObjectNamesWithWildcards) {
    this.excludeObjectNamesWithWildcards = excludeObjectNamesWithWildcards;
  }

  @NodeProperty(key = "jmx-agent-resource-tracker", description = "jmx-agent-resource-tracker", defaultValue = "false")
  public void setAgentResourceEnabled(boolean agentResourceEnabled) {
    // Writes the static field, so a change made through this instance is seen by every caller of
    // the static isJmxAgentResourceEnabled.
    jmxAgentResourceEnabled = agentResourceEnabled;
  }

  public int getMaxJMXMetricToReport() {
    return maxJMXMetricToReport;
  }

  @NodeProperty(key = "jmx-max-metrics-to-report", description = "jmx-max-metrics-to-report", defaultValue = "500")
  public void setMaxJMXMetricToReport(int maxJMXMetricToReport) {
    this.maxJMXMetricToReport = maxJMXMetricToReport;
  }

  public boolean isEnableTimer() {
    return enableTimer;
  }

  @NodeProperty(key = "enable-jmx-metric-timer", description = "enable-jmx-metric-timer", defaultValue = "false")
  public void setEnableTimer(boolean enableTimer) {
    this.enableTimer = enableTimer;
  }

  /**
   * Writes the fallback flag under the same key initialize reads. The matching reader is
   * isFallBackToAttributeQueryForOperation below.
   */
  @NodeProperty(key = "jmx-query-fallback-to-attribute-for-operation", description = "Fall-back to attribute query for operation", defaultValue = "false")
  public void isFallbackToAttributeForOperation(boolean enabled) {
    this.fallBackToAttributeQueryForOperation = enabled;
  }

  public boolean isFallBackToAttributeQueryForOperation(){
    return fallBackToAttributeQueryForOperation;
  }

}
