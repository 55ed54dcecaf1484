/*
 * Identifies the backend an RMI call targets, using the server URL and discovery configurations
 * held in one static container shared by all instances. identifyBackendHost sets matchedConfig and
 * cacheKey, and generateIdentifyingProperties and generateDisplayName read them afterwards. When
 * the configuration list is the unchanged default RMI config, the URL alone serves as identity and
 * display name. Otherwise the matched configuration's naming options build the properties, cache
 * key and name, and getRuntimeValue supplies the URL for those options.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ABackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RMIBackendResolver extends ABackendResolver
{
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.RMIBackendResolver");
  RMIServerInfo rmiServerInfo = null;
  /**
   * The whole container is replaced by setDiscoveryConfigStatic; volatile makes a container set by
   * the configuring thread visible to threads resolving calls.
   */
  private static volatile AFastBackendResolver.DiscoveryConfigContainer discoveryConfigContainer = AFastBackendResolver.DEFAULT_DISCOVERY_CONTAINER;
  private AgentBackendDiscoveryConfig matchedConfig = null;
  private String cacheKey = null;
  /**
   * Option names used in this order for the friendly display name, paired by position with
   * optionPrefix, whose entries are both null.
   */
  private static final String[] orderedOptionList = { "Configuration Name", RMIExitCallConstants.URL.name() };
  private static final String[] optionPrefix = { null, null };

  public static void setDiscoveryConfigStatic(List<AgentBackendDiscoveryConfig> discoveryConfig, boolean initialize)
  {
    // The as-is flag is computed once here by comparing the new list with the default RMI config,
    // so later calls only read the flag.
    discoveryConfigContainer = new AFastBackendResolver.DiscoveryConfigContainer(initialize, discoveryConfig, ABackendResolver.isDefaultConfigAsIs(discoveryConfig, AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_RMI_CONFIG()));
  }

  public RMIBackendResolver(RMIServerInfo rmiServerInfo)
  {
    this.rmiServerInfo = rmiServerInfo;
  }

  public RMIBackendResolver(MethodExecutionEnvironment methodExecutionEnvironment, RMIServerInfo rmiServerInfo, CurrentExitCall exitCall) {
    super(methodExecutionEnvironment);

    this.rmiServerInfo = rmiServerInfo;
    // exitCall may be null and is then left alone.
    if (exitCall != null)
      exitCall.setExitPointContext(this.rmiServerInfo.getServerURL());
  }

  public boolean isInitialized()
  {
    return discoveryConfigContainer.isInitialized();
  }

  protected Map<String, String> generateIdentifyingProperties(CurrentExitCall exitCall) throws Exception
  {
    // In the default case the URL, cropped to 100 characters, is the only identifying property.
    if (discoveryConfigContainer.isDefaultConfigAsIs()) {
      Map<String, String> props = new HashMap<String, String>();
      props.put(RMIExitCallConstants.URL.name(), StringOperations.cropString(this.rmiServerInfo.getServerURL(), 100));
      return props;
    }
    if (this.matchedConfig != null) {
      // A fresh empty array sized to the default RMI config's naming options, one slot per option.
      String[] inputs = new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_RMI_CONFIG().getNamingOptions().length];
      return constructIdentifyingPropertiesMap(inputs, this.matchedConfig, exitCall, this.methodExecutionEnvironment.getInvokedObject());
    }
    // Reached when the config is not the default and identifyBackendHost has not set
    // matchedConfig.
    throw new IllegalStateException(" No config matched for RMI and we are trying to get identifying properties");
  }

  protected String generateDisplayName(Map<String, String> identifyingProperties, Map<String, String> metaData)
  {
    String displayName = null;

    // In the default case the display name is the full URL, not the cropped property value.
    if (discoveryConfigContainer.isDefaultConfigAsIs())
      return this.rmiServerInfo.getServerURL();
    if (this.matchedConfig != null) {
      // Without identifying properties the configuration's own name is used; with no matched
      // config the result stays null.
      if ((identifyingProperties != null) && (!identifyingProperties.isEmpty()))
        displayName = generateUserFriendlyBackendName(orderedOptionList, optionPrefix, identifyingProperties, this.matchedConfig);
      else {
        displayName = this.matchedConfig.getName();
      }
    }
    return displayName;
  }

  public HostInfo identifyBackendHost(CurrentExitCall exitCall)
  {
    // With a null or empty list a warning is logged and no host is reported, leaving cacheKey and
    // matchedConfig as they were.
    if ((discoveryConfigContainer.getDiscoveryConfig() == null) || (discoveryConfigContainer.getDiscoveryConfig().isEmpty()))
    {
      logger.warn("Illegal State : no configurations defined for " + exitCall.getExitType().name());
      return null;
    }
    // For the as-is default, the URL becomes the cache key and the list's first config is recorded
    // as matched; matchedConfig stays null, which the default branches never read.
    if (discoveryConfigContainer.isDefaultConfigAsIs()) {
      this.cacheKey = this.rmiServerInfo.getServerURL();
      exitCall.setMatchedConfig(discoveryConfigContainer.getDiscoveryConfig().get(0));
    }
    else
    {
      String[] inputs = new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_RMI_CONFIG().getNamingOptions().length];
      // The same inputs array and invoked object go to getMatchedConfig and then getCacheKey, and
      // the result, possibly null, is recorded on the exit call.
      this.matchedConfig = getMatchedConfig(discoveryConfigContainer.getDiscoveryConfig(), inputs, exitCall, this.methodExecutionEnvironment.getInvokedObject());

      this.cacheKey = getCacheKey(this.matchedConfig, inputs, exitCall, this.methodExecutionEnvironment.getInvokedObject());

      exitCall.setMatchedConfig(this.matchedConfig);
    }

    // The lookup is keyed by whichever cache key was chosen above.
    return getBackendInfo(exitCall, this.cacheKey);
  }

  protected TransactionExitPointType getExitPointType()
  {
    return TransactionExitPointType.RMI;
  }

  public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
    // Only the URL option is supported, and an empty URL yields the text APP_NULL. Any other
    // option is logged at debug level and rejected with IllegalStateException.
    if (bio.getName().equals("URL")) {
      String url = this.rmiServerInfo.getServerURL();
      return !StringOperations.isEmpty(url) ? url : "APP_NULL";
    }
    logger.debug(" Runtime value of a non supported RMI Backend Identity Option requested. " + bio.getName());
    throw new IllegalStateException(" Trying to get value of a property " + bio.getName() + " which is not supported for RMI backend.");
  }
}
