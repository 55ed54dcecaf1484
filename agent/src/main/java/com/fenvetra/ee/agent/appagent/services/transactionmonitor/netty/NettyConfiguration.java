package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Configuration holder class for netty related instrumentation. By default this
 * is enabled. The individual rule sets needed for this instrumentation are also
 * added and removed whenever there's a update request for the configuration.
 *
 */
@Singleton
public class NettyConfiguration implements IServicePropertyListener {

  /**
   * Class specific Adlogger instance.
   */
  private static IADLogger logger = ADLoggerFactory
	      .getLogger("com.fenvetra.servlet.NettyConfiguration");

  /**
   * Name of the property controlling enablement of netty instrumentation
   * via agent properties.
   */
  private static final String NETTY_ENABLED = "netty-enabled";

  /**
   * Value that enables this instrumentation by default.
   */
  private static final boolean DEFAULT_ENABLED_STATE = true;

  /**
   * Configuration holder variable
   */
  // volatile marker to take into consideration agent property changes
  private volatile boolean enabled = DEFAULT_ENABLED_STATE;

  // if service properties changed, then ignore the changes coming from marker interceptor
  private volatile boolean hasServicePropertyChanged = false;

  /**
   * These appliers add the netty rule sets when the flag is true and remove them when it is false.
   */
  private final NettyV3RuleApplier nettyV3RuleApplier;
  private final NettyV4EntryRuleApplier nettyV4EntryRuleApplier;
  private final NettyV4ExitRuleApplier nettyV4ExitRuleApplier;

  /**
   * Constructor used by Dagger2 for injection.
   * @param nettyV3RuleApplier {@link NettyV3RuleApplier} instance used to add
   *     netty v3 rules when this instrumentation is enabled and remove them
   *     if the instrumentation is disabled at a later date.
   * @param nettyV4EntryRuleApplier {@link NettyV4EntryRuleApplier} instance used to add
   *     netty v4 entry rules when this instrumentation is enabled and remove them
   *     if the instrumentation is disabled at a later date.
   * @param nettyV4ExitRuleApplier {@link NettyV4ExitRuleApplier} instance used to add
   *     netty v4 exit rules when this instrumentation is enabled and remove them
   *     if the instrumentation is disabled at a later date.
   */
  @Inject
  public NettyConfiguration(NettyV3RuleApplier nettyV3RuleApplier,
          NettyV4EntryRuleApplier nettyV4EntryRuleApplier,
          NettyV4ExitRuleApplier nettyV4ExitRuleApplier){
    this.nettyV3RuleApplier = nettyV3RuleApplier;
    this.nettyV4EntryRuleApplier = nettyV4EntryRuleApplier;
    this.nettyV4ExitRuleApplier = nettyV4ExitRuleApplier;
  }

  /**
   * Method used to register the listener to the configuration manager.
   * @param configManager the {@link IConfigManager} instance that manages
   *     agent property updates through controller.
   */
  public void registerConfigProperties(IConfigManager configManager) {
    // Registers this object as the listener for the netty-enabled property under the name
    // NettyConfiguration.
    configManager.registerConfigPropertyChangeListener("NettyConfiguration",
            NETTY_ENABLED, this);
  }

  /* (non-Javadoc)
   * Method invoked when there is a update for netty-enabled property.
   * @see com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener#servicePropertyChanged(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
    // A missing or unparsable value falls back to true, so netty stays enabled unless the property
    // clearly says false.
    boolean isEnabled = StringOperations.safeParseBoolean(newPropertyValue, true);
    // This flag is set even when the value does not change. From then on enableNetty and
    // disableNetty do nothing, so the node property wins over the marker interceptor.
    hasServicePropertyChanged = true;
    // Rules are only re-applied on a real state change, so repeated updates with the same value
    // cost nothing.
    if (enabled != isEnabled) {
      logger.info("Setting netty-enabled to " + isEnabled);
      changeNettyConfiguration(isEnabled); //could be true or false
    }
  }

  /**
   * Exposes current state of Netty instrumentation.
   *
   * @return the current state of Netty instrumentation.
   */
  public boolean isEnabled() {
    // The field is volatile, so readers on other threads see the latest value set by a property
    // change or the marker.
    return this.enabled;
  }

  /**
   * Method used to disable netty instrumentation if the configuration property
   * is not overriding this instrumentation policy.
   */
  public void disableNetty() {
    // Skip if the node property has already set the configuration
    if (!hasServicePropertyChanged) {
      // Runs even when netty is already disabled, so the remove calls on the rule appliers may
      // repeat.
      logger.info("Disabling netty rules.");

      //invoke the change call
      changeNettyConfiguration(false);
    } else {
      logger.info("Netty configuration is changed by virtue of node property and hence won't be disabled.");
    }
  }

  /**
   * Method used to enable netty instrumentation if the configuration property
   * is not overriding this instrumentation policy.
   */
  public void enableNetty() {
    // Skipped once a node property has been seen, whatever that property's value was.
    if (!hasServicePropertyChanged) {
      logger.info("Enabling netty rules.");

      //invoke the change call
      changeNettyConfiguration(true);
    } else {
      logger.info("Netty configuration is changed by virtue of node property and hence won't be enabled.");
    }
  }

  /**
   * Internal one stop method for updating the netty instrumentation configuration.
   *
   * This method adds or removes the netty rules in the agent's rule set.
   *
   * @param isEnabled the desired state of netty instrumentation.
   */
  private void changeNettyConfiguration(boolean isEnabled) {
    //change the value in configuration
    enabled = isEnabled;

    //change the Netty rules value
    nettyV3RuleApplier.addOrRemoveNettyV3Rules(enabled);
    // The three appliers run in sequence with no rollback. If one throws, enabled has already
    // changed while later rule sets stay as they were.
    nettyV4EntryRuleApplier.addOrRemoveNettyV4EntryRules(enabled);
    nettyV4ExitRuleApplier.addOrRemoveNettyV4ExitRules(enabled);
  }

}
