/*
 * Holds the tuning values for automatic analytics data collection and decides which classes may be
 * examined. The constructor sets fixed defaults, except for two flags read from JVM system
 * properties. Annotated setters are bound to node property keys. The numeric setters accept only
 * values above zero; otherwise they log and keep the previous value. Four of them also notify
 * registered observers with a tag constant from AnalyticsAutoDataCollectionService, telling it
 * which interval or suppression value changed. excludeClass combines preferred prefixes, a package
 * check, the generated class checker and the call graph filtering config into one decision.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Observable;

/**
 * Extends java.util.Observable so other components can register and learn which setting changed
 * from the argument passed to notifyObservers.
 */
@SuppressWarnings({"UnusedDeclaration"})
@NodePropertyListener(id = "AnalyticsAutoDataCollectionConfiguration")
public class AnalyticsAutoDataCollectionConfiguration extends Observable {
  private static final IADLogger logger =
      ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsAutoDataCollectionConfiguration");

  private boolean collectionFeatureEnabled;
  private boolean printDataToConsoleEnabled;
  private boolean excludeAppdynamicsClasses;
  private int numberOfStackTraceCapturedPerInterval;
  private int numberOfElementsToScanPerStackTrace;
  private int numberOfElementsToRetainPerStackTrace;
  private int resetIntervalForStackTraceCollectionInSeconds;
  private int intervalForElementAnalysisInSeconds;
  private int numberOfMethodsToInstrument;
  private int multiplierForMaxNumberOfRules;
  private int numberOfInvocationsTillSuppression;
  private int traversalDepthForIntrospection;
  private int maxAttributeValueLength;
  private int reapIntervalForDataCollectionInSeconds;
  // Empty by default, so preferredClass returns false for every name until the package prefix
  // property is set.
  private String[] preferredPackagePrefix;
  // Empty until set. The setter copies every character of the property string, and no splitting is
  // done, so "#,$" yields three characters: '#', ',' and '$'.
  private char[] designatedSpecialCharacters;

  private final CallGraphFilteringConfig filteringConfig;
  private final GeneratedClassChecker generatedClassChecker;

  public AnalyticsAutoDataCollectionConfiguration(final CallGraphFilteringConfig filteringConfig,
                                                  final GeneratedClassChecker generatedClassChecker) {
    // Read once here from JVM system properties, with true as the fallback argument for collection
    // and false for console printing; later changes go only through the setters.
    collectionFeatureEnabled = StringOperations.safeParseBoolean(
        System.getProperty("appdynamics.analytics.collection.feature.enabled"),
        true);
    printDataToConsoleEnabled = StringOperations.safeParseBoolean(
        System.getProperty("appdynamics.analytics.collection.print.console.enabled"),
        false);
    // These defaults match the defaultValue strings on the node property setters below; for
    // example, 10 * 60 = 600 seconds for element analysis.
    excludeAppdynamicsClasses = true;
    numberOfStackTraceCapturedPerInterval = 20;
    numberOfElementsToScanPerStackTrace = 20;
    numberOfElementsToRetainPerStackTrace = 5;
    resetIntervalForStackTraceCollectionInSeconds = 10;
    intervalForElementAnalysisInSeconds = 10 * 60;
    numberOfMethodsToInstrument = 10;
    multiplierForMaxNumberOfRules = 10;
    numberOfInvocationsTillSuppression = 3;
    traversalDepthForIntrospection = 2;
    maxAttributeValueLength = 32;
    reapIntervalForDataCollectionInSeconds = 10;
    preferredPackagePrefix = new String[0];
    designatedSpecialCharacters = new char[0];

    // Both collaborators are required, because excludeClass calls them without a null check once
    // the earlier rules pass.
    this.filteringConfig = filteringConfig;
    this.generatedClassChecker = generatedClassChecker;
  }

  // True when the name begins with any configured prefix, using a plain case-sensitive startsWith,
  // so the prefix org.example also matches org.examples. A null name yields false.
  public boolean preferredClass(final String methodOrClass) {
    if (methodOrClass == null) {
      return false;
    }

    // Returns on the first match; with an empty array it falls straight through to false.
    for (final String pkg : preferredPackagePrefix) {
      if (methodOrClass.startsWith(pkg)) {
        return true;
      }
    }

    return false;
  }

  // Decision order matters. A null or empty name is excluded first. A preferred-prefix match then
  // keeps the class even if a later rule would drop it: with prefix org.example., the generated
  // class org.example.Foo$$Proxy is kept because the generated class checker is never reached.
  // After that, the package check (only while its flag is on), the generated class check and the
  // filtering config can each exclude the class. A class that passes all of them is kept.
  public boolean excludeClass(final String classname) {
    if (classname == null || classname.length() == 0) {
      // Trace and debug messages are guarded so their string concatenation is skipped when that
      // level is off.
      if (logger.isTraceEnabled()) {
        logger.trace("Class name is null or has length of 0, so will exclude class.");
      }
      return true;
    }

    if (preferredClass(classname)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Class with name " + classname + " starts with a preferred package prefix, so will not exclude class");
      }
      return false;
    }

    // The flag is tested first, so when it is off the delegated package check is never called.
    if (excludeAppdynamicsClasses && isAppdynamicsClass(classname)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Class with name " + classname + " starts with an appdynamic package prefix, so will exclude class");
      }
      return true;
    }

    // Only reached for names that are not preferred; generated names are excluded even when the
    // filtering config would allow them.
    if (generatedClassChecker.isGeneratedClass(classname)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Class with name " + classname + " is a generated class, so will exclude class.");
      }
      return true;
    }

    if (filteringConfig.excludeClass(classname)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Class with name " + classname + " is excluded by filtering configuration.");
      }
      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Class with name " + classname + " is not excluded.");
    }
    return false;
  }

  // Protected hook that delegates to the shared reflection utility, so a subclass can replace the
  // package test.
  protected boolean isAppdynamicsClass(final String classname) {
    return AnalyticsReflectionUtility.isAppdynamicsClass(classname);
  }

  public boolean isCollectionFeatureEnabled() {
    return collectionFeatureEnabled;
  }

  // Plain setter with no node property binding and no observer notification.
  public void setCollectionFeatureEnabled(final boolean featureEnabled) {
    collectionFeatureEnabled = featureEnabled;
  }

  public boolean isPrintDataToConsoleEnabled() {
    return printDataToConsoleEnabled;
  }

  public void setPrintDataToConsoleEnabled(final boolean printDataToConsoleEnabled) {
    this.printDataToConsoleEnabled = printDataToConsoleEnabled;
  }

  public boolean isExcludeAppdynamicsClasses() {
   return excludeAppdynamicsClasses;
  }

  // When false, excludeClass skips the package check entirely and such classes fall through to the
  // remaining checks.
  @SuppressWarnings({"BooleanParameter"})
  @NodeProperty(key = "analytics-collection-exclude-appdynamics-classes",
                description = "Exclude appdynamics classes from analysis and collection",
                defaultValue = "true")
  public void setExcludeAppdynamicsClasses(final boolean excludeAppdynamicsClasses) {
    this.excludeAppdynamicsClasses = excludeAppdynamicsClasses;
  }

  public int getNumberOfStackTraceCapturedPerInterval() {
    return numberOfStackTraceCapturedPerInterval;
  }

  @NodeProperty(key = "analytics-collection-stack-traces-collected",
                description = "Number of stack trace collecions to perform per interval, can be reset",
                defaultValue = "20")
  public void setNumberOfStackTraceCapturedPerInterval(final int numberOfStackTraceCapturedPerInterval) {
    // Zero and negative values are rejected: the old value stays and an info line is logged. The
    // same guard repeats in every numeric setter.
    if (numberOfStackTraceCapturedPerInterval > 0) {
      this.numberOfStackTraceCapturedPerInterval = numberOfStackTraceCapturedPerInterval;
    } else {
      logger.info("numberOfStackTraceCapturedPerInterval has not been updated because of invalid input");
    }
  }

  public int getNumberOfElementsToScanPerStackTrace() {
    return numberOfElementsToScanPerStackTrace;
  }

  @NodeProperty(key = "analytics-collection-elements-scan-per-stack-trace",
                description = "Number of elements to scan per stack trace before stopping",
                defaultValue = "20")
  public void setNumberOfElementsToScanPerStackTrace(final int numberOfElementsToScanPerStackTrace) {
    if (numberOfElementsToScanPerStackTrace > 0) {
      this.numberOfElementsToScanPerStackTrace = numberOfElementsToScanPerStackTrace;
    } else {
      logger.info("numberOfElementsToScanPerStackTrace has not been updated because of invalid input");
    }
  }

  public int getNumberOfElementsToRetainPerStackTrace() {
    return numberOfElementsToRetainPerStackTrace;
  }

  @NodeProperty(key = "analytics-collection-elements-retain-per-stack-trace",
                description = "Number of elements to keep or filter-in per stack trace, before stopping",
                defaultValue = "5")
  public void setNumberOfElementsToRetainPerStackTrace(final int numberOfElementsToRetainPerStackTrace) {
    if (numberOfElementsToRetainPerStackTrace > 0) {
      this.numberOfElementsToRetainPerStackTrace = numberOfElementsToRetainPerStackTrace;
    } else {
      logger.info("numberOfElementsToRetainPerStackTrace has not been updated because of invalid input");
    }
  }

  public int getResetIntervalForStackTraceCollectionInSeconds() {
    return resetIntervalForStackTraceCollectionInSeconds;
  }

  @NodeProperty(key = "analytics-collection-stack-trace-collection-reset-interval",
                description = "Reset interval for stack trace collection in seconds",
                defaultValue = "10")
  public void setResetIntervalForStackTraceCollectionInSeconds(final int resetIntervalForStackTraceCollectionInSeconds) {
    // Observers are told only after the new value is stored, so a listener that calls the getter
    // sees the update. setChanged must come first, because Observable.notifyObservers does nothing
    // unless the changed flag is set.
    if (resetIntervalForStackTraceCollectionInSeconds > 0) {
      this.resetIntervalForStackTraceCollectionInSeconds = resetIntervalForStackTraceCollectionInSeconds;
      setChanged();
      // The tag tells observers which setting changed; a rejected value sends no notification.
      notifyObservers(AnalyticsAutoDataCollectionService.RESET_TASK_OBSERVER);
    } else {
      logger.info("resetIntervalForStackTraceCollectionInSeconds has not been updated because of invalid input");
    }
  }

  public int getIntervalForElementAnalysisInSeconds() {
    return intervalForElementAnalysisInSeconds;
  }

  @NodeProperty(key = "analytics-element-analysis-interval",
                description = "Interval for element analysis in seconds",
                defaultValue = "600")
  public void setIntervalForElementAnalysisInSeconds(final int intervalForElementAnalysisInSeconds) {
    // The unit is seconds, so the default of 600 is ten minutes; observers are notified with the
    // analysis task tag.
    if (intervalForElementAnalysisInSeconds > 0) {
      this.intervalForElementAnalysisInSeconds = intervalForElementAnalysisInSeconds;
      setChanged();
      notifyObservers(AnalyticsAutoDataCollectionService.ANALYSIS_TASK_OBSERVER);
    } else {
      logger.info("intervalForElementAnalysisInSeconds has not been updated because of invalid input");
    }
  }

  public int getNumberOfMethodsToInstrument() {
    return numberOfMethodsToInstrument;
  }

  @NodeProperty(key = "analytics-method-instrumentation",
                description = "Number of methods to instrument in analysis window",
                defaultValue = "10")
  public void setNumberOfMethodsToInstrument(final int numberOfMethodsToInstrument) {
    // Stored as given with no notification, so the change takes effect only where the value is
    // next read.
    if (numberOfMethodsToInstrument > 0) {
      this.numberOfMethodsToInstrument = numberOfMethodsToInstrument;
    } else {
      logger.info("numberOfMethodsToInstrument has not been updated because of invalid input");
    }
  }

  public int getMultiplierForMaxNumberOfRules() {
    return multiplierForMaxNumberOfRules;
  }

  @NodeProperty(key = "analytics-maximum-num-rules-multiplier",
                description = "Multiplier to calculate absolute maximum number of rules",
                defaultValue = "10")
  public void setMultiplierForMaxNumberOfRules(final int multiplierForMaxNumberOfRules) {
    if (multiplierForMaxNumberOfRules > 0) {
      this.multiplierForMaxNumberOfRules = multiplierForMaxNumberOfRules;
    } else {
      logger.info("multiplierForMaxNumberOfRules has not been updated because of invalid input");
    }
  }

  public int getNumberOfInvocationsTillSuppression() {
    return numberOfInvocationsTillSuppression;
  }

  @NodeProperty(key = "analytics-instrumentation-suppression",
                description = "Number of invocations for transformation id till collection is suppressed",
                defaultValue = "3")
  public void setNumberOfInvocationsTillSuppression(final int numberOfInvocationsTillSuppression) {
    // Notifies with the suppression tag; this is the only notifying setter whose value is not an
    // interval.
    if (numberOfInvocationsTillSuppression > 0) {
      this.numberOfInvocationsTillSuppression = numberOfInvocationsTillSuppression;
      setChanged();
      notifyObservers(AnalyticsAutoDataCollectionService.SUPPRESSION_OBSERVER);
    } else {
      logger.info("numberOfInvocationsTillSuppression has not been updated because of invalid input");
    }
  }

  public int getTraversalDepthForIntrospection() {
    return traversalDepthForIntrospection;
  }

  @NodeProperty(key = "analytics-runtime-introspection-depth",
                description = "Level depth for introspection before stopping further",
                defaultValue = "2")
  public void setTraversalDepthForIntrospection(final int traversalDepthForIntrospection) {
    if (traversalDepthForIntrospection > 0) {
      this.traversalDepthForIntrospection = traversalDepthForIntrospection;
    } else {
      logger.info("traversalDepthForIntrospection has not been updated because of invalid input");
    }
  }

  public int getMaxAttributeValueLength() {
    return maxAttributeValueLength;
  }

  @NodeProperty(key = "analytics-runtime-attribute-value-length",
                description = "Maximum length for attribute value",
                defaultValue = "32")
  public void setMaxAttributeValueLength(final int maxAttributeValueLength) {
    // Must be positive: 0 is rejected and the limit keeps its previous value, 32 by default.
    if (maxAttributeValueLength > 0) {
      this.maxAttributeValueLength = maxAttributeValueLength;
    } else {
      logger.info("maxAttributeValueLength has not been updated because of invalid input");
    }
  }

  public int getReapIntervalForDataCollectionInSeconds() {
    return reapIntervalForDataCollectionInSeconds;
  }

  @NodeProperty(key = "analytics-collection-reap-interval",
                description = "Reap interval for data collection in seconds",
                defaultValue = "10")
  public void setReapIntervalForDataCollectionInSeconds(final int reapIntervalForDataCollectionInSeconds) {
    // Last of the four notifying setters; it uses the reaper task tag.
    if (reapIntervalForDataCollectionInSeconds > 0) {
      this.reapIntervalForDataCollectionInSeconds = reapIntervalForDataCollectionInSeconds;
      setChanged();
      notifyObservers(AnalyticsAutoDataCollectionService.REAPER_TASK_OBSERVER);
    } else {
      logger.info("reapIntervalForDataCollectionInSeconds has ot been updated because of invalid input");
    }
  }

  // Returns the field's own array, not a copy, so a caller that changes it also changes what
  // preferredClass sees.
  public String[] getPreferredPackagePrefix() {
    return preferredPackagePrefix;
  }

  @NodeProperty(key = "analytics-collection-package-prefix",
                description = "Comma delimited list of package prefixes that should be preferred")
  public void setPreferredPackagePrefix(final String commaDelimitedClassOrPrefix) {
    // A null value is ignored and logged; any non-null string replaces the whole prefix list, so a
    // new setting drops the earlier prefixes.
    if (commaDelimitedClassOrPrefix == null) {
      logger.info("preferredPackagePrefix has not been updated because of invalid input");
      return;
    }

    preferredPackagePrefix = StringOperations.parseCommaSeparatedStringToArray(commaDelimitedClassOrPrefix);
  }

  public char[] getDesignatedSpecialCharacters() {
    return designatedSpecialCharacters;
  }

  @NodeProperty(key = "analytics-collection-special-characters",
                description = "List of designated special characters")
  public void setDesignatedSpecialCharacters(final String designatedSpecialCharacters) {
    // Null keeps the previous characters; an empty string clears them to an empty array.
    if (designatedSpecialCharacters == null) {
      logger.info("designatedSpecialCharacters has not been updated because of invalid input");
      return;
    }

    this.designatedSpecialCharacters = designatedSpecialCharacters.toCharArray();
  }
}
