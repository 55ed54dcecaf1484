/*
 * Holds switches that turn off metrics, snapshots and correlation for outgoing exit calls by exit
 * type, plus one app-level monitoring switch, all parsed from agent properties. The constructor
 * reads the four properties once, and servicePropertyChanged re-runs the matching reader when one
 * of them changes at runtime. Each reader first resets its group of flags and its custom-name set,
 * then applies comma-separated tokens, so a new value fully replaces the old one. The query
 * methods map an exit type to its flag. disableMonitoring also asks the exit point delegates given
 * at construction, and disableCorrelation also honours the backend setting on the current exit
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Iterate through a list of exit call types that should have monitoring disabled.
 * 
 * 
 */
public class ExitCallMonitoringConfiguration implements IServicePropertyListener
{


  private static final IADLogger logger = ADLoggerFactory
      .getLogger("com.fenvetra.ExitCallMonitoringConfiguration");
  /**
   * Separator between custom exit point names inside a custom token; it is passed to
   * parseSeparatedString in getCustomExitPointNames.
   */
  private static final String CUSTOM_EXIT_CALL_NAME_SEPARFATOR = "|";
  /**
   * Alternate spellings accepted by the monitoring and snapshot readers. After uppercasing, a
   * token equal to either one is replaced by the WEB_SERVICE constant's name before lookup.
   */
  public static final String WEB_SERVICE_STRING_1 = "WEBSERVICE";
  public static final String WEB_SERVICE_STRING_2 = "WEB-SERVICE";
  /**
   * Property keys read by the constructor and matched in servicePropertyChanged; each key drives
   * exactly one reader.
   */
  public static final String DISABLE_APP_LEVEL_EXIT_CALL_MONITORING = "disable-app-level-exit-call-monitoring";
  public static final String DISABLE_EXIT_CALL_MONITORING = "disable-exit-call-metrics-for";
  public static final String DISABLE_EXIT_CALL_SNAPSHOTS = "disable-exit-call-snapshots-for";
  public static final String DISABLE_EXIT_CALL_CORRELATION = "disable-exit-call-correlation-for";


  /**
   * Starts true, and readAppLevelMonitorFlag resets it to true for an empty value, so app-level
   * exit call monitoring stays disabled unless the property parses to false.
   */
  private volatile boolean disableAppLevelExitCallMonitoring = true;

  /**
   * Metrics switches written by readMonitoringFlags. They are volatile so query threads see a
   * property update without locking. Several exit types share one flag; for example, JDBC and
   * ADODOTNET both use disableJDBCMonitoring.
   */
  private volatile boolean disableJDBCMonitoring = false;
  private volatile boolean disableJMSMonitoring = false;
  private volatile boolean disableWebServiceMonitoring = false;
  private volatile boolean disableHTTPMonitoring = false;
  private volatile boolean disableRMIMonitoring = false;
  private volatile boolean disableThriftMonitoring = false;
  private volatile boolean disableWCFMonitoring = false;
  private volatile boolean disableCustomMonitoringField = false;
  /**
   * Custom exit point names whose metrics are off. Each reader run assigns a new set rather than
   * changing this one in place.
   */
  private volatile Set<String> disableCustomMonitoringTypes = new HashSet<String>();

  private volatile boolean disableJDBCSnapshots = false;
  private volatile boolean disableJMSSnapshots = false;
  private volatile boolean disableWebServiceSnapshots = false;
  private volatile boolean disableHTTPSnapshots = false;
  private volatile boolean disableRMISnapshots = false;
  private volatile boolean disableThriftSnapshots = false;
  private volatile boolean disableWCFSnapshots = false;
  private volatile boolean disableCustomSnapshotsField = false;
  private volatile Set<String> disableCustomSnapshotsTypes = new HashSet<String>();

  /**
   * There is no JDBC or web service flag in this group, so disableCorrelation reaches its default
   * branch for those types.
   */
  private volatile boolean disableJMSCorrelation = false;
  private volatile boolean disableHTTPCorrelation = false;
  private volatile boolean disableRMICorrelation = false;
  private volatile boolean disableThriftCorrelation = false;
  private volatile boolean disableWCFCorrelation = false;
  private volatile boolean disableCustomCorrelationField = false;
  private volatile Set<String> disableCustomCorrelationTypes = new HashSet<String>();

  /**
   * Indexed by TransactionExitPointType ordinal. A null slot means there is no delegate for that
   * type.
   */
  private IExitPointDelegate[] exitPointDelegates;
  /**
   * Delegates for custom exit points, keyed by exit point name.
   */
  private ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates;

  /**
   * props must be non-null. An absent key yields null, which is handed to its reader like any
   * other value. The delegate array and map are stored as given, not copied.
   */
  public ExitCallMonitoringConfiguration(Map<String, String> props,
      IExitPointDelegate[] exitPointDelegates, ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates) {
    String appLevelMonitoringProperty = props.get(DISABLE_APP_LEVEL_EXIT_CALL_MONITORING);
    readAppLevelMonitorFlag(appLevelMonitoringProperty);

    String monitoringProperty = props.get(DISABLE_EXIT_CALL_MONITORING);
    readMonitoringFlags(monitoringProperty);

    String snapshotsProperty = props.get(DISABLE_EXIT_CALL_SNAPSHOTS);
    readSnapshotFlags(snapshotsProperty);

    String correlationProperty = props.get(DISABLE_EXIT_CALL_CORRELATION);
    readCorrelationFlags(correlationProperty);

    this.exitPointDelegates = exitPointDelegates;
    this.genericExitPointDelegates = genericExitPointDelegates;
  }

  public boolean isDisabledInExitPointDelegate(TransactionExitPointType exitType) {
    // The array must be longer than the ordinal of every type that is queried, or this throws
    // ArrayIndexOutOfBoundsException.
    IExitPointDelegate delegate = this.exitPointDelegates[exitType.ordinal()];

    // A missing delegate counts as enabled; only a present delegate that reports itself disabled
    // makes this true.
    return (null != delegate && !delegate.isEnabled());
  }

  public boolean isDisabledInExitPointDelegateForCustom(String exitSubType) {
    // Looked up by the custom exit point name; a name with no entry gives no delegate and so
    // false.
    IExitPointDelegate delegate = this.genericExitPointDelegates.get(exitSubType);

    return (null != delegate && !delegate.isEnabled());
  }
  
  public boolean isAppLevelExitCallMonitoringDisabled() {
	  return this.disableAppLevelExitCallMonitoring;
  }

  public boolean disableCustomMonitoring(String exitPointName) {
    // Exact, case-sensitive match against the names taken from the last custom token in the
    // metrics property.
    return disableCustomMonitoringTypes.contains(exitPointName);
  }

  /**
   * A set property flag short-circuits the delegate lookup; otherwise the delegate decides. For
   * example, an MSMQ call returns true if disableJMSMonitoring is set, else whether the MSMQ slot
   * holds a disabled delegate.
   */
  public boolean disableMonitoring(TransactionExitPointType exitType, String exitPointName) {
    switch (exitType) {
      case JDBC:
      case ADODOTNET:
        return disableJDBCMonitoring || this.isDisabledInExitPointDelegate(exitType);
      case WEB_SERVICE:
        return disableWebServiceMonitoring || this.isDisabledInExitPointDelegate(exitType);
      case JMS:
      case DOTNETMessaging:
      case MQ:
      case MSMQ:
        return disableJMSMonitoring || this.isDisabledInExitPointDelegate(exitType);
      case HTTP:
        return disableHTTPMonitoring || this.isDisabledInExitPointDelegate(exitType);
      case RMI:
      case DOTNETRemoting:
        return disableRMIMonitoring || this.isDisabledInExitPointDelegate(exitType);
      case THRIFT:
        return disableThriftMonitoring || this.isDisabledInExitPointDelegate(exitType);

      case WCF:
        return disableWCFMonitoring || this.isDisabledInExitPointDelegate(exitType);
      case CUSTOM:
      case CUSTOM_ASYNC:
        // Custom types consult the generic delegate map by exit point name instead of the
        // ordinal-indexed array.
        return disableCustomMonitoringField || this.isDisabledInExitPointDelegateForCustom(exitPointName);

      default:
        // Exit types not listed here are never disabled by this method.
        return false;
    }
  }

  public boolean disableCustomSnapshots(String exitPointName) {
    return disableCustomSnapshotsTypes.contains(exitPointName);
  }

  /**
   * Unlike disableMonitoring, this reads only property flags; no delegate is consulted.
   */
  public boolean disableSnapshots(TransactionExitPointType exitType, String exitPointName) {
    switch (exitType) {
      case JDBC:
      case ADODOTNET:
        return disableJDBCSnapshots;
      case WEB_SERVICE:
        return disableWebServiceSnapshots;
      case JMS:
      case DOTNETMessaging:
      case MSMQ:
        return disableJMSSnapshots;
      case HTTP:
        return disableHTTPSnapshots;
      case RMI:
      case DOTNETRemoting:
        return disableRMISnapshots;
      case THRIFT:
        return disableThriftSnapshots;

      case WCF:
        return disableWCFSnapshots;
      case CUSTOM:
      case CUSTOM_ASYNC:
        // A custom call is excluded if all custom snapshots are off or if its name is in the
        // custom snapshot set.
        return disableCustomSnapshotsField || disableCustomSnapshots(exitPointName);

      default:
        return false;
    }
  }

  public boolean disableCustomCorrelation(String exitPointName) {
    return disableCustomCorrelationTypes.contains(exitPointName);
  }

  public boolean disableCorrelation(TransactionExitPointType exitType, String exitPointName, CurrentExitCall currentExitCall) {
    // A correlation veto from the backend config wins over every property flag. A null current
    // exit call skips this check, leaving the decision to the flags.
    if (currentExitCall != null && !currentExitCall.isCorrelationEnabledByBackendConfig()) {
      return true;
    }
    switch (exitType) {
      case JMS:
      case DOTNETMessaging:
      case MSMQ:
        return disableJMSCorrelation;
      case HTTP:
        return disableHTTPCorrelation;
      case RMI:
      case DOTNETRemoting:
        return disableRMICorrelation;
      case THRIFT:
        return disableThriftCorrelation;
      case WCF:
        return disableWCFCorrelation;
      case CUSTOM:
      case CUSTOM_ASYNC:
        return disableCustomCorrelationField || disableCustomCorrelation(exitPointName);

      default:
        // JDBC, WEB_SERVICE and any unlisted types have no correlation flag, so they return false
        // here.
        return false;
    }
  }

  @Override
  public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
    logger.info("Received property update for [" + propertyName + "], value[" + newPropertyValue + "]");

    if (propertyName.equals(DISABLE_EXIT_CALL_MONITORING)) {
      readMonitoringFlags(newPropertyValue);
    } else if (propertyName.equals(DISABLE_EXIT_CALL_SNAPSHOTS)) {
      readSnapshotFlags(newPropertyValue);
    } else if (propertyName.equals(DISABLE_EXIT_CALL_CORRELATION)) {
      readCorrelationFlags(newPropertyValue);
    } else if (propertyName.equals(DISABLE_APP_LEVEL_EXIT_CALL_MONITORING)) {
    	readAppLevelMonitorFlag(newPropertyValue);
    }
  }

  /**
   * Tokens are split on commas and trimmed. A token starting with the custom prefix supplies
   * custom names. Any other token is uppercased, resolved to an exit type and mapped onto the flag
   * shared by its family.
   */
  private void readCorrelationFlags(String monitoringProperty) {
    disableJMSCorrelation = false;
    disableHTTPCorrelation = false;
    disableRMICorrelation = false;
    disableThriftCorrelation = false;
    disableWCFCorrelation = false;
    disableCustomCorrelationField = false;
    // Replaced with a new empty set rather than cleared, so a value without a custom token drops
    // the earlier names.
    this.disableCustomCorrelationTypes = CollectionHelper.emptySerializableSet();

    if (StringOperations.isEmpty(monitoringProperty))
      return;

    IStringTokenizer st = StringOperations.createStringTokenizer(monitoringProperty, ",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();

      try {

        // The prefix test runs before uppercasing, so the prefix must match case exactly and the
        // custom names keep their case.
        if (token.startsWith(CUSTOM_EXIT_INITIAL)) {

          // special case for custom exit calls with custom name
          List<String> customExitPointNames = getCustomExitPointNames(token);
          // The set is filled completely before the single assignment, so query threads never see
          // a half-filled set. A later custom token in the same value replaces these names rather
          // than adding to them.
          Set<String> disableCustomCorrelationTemp = new HashSet<String>(customExitPointNames.size());
          for (String customExitPointName : customExitPointNames) {
            disableCustomCorrelationTemp.add(customExitPointName);
          }
          disableCustomCorrelationTypes = disableCustomCorrelationTemp;
          logger.info("Custom Exit call Correlation disabled for " + disableCustomCorrelationTypes);
          continue;
        }

        // Uppercasing with the English locale keeps results independent of the JVM default locale;
        // a Turkish default, for example, would map 'i' to a dotted capital.
        token = StringOperations.toUppercaseEnglishLocale(token);

        TransactionExitPointType exitType = getExitPointFromToken(token);
        logger.info(EnumHelper.getName(exitType, exitType) + " exit call Correlation is disabled, outgoing calls will not be correlated");

        // DOTNETMessaging and MSMQ share the JMS flag, and DOTNETRemoting shares the RMI flag.
        switch (exitType) {
          case JMS:
          case DOTNETMessaging:
          case MSMQ:
            disableJMSCorrelation = true;
            break;
          case HTTP:
            disableHTTPCorrelation = true;
            break;
          case RMI:
          case DOTNETRemoting:
            disableRMICorrelation = true;
            break;
          case THRIFT:
            disableThriftCorrelation = true;
            break;
          case WCF:
            disableWCFCorrelation = true;
            break;
          case CUSTOM:
            disableCustomCorrelationField = true;
            break;
          // Resolved types that have no correlation flag, such as JDBC, are logged and ignored.
          default:
            logger.info("Invalid configuration specified for exit call correlation flag " + token);
            break;
        }
      } catch (Exception e) {
        logger.warn("Invalid configuration specified for exit call correlation flag " + token);
        continue;
      }
    }
  }

  /**
   * Resolution of an uppercased token is left to EnumHelper.getEnum; any exception it raises is
   * absorbed by the callers' catch blocks.
   */
  private static TransactionExitPointType getExitPointFromToken(String token) {
    TransactionExitPointType exitType = (TransactionExitPointType) EnumHelper.getEnum(TransactionExitPointType.class, token);
    return exitType;
  }

  /**
   * Skips the CUSTOM constant's name plus one character for the colon, then splits the rest on
   * '|'. Example: if that name is N, the token 'N:a|b' leaves 'a|b', which gives the names 'a' and
   * 'b'.
   */
  private List<String> getCustomExitPointNames(String name) {
    String exitPointName = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM);
    String names = name.substring(exitPointName.length() + 1);
    return StringOperations.parseSeparatedString(names, CUSTOM_EXIT_CALL_NAME_SEPARFATOR);
  }

  /**
   * Marks a token that carries custom exit point names: the CUSTOM constant's name followed by a
   * colon. It is used only by instance methods, so declaring it here does not affect class
   * initialization.
   */
  private static final String CUSTOM_EXIT_INITIAL = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM)
      + ":";

  /**
   * An empty value keeps the default of true. Otherwise Boolean.parseBoolean applies, so only
   * 'true' in any letter case disables app-level monitoring, while 'yes' or '1' yield false and
   * enable it.
   */
  private void readAppLevelMonitorFlag(String monitoringPropValue) {
	this.disableAppLevelExitCallMonitoring = true;

	if (StringOperations.isEmpty(monitoringPropValue)) {
	  return;
    }
	
	this.disableAppLevelExitCallMonitoring = Boolean.parseBoolean(monitoringPropValue);
  }

  /**
   * Like the other readers, this resets the custom flag and the custom name set first, so a new
   * value fully replaces the old one.
   */
  private void readMonitoringFlags(String monitoringProperty) {
    disableJDBCMonitoring = false;
    disableWebServiceMonitoring = false;
    disableJMSMonitoring = false;
    disableHTTPMonitoring = false;
    disableRMIMonitoring = false;
    disableThriftMonitoring = false;
    disableWCFMonitoring = false;
    disableCustomMonitoringField = false;
    this.disableCustomMonitoringTypes = CollectionHelper.emptySerializableSet();

    if (StringOperations.isEmpty(monitoringProperty))
      return;

    IStringTokenizer st = StringOperations.createStringTokenizer(monitoringProperty, ",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();

      try {

        // Same custom-name handling as the correlation reader: the names replace the whole set.
        if (token.startsWith(CUSTOM_EXIT_INITIAL)) {

          // special case for custom exit calls with custom name
          List<String> customExitPointNames = getCustomExitPointNames(token);
          // Built fully, then published with one write to the volatile field.
          Set<String> disableCustomMonitoringTemp = new HashSet<String>(customExitPointNames.size());
          for (String customExitPointName : customExitPointNames) {
            disableCustomMonitoringTemp.add(customExitPointName);
          }
          disableCustomMonitoringTypes = disableCustomMonitoringTemp;
          logger.info("Custom Exit call Monitoring disabled for " + disableCustomMonitoringTypes);
          continue;
        }

        token = StringOperations.toUppercaseEnglishLocale(token);

        if (token.equals(WEB_SERVICE_STRING_1) || token.equals(WEB_SERVICE_STRING_2))
          token = EnumHelper.getNameForEnumConstant(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);

        TransactionExitPointType exitType = getExitPointFromToken(token);
        logger.info(EnumHelper.getName(exitType, exitType)
            + " exit call Monitoring is disabled,no average data will be reported for calls");

        // ADODOTNET folds into the JDBC flag, and DOTNETMessaging and MSMQ fold into the JMS flag.
        switch (exitType) {
          case JDBC:
          case ADODOTNET:
            disableJDBCMonitoring = true;
            break;
          case WEB_SERVICE:
            disableWebServiceMonitoring = true;
            break;
          case JMS:
          case DOTNETMessaging:
          case MSMQ:
            disableJMSMonitoring = true;
            break;
          case HTTP:
            disableHTTPMonitoring = true;
            break;
          case RMI:
            disableRMIMonitoring = true;
            break;
          case THRIFT:
            disableThriftMonitoring = true;
            break;
          case WCF:
            disableWCFMonitoring = true;
            break;
          case CUSTOM:
            disableCustomMonitoringField = true;
            break;
          default:
            logger.info("Invalid configuration specified for exit call monitoring flag " + token);
            break;
        }
      } catch (Exception e) {
        logger.warn("Invalid configuration specified for exit call monitoring flag " + token);
        continue;
      }
    }
  }

  /**
   * Same token rules as readMonitoringFlags, including the web service spellings; only the
   * snapshot flags and the custom snapshot names change.
   */
  private void readSnapshotFlags(String snapshotProperty) {
    disableJDBCSnapshots = false;
    disableWebServiceSnapshots = false;
    disableJMSSnapshots = false;
    disableHTTPSnapshots = false;
    disableRMISnapshots = false;
    disableThriftSnapshots = false;
    disableWCFSnapshots = false;
    disableCustomSnapshotsField = false;
    this.disableCustomSnapshotsTypes = CollectionHelper.emptySerializableSet();

    if (StringOperations.isEmpty(snapshotProperty))
      return;

    IStringTokenizer st = StringOperations.createStringTokenizer(snapshotProperty, ",");
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();

      try {

        if (token.startsWith(CUSTOM_EXIT_INITIAL)) {

          // special case for custom exit calls with custom name
          List<String> customExitPointNames = getCustomExitPointNames(token);
          Set<String> disableCustomSnapshotsTemp = new HashSet<String>(customExitPointNames.size());
          for (String customExitPointName : customExitPointNames) {
            disableCustomSnapshotsTemp.add(customExitPointName);
          }
          disableCustomSnapshotsTypes = disableCustomSnapshotsTemp;
          logger.info("Custom Exit call Snapshots disabled for " + disableCustomSnapshotsTypes);
          continue;
        }

        token = StringOperations.toUppercaseEnglishLocale(token);

        if (token.equals(WEB_SERVICE_STRING_1) || token.equals(WEB_SERVICE_STRING_2))
          token = EnumHelper.getNameForEnumConstant(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);

        TransactionExitPointType exitType = getExitPointFromToken(token);
        logger.info("No " + EnumHelper.getName(exitType, exitType) + " exit calls will be reported in snapshots");
        // DOTNETRemoting shares the RMI snapshot flag in this reader.
        switch (exitType) {
          case JDBC:
          case ADODOTNET:
            disableJDBCSnapshots = true;
            break;
          case WEB_SERVICE:
            disableWebServiceSnapshots = true;
            break;
          case JMS:
          case DOTNETMessaging:
          case MSMQ:
            disableJMSSnapshots = true;
            break;
          case HTTP:
            disableHTTPSnapshots = true;
            break;
          case RMI:
          case DOTNETRemoting:
            disableRMISnapshots = true;
            break;
          case THRIFT:
            disableThriftSnapshots = true;
            break;
          case WCF:
            disableWCFSnapshots = true;
            break;
          case CUSTOM:
            disableCustomSnapshotsField = true;
            break;
          default:
            logger.info("Invalid configuration specified for exit call snapshots flag " + token);
            break;
        }
      } catch (Exception e) {
        logger.warn("Invalid configuration specified for exit call snapshots flag " + token);
        continue;
      }
    }
  }

}
