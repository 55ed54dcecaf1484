/*
 * Holds the agent's disabled data-capture features as six flags on one shared instance, set once
 * from a comma-separated property value and then used to strip matching settings out of
 * configuration responses. propertyChanged parses the value on its first call and marks the
 * instance initialized, and later calls are ignored until restart. filterConfiguration does
 * nothing before that first call. After it, the method edits the response in place: node
 * properties, the call graph raw SQL switch, snapshot data gatherers, custom exit point gatherers
 * and info point gatherers, each only when its flag is set.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.commonservices.IPropertyChangeListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SecurityConfig implements IPropertyChangeListener {

	public static final String DISABLED_FEATURES = "disabled-features";
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SecurityConfig");

	private static final SecurityConfig _instance = new SecurityConfig();
	/**
	 * Set to true by the first propertyChanged call, whatever the value was. From then on, further
	 * property changes are ignored and filterConfiguration starts acting.
	 */
	private boolean initialized = false;

	public static final SecurityConfig getInstance() {
		return _instance;

	}

	/**
	 * True means the feature is disabled. All flags start false, so nothing is filtered until a
	 * property value has been processed.
	 */
	boolean logRequestPayloadDisabled = false;
	boolean rawSQLCaptureDisabled = false;
	boolean customExitSnapDataDisabled = false;
	boolean methodInvocationDataGathererDisabled = false;
	boolean httpDataGathererDisabled = false;
	boolean infoPointsDisabled = false;

	/**
	 * Sets all six flags to one value. propertyChanged uses false as the starting point before
	 * applying individual keys, and true for ALL.
	 */
	private void reset(boolean disable) {
		logRequestPayloadDisabled = disable;
		rawSQLCaptureDisabled = disable;
		customExitSnapDataDisabled = disable;
		methodInvocationDataGathererDisabled = disable;
		httpDataGathererDisabled = disable;
		infoPointsDisabled = disable;
	}

	public boolean isLogRequestPayloadDisabled() {
		return logRequestPayloadDisabled;
	}

	public boolean isRawSQLCaptureDisabled() {
		return rawSQLCaptureDisabled;
	}

	public boolean isCustomExitSnapDataDisabled() {
		return customExitSnapDataDisabled;
	}

	public boolean isMethodInvocationDataGathererDisabled() {
		return methodInvocationDataGathererDisabled;
	}

	public boolean isHttpDataGathererDisabled() {
		return httpDataGathererDisabled;
	}

	public boolean isInfoPointsDisabled() {
		return infoPointsDisabled;
	}

	/**
	 * The method is synchronized, so of two concurrent calls only the first parses the value and
	 * the second finds initialized already set.
	 */
	@Override
	public synchronized void propertyChanged(String propertyName, String newPropertyValue) {
		if (initialized) {
			logger.debug("Changing of " + propertyName + " is not dynamic. Needs a restart");
			return;
		}

		logger.info("Processing security properties [" + propertyName + "] = [" + newPropertyValue + "]");
		// Upper-casing with an English locale lets lowercase keys such as raw_sql match. Splitting
		// into a set drops duplicate keys.
		Set<String> set = StringOperations.parseCommaSeparatedStringAsSet(StringOperations.toUppercaseEnglishLocale(newPropertyValue));
		// NONE is checked before ALL, so a value such as NONE,ALL leaves every feature enabled. An
		// empty value does the same.
		if (set.isEmpty() || set.contains("NONE")) {
			_instance.reset(false);
		}
		else if (set.contains("ALL")) {
			_instance.reset(true);
		} else {
			// All flags are cleared first so only the listed keys end up disabled. Example:
			// raw_sql,info_point becomes RAW_SQL and INFO_POINT, which sets rawSQLCaptureDisabled
			// and infoPointsDisabled and leaves the other four false.
			_instance.reset(false);
			for (String value : set) {
				String valueTrim = value.trim();
				if (valueTrim.equals("LOG_PAYLOAD")) {
					logRequestPayloadDisabled = true;
				} else if (valueTrim.equals("RAW_SQL")) {
					rawSQLCaptureDisabled = true;
				} else if (valueTrim.equals("CUSTOM_EXIT_SNAP_DATA")) {
					customExitSnapDataDisabled = true;
				} else if (valueTrim.equals("METHOD_INV_DATA_COLLECTOR")) {
					methodInvocationDataGathererDisabled = true;
				} else if (valueTrim.equals("HTTP_DATA_COLLECTOR")) {
					httpDataGathererDisabled = true;
				} else if (valueTrim.equals("INFO_POINT")) {
					infoPointsDisabled = true;
				} else {
					// An unknown key only logs a warning; valid keys in the same value still
					// apply.
					logger.warn("Invalid key [" + valueTrim + "] in property " + propertyName + " - ignored.");
				}
			}

		}
		logger.info(_instance.toString());
		initialized = true;
	}

	@Override
	public String toString() {
		return "SecurityConfig {" +
				"logRequestPayloadDisabled=" + logRequestPayloadDisabled +
				", rawSQLCaptureDisabled=" + rawSQLCaptureDisabled +
				", customExitSnapDataDisabled=" + customExitSnapDataDisabled +
				", methodInvocationDataGathererDisabled=" + methodInvocationDataGathererDisabled +
				", httpDataGathererDisabled=" + httpDataGathererDisabled +
				", infoPointsDisabled=" + infoPointsDisabled +
				" }";
	}

    public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Each section is null-checked at every level, so parts missing from the response are skipped.
	 * Any exception is logged and swallowed, which leaves sections already processed changed and
	 * later ones untouched.
	 */
	public void filterConfiguration(IAppAgentConfigurationRequest configResponse) {
		try {

			if (!isInitialized()) {
				logger.debug("SecurityConfig: not initialized");
				return;
			}

			// node properties
			if (isRawSQLCaptureDisabled() || isLogRequestPayloadDisabled()) {
				NodeProperties nodeProperties = configResponse.getNodeProperties();
				if (nodeProperties != null) {
					// The pairs are copied into a map so keys can be looked up and overwritten. If
					// a name appears twice, the later value wins and only one pair survives.
					Map<String, String> nameValueMap = new HashMap<String, String>();
					if (nodeProperties.getNameValuePairs() != null) {
						for (NameValuePair nameValuePair : nodeProperties.getNameValuePairs()) {
							nameValueMap.put(nameValuePair.getName(), nameValuePair.getValue());
						}
					}
					// API names
					String logReqPayload = nameValueMap.get("log-request-payload");
					// Only an entry that already exists is forced to false; an absent key is not
					// added.
					if (isLogRequestPayloadDisabled() && logReqPayload != null && !logReqPayload.equals("false")) {
						logger.info("Reset node property log-request-payload to false");
						nameValueMap.put("log-request-payload", "false");
					}
					String captureRawSQL = nameValueMap.get("capture-raw-sql");
					if (isRawSQLCaptureDisabled() && captureRawSQL != null && !captureRawSQL.equals("false")) {
						logger.info("Reset node property capture-raw-sql to false");						
						nameValueMap.put("capture-raw-sql", "false");
					}					
					
					// The array is rebuilt whenever either flag is set, even if no value changed.
					// The pairs then come back in HashMap iteration order, not their original
					// order.
					NameValuePair[] newList = new NameValuePair[nameValueMap.size()];
					int count = 0;
					for (String key : nameValueMap.keySet()) {
						newList[count++] = new NameValuePair(key, nameValueMap.get(key));
					}
					nodeProperties.setNameValuePairs(newList);
				}
			}

			// raw SQL data
			if (isRawSQLCaptureDisabled()) {
				// auto instrumentation configuration
				ApplicationConfiguration applicationConfiguration = configResponse.getApplicationConfiguration();
				if (applicationConfiguration != null) {
					CallGraphConfiguration callGraphConfiguration = applicationConfiguration.getCallGraphConfiguration();
					if (callGraphConfiguration != null) {
						logger.info("Disabled raw sql collection");
						// Raw SQL is switched off in the call graph settings as well as in the
						// node property.
						callGraphConfiguration.setRawSQL(false);
					}
				}
			}

			// snapshot data gatherer
			if (isHttpDataGathererDisabled() || isMethodInvocationDataGathererDisabled()) {
				DataGathererConfigs gathererConfig = configResponse.getDataGathererConfigurations();
				if (gathererConfig != null) {
					Collection<ADataGathererConfig> gatherers = gathererConfig.getDataGathererConfigs();
					// Gatherers of other types are kept. Example: with only the HTTP flag set, a
					// list of one HTTP and two POJO gatherers becomes the two POJO gatherers.
					ArrayList<ADataGathererConfig> newList = new ArrayList<ADataGathererConfig>();
					if (gatherers != null) {
						for (ADataGathererConfig gatherer : gatherers) {
							if ((gatherer instanceof HTTPRequestDataGathererConfig) && isHttpDataGathererDisabled()) {
								logger.info("Disabled http data collector: " + gatherer.getName());
								continue;
							} else if ((gatherer instanceof POJODataGathererConfig) && isMethodInvocationDataGathererDisabled()) {
								logger.info("Disabled method invocation data collector: " + gatherer.getName());
								continue;
							}
							newList.add(gatherer);
						}
						// The list is replaced only when the response had one; a null list stays
						// null.
						gathererConfig.setDataGathererConfigs(newList);
					}
				}
			}

			if (isCustomExitSnapDataDisabled()) {
				// custom exit point
				if (configResponse.getCustomExitPointDefinitons() != null) {
					logger.info("Disabling snapshot data collection from custom exit points");
					Collection<CustomExitPointDefinition> definitions = configResponse.getCustomExitPointDefinitons().getDefinitions();
					if (definitions != null) {
						for (CustomExitPointDefinition definition : definitions) {
							// Each definition is kept. Only its instrumentation point's gatherer
							// configurations are set, with an empty argument list.
							definition.getInstrumentationPoint().setDataGathererConfigurations();
						}
					}
				}
			}

			if (isInfoPointsDisabled()) {
				InfoPointGathererConfigs infoPointConfigs = configResponse.getInfoPointGathererConfigurations();
				if (infoPointConfigs != null) {
					logger.info("Disabling information points");
					// The container stays in place and its gatherer list becomes empty.
					infoPointConfigs.setInfoPointGathererConfigs(new ArrayList<>());
				}
			}
		} catch (Exception e) {
			logger.warn("Error applying security features", e);
		}
	}
}
