/*
 * Applies call-graph settings to a shared `CallGraphFilteringConfig` from two sources. One is
 * named service properties, which the constructor also applies once from its string arguments. The
 * other is the application configuration carried by an agent configuration request. It keeps the
 * last-modified timestamp of the applied application configuration and writes it into outgoing
 * requests, or -1 when a full update is asked for.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.string.StringOperations;

public class CallGraphConfigHandler
    implements IServiceConfigListener, IServicePropertyListener {

  private static final IADLogger logger =
      ADLoggerFactory.getLogger("com.fenvetra.CONFIG.CallGraphConfigHandler");

  private final CallGraphFilteringConfig callGraphFilteringConfig;

  /**
   * Stays 0 until `serviceConfigChanged` receives a request that carries an application
   * configuration.
   */
  private long configTimeStamp;

  public CallGraphConfigHandler(CallGraphFilteringConfig callGraphFilteringConfig,
      String samplingRateMSecs, String showPkgInCG, String dontShowPkgInCG) {
    this.callGraphFilteringConfig = callGraphFilteringConfig;
    // Routing the start-up values through `servicePropertyChanged` means start-up and later
    // changes share one code path. Only three of the four handled property names are set here.
    initProperties(samplingRateMSecs, showPkgInCG, dontShowPkgInCG);
  }

  private
      void
      initProperties(String samplingRateMSecs, String showPkgInCG, String dontShowPkgInCG) {
    // `servicePropertyChanged` ignores the service name and dispatches on the property name alone.
    String _serviceName = "SnapshotService";
    servicePropertyChanged(_serviceName,
        "callgraph-granularity-in-ms", samplingRateMSecs);
    servicePropertyChanged(_serviceName, "show-packages", showPkgInCG);
    servicePropertyChanged(_serviceName,
        "dont-show-packages", dontShowPkgInCG);
  }

  public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
    if(appAgentConfigRequest.isFullConfigUpdateRequested()){
      // Sending -1 instead of the stored timestamp signals that a full configuration is requested.
      // The stored value is left untouched.
      appAgentConfigRequest.setApplicationConfigTimestamp(-1L);
      return;
    }
    appAgentConfigRequest.setApplicationConfigTimestamp(configTimeStamp);
  }

  public void servicePropertyChanged(String serviceName, String propertyName,
      String newPropertyValue) {
    // Logs every call, including names matched by no branch below. Those are otherwise ignored.
    logger.info("Call Graph Config Changed  " + propertyName + "  Value -" + newPropertyValue);
    // Names are matched exactly and case-sensitively.
    if (propertyName.equals("callgraph-granularity-in-ms")) {
      callGraphFilteringConfig.setOverrideSamplingRate(newPropertyValue);
    } else if (propertyName.equals("show-packages")) {
      callGraphFilteringConfig.resetAlwaysShowConfiguration(newPropertyValue);
    } else if (propertyName.equals("dont-show-packages")) {
      callGraphFilteringConfig.resetLocalExcludeConfiguration(newPropertyValue, true);
    } else if (propertyName.equals("monitored-app-is-controller")) {
      // Passes false as the default value for the parse.
      callGraphFilteringConfig.setMonitoredAppIsController(StringOperations.safeParseBoolean(newPropertyValue, false));
    }
  }

  public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
    ApplicationConfiguration applicationConfiguration = serviceConfigData.getApplicationConfiguration();
    // When the request carries no application configuration, neither the filter settings nor the
    // stored timestamp change.
    if(applicationConfiguration == null){
      //No application configuration in this request
      return;
    }

    CallGraphConfiguration callGraphConfiguration = applicationConfiguration.getCallGraphConfiguration();
    // The timestamp is recorded from the same object whose values are applied below, so later
    // requests report this configuration.
    configTimeStamp = applicationConfiguration.getLastModificationTimestamp();
    callGraphFilteringConfig.setSlaQuietTime(applicationConfiguration.getSnapshotQuietTimePostSLAFailureInMinutes());
    callGraphFilteringConfig.setSamplingInterval(callGraphConfiguration.getSamplingRateInMilliSeconds());
    callGraphFilteringConfig.setShowRawSQL(callGraphConfiguration.isRawSQL());
    callGraphFilteringConfig.setMinDurationForJDBCCalls(
        callGraphConfiguration.getMinDurationForJDBCCallsInMilliSeconds());
    // Uses different methods from the property path's `resetLocalExcludeConfiguration` and
    // `resetAlwaysShowConfiguration`, so controller-supplied lists and locally set package lists
    // are applied separately.
    callGraphFilteringConfig.resetExcludeConfiguration(callGraphConfiguration.getExcludedPackages());
    callGraphFilteringConfig.resetAlwaysShowPackages(callGraphConfiguration.getIncludedPackages());
  }


}
