package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchTypeHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.InjectionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.version.AgentVersion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as a node property listener so the annotated setter for async2 context lookup is
 * driven by node properties, while the string properties arrive through servicePropertyChanged.
 */
@NodePropertyListener(id = "AgentEUMConfiguration")
public class AgentEUMConfiguration implements IServicePropertyListener,
		IServiceConfigListener {

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.eum.EUMConfig");

	/**
	 * Single shared instance; init registers this instance with the config manager, so every
	 * listener callback lands on it and the static state it writes is seen by all callers.
	 */
	private static final AgentEUMConfiguration instance = new AgentEUMConfiguration();

	public static AgentEUMConfiguration getInstance() {
		return instance;
	}

	// debug is a non-final property and can be changed dynamically after the
	// agent startup.
	public static boolean debug = SystemUtils
			.getProperty("appdynamics.eum.debug") != null;

	// Whether the EUM feature is enabled in the controller. This boolean should
	// be referenced only during configuration update.
	// Otherwise, consider using "isEnabled".
	private static boolean enabledByConfig = false;

	private static final boolean ENABLED_BY_NODE_PROPERTY_DEFAULT = true;

	// Whether the EUM feature is disabled by the node property. When it is set
	// to false, the EUM feature won't be enabled. This boolean
	// should be referenced only during configuration update.
	// Otherwise, consider using "isEnabled".
	private static boolean enabledByNodeProperty = ENABLED_BY_NODE_PROPERTY_DEFAULT;

	// Whether the EUM feature is enabled or not. This flag combines the
	// two enable flags: enabledByConfig and enabledByNodeProperty.
	private static boolean enabled = false;

	// whether btHeaderInjection is enabled or not
	private static boolean btHeaderInjectionEnabled = false;

	// whether btHeaderInjection is enabled or not
	// this is for the safe agent
	private static boolean btHeaderInjectionForSafeAgentEnabled = false;

	// whether cookie consent is required and should be set for the application
	private static volatile boolean cookieConsentRequired = false;

	// whether enable cookie or not, default is yes
	private static volatile boolean enableCookie = true;

	// whether enable user agent filtering or not
	private static volatile boolean enableUserAgentFiltering = true;

	// define whether to add xhr headers, default is no
	private static volatile boolean addXHRHeaders = false;

	/**
	 * Fallback list, used both at startup and whenever the configured whitelist parses to null or
	 * empty.
	 */
	private final static String[] userAgentWhiteListDefault = new String[] {
			"Mozilla", "Opera", "WebKit", "Nokia" };
	// current user agent white list
	private static volatile List<String> userAgentWhiteList = CollectionHelper
			.asList(userAgentWhiteListDefault);

	/**
	 * Sent back to the controller as the last applied config time, so only newer configurations
	 * are requested.
	 */
	private static long configTimeStamp;
	// Config data
	private static String injectedJSTemplate; // for injected html files
	private static String appKey;

	private static String beaconHostName; // for sending beacon

	private static String adrumExtensionUrlTemplate;
	private static String geoResolverHostName;
	private static String eumSendImageBeacon = "false";
	private static String globalAccountName;
	private static String injectedJS; // Generated from the template

	// Delegates the EUM rules to the instrumentation rules
	private static EUMRuleApplier eumRuleApplier;

	private static ServletMatchRule[] excludeRules;
	private static ServletMatchRule[] includeRules;

	public static final ServletMatcher SERVLET_MATCHER = new ServletMatcher(
			null);

	private static ServletMatchRule[] btExcludeRules;
	private static ServletMatchRule[] btIncludeRules;

	// "Automatic header extraction and injection" flag
	private static volatile boolean automatic = false;

	// Attribute injection feature
	private static EUMAttributeInjectionConfig attributeInjectionSet = new EUMAttributeInjectionConfig();

	// Agent version used for the EUM JS, overridable by a system property
	String getAgentVersion() {
		// The property, when present, replaces the agent's own version wholesale; no parsing or
		// validation is applied to it.
		AgentVersion aVersion = new AgentVersion(AgentProperties.getInstance().getVersion());
		return SystemUtils.getProperty("appdynamics.eum.js.version", aVersion.toString());
	}

	public void init(IConfigManager configManager,
			EUMRuleApplier eumRuleApplier) {
		// Listen to properties
		configManager.registerConfigPropertyChangeListener(
				"TransactionMonitoringService", new String[] {
						"enable-eum",
						"enable-eum-debug",
						"enable-eum-cookie",
						"cookie-consent-required",
						"enable-eum-user-agent-filtering",
						"eum-user-agent-whitelist",
						"eum-app-key",
						"eum-beacon-url",
						"eum-async-js-url",
						"eum-geo-resolver-url",
						"eum-send-image-beacon",
						"always-add-eum-metadata-in-http-headers",
						"eum-max-cookie-limit-per-response" },
				instance);
		// Controller data updates arrive through serviceConfigChanged; property changes arrive
		// through servicePropertyChanged.
		configManager.registerConfigDataChangeListener(
				ReflectionUtilityCommon
						.getName(AgentEUMConfiguration.class), instance);
		// Listen to runtime properties
		configManager.registerConfigPropertyChangeListener(this);

		// Set up the rule applier
		AgentEUMConfiguration.eumRuleApplier = eumRuleApplier;
	}

	public String getInjectedJS() {
		// Returns null until setupHtmlScriptPrefix has run with a non-null app key, so callers
		// must handle null.
		if (injectedJS == null) {
			logger
					.error("Injected JS requested before it was configured.");
		}
		return injectedJS;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Cookies are reported as enabled only when the cookie property is on and at least one of the
	 * two BT header injection modes is on; enableCookie alone is not enough.
	 */
	public boolean isCookieEnabled() {
		/*  this is to enable all the safe agent btid cookie related features */
		if (enableCookie
				&& (btHeaderInjectionEnabled || btHeaderInjectionForSafeAgentEnabled)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCookieConsentRequired() {
		return cookieConsentRequired;
	}

	public void setCookieConsentRequired(boolean cookieConsentRequired) {
		this.cookieConsentRequired = cookieConsentRequired;
	}
	
	public boolean isUserAgentFilteringEnabled() {
		return enableUserAgentFiltering;
	}

	public List<String> getUserAgentWhiteList() {
		return userAgentWhiteList;
	}

	public boolean alwaysAddXHRHeaders() {
		return addXHRHeaders;
	}

	// Recompute enabled flag whenever enabledByConfig or
	// enabledByNodeProperty is changed
	private void recomputeEnablement() {
		// EUM is on only when both the controller and the node property allow it; either one alone
		// turns it off.
		boolean value = (enabledByConfig && enabledByNodeProperty);
		if (!(enabled == value)) {
			enabled = value;
		}
		logger.info("EUM Enabled: " + enabled);
		logger
				.debugParams(
						"enabledByConfig = {}, enabledByNodeProperty = {}",
						new Object[] { enabledByConfig, enabledByNodeProperty });
	}

	// Set value for enabledByConfig, and recompute enabled flag
	private void setEnabledByConfig(boolean enabled) {
		enabledByConfig = enabled;
		recomputeEnablement();
	}

	// Set value for enabledByNodeProperty, and recompute enabled flag
	private void setEnabledByNodeProperty(boolean enabled) {
		enabledByNodeProperty = enabled;
		recomputeEnablement();
	}

	private void setBTHeaderInjectionEnabled(boolean enabled) {
		logger.info("Older agents BT correlation Enabled: " + enabled);
		btHeaderInjectionEnabled = enabled;
	}

	// set the headerinjectionforsafeagent flag
	private void setBtHeaderInjectionForSafeAgentEnabled(boolean enabled) {
		logger.info("Newer agents BT correlation Enabled: " + enabled);
		btHeaderInjectionForSafeAgentEnabled = enabled;
	}
	
	// set cookie consent if either application or account level has turned it on
	private void setCookieConsentRequiredEnabled(boolean appEnabled, boolean accountEnabled) {
		logger.info("Cookie Consent Required: app_level=" + appEnabled + ", account_level=" + accountEnabled);
		this.cookieConsentRequired = appEnabled || accountEnabled;
	}

	// Sets the white list of user agents
	private void setUserAgentWhiteList(String[] values) {
		// An empty or missing whitelist never clears filtering; it reverts to the default entries
		// instead.
		if (values != null && values.length > 0) {
			userAgentWhiteList = CollectionHelper.asList(values);
			logger.info("EUM user agent whitelist: "
					+ ArrayUtils.arrayFriendlyToString(values));
		} else {
			userAgentWhiteList = CollectionHelper
					.asList(userAgentWhiteListDefault);
			logger
					.info("EUM user agent white list is set to empty. Revert back to default: "
							+ ArrayUtils
									.arrayFriendlyToString(userAgentWhiteListDefault));
		}
	}

	private void setInjectedJSTemplate(String value) {
		// Skips unchanged values; a null template from the controller also matches here, so the
		// substring below is only reached with a non-null value.
		if (StringOperations.eqOrNull(value, injectedJSTemplate))
			return;
		injectedJSTemplate = value;
		// Only the first 80 characters are logged so a long template does not flood the log.
		logger.info("EUM injected JS code template: "
				+ value.substring(0, Math.min(value.length(), 80)) + "...");
	}

	private void setAppKey(String value) {
		if (StringOperations.eqOrNull(value, appKey))
			return;
		appKey = value;
		logger.info("EUM cloud application key: " + value);
	}

	private void setBeaconHostName(String value) {
		if (StringOperations.eqOrNull(value, beaconHostName))
			return;
		beaconHostName = value;
		logger.info("EUM beacon URL: " + value);
	}

	private void setAdrumExtensionUrlTemplate(String value) {
		if (StringOperations.eqOrNull(value, adrumExtensionUrlTemplate))
			return;
		adrumExtensionUrlTemplate = value;
		logger.info("EUM async JS file URL: " + value);
	}

	private void setGeoResolverUrl(String value) {
		if (StringOperations.eqOrNull(value, geoResolverHostName))
			return;
		geoResolverHostName = value;
		logger.info("EUM geo resolver URL: " + value);
	}

	private void setGlobalAccountName(String value) {
		if (StringOperations.eqOrNull(value, globalAccountName))
			return;
		globalAccountName = value;
		logger.info("Global account name: " + value);
	}

	public boolean isAutomatic() {
		return automatic;
	}

	private void setAutomatic(boolean value) {
		if (automatic == value) {
			return;
		}
		automatic = value;
	}

	private void updateOOTBRules(EUMConfiguration configuration) {
		// OOTB rules need both the controller flag and automatic mode; otherwise every rule, not
		// only the OOTB ones, is disabled through the rule applier.
		if (configuration.isEnabled() && automatic) {
			logger.info("Enabling automatic parsing and injection");
			eumRuleApplier.enableOotbRules();
		} else {
			logger.info("Disabling automatic parsing and injection");
			eumRuleApplier.disableAllRules();
		}
	}

	private static InjectionTracker injectionTracker = new InjectionTracker();

	public InjectionTracker getInjectionTracker() {
		return injectionTracker;
	}

	public long getConfigTimeStamp() {
		return configTimeStamp;
	}

	/*
	 *  ============================================== Property Updates
	 * ==============================================
	 */

	@Override
	public void servicePropertyChanged(String serviceName,
									   String propertyName, String newPropertyValue) {

		// Log every property change to make debugging easier without
		// having to turn on debug logging.

		logger.info("Setting property [" + propertyName + "] to value ["
				+ newPropertyValue + "]");

		// An unparsable value falls back to enabled, so a bad enable-eum property cannot switch
		// EUM off by accident.
		if (propertyName.equals("enable-eum")) {
			setEnabledByNodeProperty(StringOperations.safeParseBoolean(
					newPropertyValue, ENABLED_BY_NODE_PROPERTY_DEFAULT));
		} else if (propertyName.equals("enable-eum-debug")) {
			debug = StringOperations.safeParseBoolean(newPropertyValue, false);
		} else if (propertyName.equals("enable-eum-cookie")) {
			enableCookie = StringOperations.safeParseBoolean(newPropertyValue,
					true);
		} else if (propertyName.equals("cookie-consent-required")) {
			cookieConsentRequired = StringOperations.safeParseBoolean(newPropertyValue,
					false);
		} else if (propertyName.equals("enable-eum-user-agent-filtering")) {
			enableUserAgentFiltering = StringOperations.safeParseBoolean(newPropertyValue,
					true);
		} else if (propertyName.equals("eum-user-agent-whitelist")) {
			setUserAgentWhiteList(StringOperations
					.parseCommaSeparatedStringToArray(newPropertyValue));
		} else if (propertyName.equals("eum-app-key")) {
			setAppKey(newPropertyValue);
		} else if (propertyName.equals("eum-beacon-url")) {
			setBeaconHostName(newPropertyValue);
		} else if (propertyName.equals("eum-async-js-url")) {
			setAdrumExtensionUrlTemplate(newPropertyValue);
		} else if (propertyName.equals("eum-geo-resolver-url")) {
			setGeoResolverUrl(newPropertyValue);
		} else if (propertyName.equals("eum-send-image-beacon")) {
			eumSendImageBeacon = newPropertyValue;
		} else if (propertyName.equals("always-add-eum-metadata-in-http-headers")) {
			addXHRHeaders = StringOperations.safeParseBoolean(newPropertyValue, false);
		} else if (propertyName.equals("eum-max-cookie-limit-per-response")) {
			// A value that is not an integer reverts to the default of 15 rather than keeping the
			// previous setting.
			maxNumCookiesInResponse = StringOperations.safeParseInteger(newPropertyValue, DEFAULT_MAX_NUM_COOKIES_IN_RESPONSE);
		} else {
			// Any property not listed here is handed to the rule applier, which is why this
			// listener also sees properties beyond the registered list.
			eumRuleApplier.servicePropertyChanged(null, propertyName,
					newPropertyValue);
		}
		// If app key or template changes, recompute the result js
		setupHtmlScriptPrefix();
	}

	private void setupHtmlScriptPrefix() {
		// The script is generated only once an app key exists; before then injectedJS stays at its
		// previous value, which is null at startup.
		if (appKey != null) {
			injectedJS = AgentEUMJSGenerator.getInstance()
					.generateInjectedHTMLInlineScript(injectedJSTemplate);
		}
	}

	/*
	 *  ============================================== Data Updates
	 * ==============================================
	 */

	@Override
	public void updateAppAgentConfigurationRequest(
			IAppAgentConfigurationRequest appAgentConfigRequest) {
		// A timestamp of -1 makes the controller send the full configuration instead of only the
		// changes.
		if (appAgentConfigRequest.isFullConfigUpdateRequested()) {
			appAgentConfigRequest.setApplicationConfigTimestamp(-1L);
		} else {
			appAgentConfigRequest.setApplicationConfigTimestamp(configTimeStamp);
		}
	}

	@Override
	public void serviceConfigChanged(
			IAppAgentConfigurationRequest serviceConfigData) {

		ApplicationConfiguration configuration = serviceConfigData
				.getApplicationConfiguration();
		if (configuration == null) {
			logger.debug("No EUM configuration received in config");
			return;
		}
		EUMConfiguration eumConfig = configuration.getEumConfiguration();
		if (eumConfig == null) {
			logger.warn("EUMConfig was null in ApplicationConfiguration");
			return;
		}

		// Must run before isEnabled is checked below, since manual and parsing rules depend on the
		// recomputed flag.
		setEnabledByConfig(eumConfig.isEnabled());

		// Config data
		setInjectedJSTemplate(eumConfig.getInjectedJSTemplate());
		setAppKey(eumConfig.getEumCloudApplicationKey());
		setBeaconHostName(eumConfig.getEumBeaconUrl());
		setAdrumExtensionUrlTemplate(eumConfig.getEumJSUrl());
		setGeoResolverUrl(eumConfig.getExternalJSFetchURL());
		setGlobalAccountName(eumConfig.getGlobalAccountName());

		setBTHeaderInjectionEnabled(eumConfig.isBtHeaderInjectionEnabled());
		setBtHeaderInjectionForSafeAgentEnabled(eumConfig
				.isBtHeaderInjectionForSafeAgentEnabled());
		setCookieConsentRequiredEnabled(eumConfig.isCookieConsentRequired(), eumConfig.isAccountCookieConsentRequired());

		// Runs after the template and app key are set so the generated script uses the values just
		// received.
		setupHtmlScriptPrefix();

		boolean isAutomatic = eumConfig.isAutomatic();
		// Automatic must be updated before updateOOTBRules, which reads the static flag.
		setAutomatic(isAutomatic);
		updateOOTBRules(eumConfig);

		if (isEnabled()) {
			logger.info("Enabling manual injection rules");
			eumRuleApplier.updateManualRules(eumConfig.getInjectionRules());
			eumRuleApplier.updateParsingRules(eumConfig.getParsingRules());
		} else {
			logger.info("Disabling manual injection rules");
			eumRuleApplier.updateManualRules(null);
			eumRuleApplier.updateParsingRules(null);
		}

		// Recorded only after a non-null EUM configuration was applied; the early returns leave
		// the old timestamp, so the next request asks again from it.
		configTimeStamp = configuration.getLastModificationTimestamp();

		// update servlet include rules
		if (eumConfig.getIncludeRules() != null && eumConfig.getIncludeRules().length > 0) {
			logger.info("EUM include rules:"
					+ CollectionHelper.arrayToString(eumConfig.getIncludeRules()));
			includeRules = eumConfig.getIncludeRules();
		} else {
			includeRules = null;
		}
		// update servlet exclude rules
		if (eumConfig.getExcludeRules() != null && eumConfig.getExcludeRules().length > 0) {
			logger.info("EUM exclude rules:"
					+ CollectionHelper.arrayToString(eumConfig.getExcludeRules()));
			excludeRules = eumConfig.getExcludeRules();
		} else {
			excludeRules = null;
		}
		// update btIncludeRules
		if (eumConfig.getBtIncludeRules() != null && eumConfig.getBtIncludeRules().length > 0) {
			logger.info("EUM bt include rules:"
					+ CollectionHelper.arrayToString(eumConfig.getBtIncludeRules()));
			btIncludeRules = eumConfig.getBtIncludeRules();
		} else {
			btIncludeRules = null;
		}
		// update btExcludeRules
		if (eumConfig.getBtExcludeRules() != null && eumConfig.getBtExcludeRules().length > 0) {
			logger.info("EUM bt exclude rules:"
					+ CollectionHelper.arrayToString(eumConfig.getBtExcludeRules()));
			btExcludeRules = eumConfig.getBtExcludeRules();
		} else {
			btExcludeRules = null;
		}

		updateAttributeInjectionFrameworkNames(
				StringOperations.parseSeparatedStringToArray(
						eumConfig.getFrameworksToEnableAttributeInjection(), ","));
	}

	/**
	 * Names are upper-cased with the English locale so matching does not change under locales such
	 * as Turkish; duplicates collapse in the set.
	 */
	private void updateAttributeInjectionFrameworkNames(String[] frameworkNames) {
		Set<String> localSet = new HashSet<String>();
		for (int i = 0; i < frameworkNames.length; i++) {
			frameworkNames[i] = StringOperations.toUppercaseEnglishLocale(frameworkNames[i]);
			localSet.add(frameworkNames[i]);
		}
		attributeInjectionSet.parse(localSet);
		// Update attribute based injection rules
		eumRuleApplier.updateAttributeInjectionRules(attributeInjectionSet);
	}

	public EUMAttributeInjectionConfig getAttributeInjectionConfig() {
		return attributeInjectionSet;
	}

	/**
	 * Exclude rules win over include rules; with no include rules any request that is not excluded
	 * passes.
	 */
	public boolean checkRules(ICurrentRequestContext crc) {
		// Without a servlet request no rule can be matched, so EUM is allowed only when no include
		// or exclude rules are set at all.
		if (crc == null || crc.getServletRequest() == null) {
			// no servlet request involved
			// return true if no include rules or exclude rules
			if ((includeRules == null || includeRules.length == 0)
					&& (excludeRules == null || excludeRules.length == 0)) {
				if (logger.isDebugEnabled()) {
					logger.debug("No servlet request found and no rules, enable eum");
				}
				return true;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No servlet request found, eum enable check false");
				}
				return false;
			}

		}

		ServletRequest request = crc.getServletRequest();

		// first check exclude rules
		if (excludeRules != null) {
			for (ServletMatchRule rule : excludeRules) {
				// if match a exclude rule,
				// set the enable eum flag to false
				if (TransactionMatchTypeHelper.matchRule(SERVLET_MATCHER
						.matchServlet(request, rule, "DOESNOTMATTER"))) {
					if (logger.isDebugEnabled()) {
						logger
								.debug("exclude rule match, eum enable check false");
					}
					return false;
				}
			}
			if (logger.isDebugEnabled()) {
				logger
						.debug("No exclude rule match, will check include rules");
			}
		}

		// if no include rules defined, will set enable to be true
		// if have include rules defined, check if it is satisfied

		if (includeRules != null) {
			for (ServletMatchRule rule : includeRules) {
				// if match a include rule,
				// set the enable eum flag to be true
				if (TransactionMatchTypeHelper.matchRule(SERVLET_MATCHER
						.matchServlet(request, rule, "DOESNOTMATTER"))) {
					if (logger.isDebugEnabled()) {
						logger
								.debug("Include rule matches, eum enable check: true");
					}
					return true;
				}
			}
			if (logger.isDebugEnabled()) {
				logger
						.debug("None of the include rules matched, eum enable check: false");
			}
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("No include rules, eum enable check: true");
		}
		return true;
	}

	/**
	 * This method is to check if this request should be excluded according
	 * bt-injection-include-patterns or bt-injection-exclude-patterns
	 */
	public boolean excludeByBTInjectionRules(ICurrentRequestContext crc) {
		// Requests with no servlet request are never excluded, whatever BT rules are configured.
		if (crc == null || crc.getServletRequest() == null) {
			// no servlet request involved, false means not to be excluded
			if (logger.isDebugEnabled()) {
				logger
						.debug("No servlet request found and no rules, not excluding request");
			}
			return false;

		} else {
			ServletRequest request = crc.getServletRequest();
			return requestExcludedByBTInjectionRules(request);
		}
	}

	/**
	 * Returns true to exclude. An exclude match excludes; with include rules present, a request
	 * matching none of them is also excluded.
	 */
	private boolean requestExcludedByBTInjectionRules(ServletRequest request) {
		// first check exclude rules
		if (btExcludeRules != null) {
			for (ServletMatchRule rule : btExcludeRules) {
				// if match a exclude rule, exclude the request
				if (TransactionMatchTypeHelper.matchRule(SERVLET_MATCHER
						.matchServlet(request, rule, "DOESNOTMATTER"))) {
					if (logger.isDebugEnabled()) {
						logger
								.debug("exclude rule match, eum enable check false");
					}
					return true;
				}
			}
			if (logger.isDebugEnabled()) {
				logger
						.debug("No exclude rule match, will check include rules");
			}
		}

		// if no include rules defined, the request is not excluded
		// if have include rules defined, check if it is satisfied
		if (btIncludeRules != null) {
			for (ServletMatchRule rule : btIncludeRules) {
				// if match a include rule, do not exclude the request
				if (TransactionMatchTypeHelper.matchRule(SERVLET_MATCHER
						.matchServlet(request, rule, "DOESNOTMATTER"))) {
					if (logger.isDebugEnabled()) {
						logger
								.debug("Include rule matches, eum enable check: true");
					}
					return false;
				}
			}
			if (logger.isDebugEnabled()) {
				logger
						.debug("None of the include rules matched, eum enable check: false");
			}
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("No include rules, by default, not exclude!");
		}
		return false;
  }

	public static String getGlobalAccountName() {
		return globalAccountName;
	}
	
	// by default, we support up to 15 BTs cookie for matched XHRs per response
	private static final int DEFAULT_MAX_NUM_COOKIES_IN_RESPONSE = 15;
	/**
	 * Instance field, unlike most settings here; it is only consistent because all access goes
	 * through the single instance.
	 */
	private int maxNumCookiesInResponse = DEFAULT_MAX_NUM_COOKIES_IN_RESPONSE;
	
	public int getMaxNumCookiesInResponse()
	{
	  return this.maxNumCookiesInResponse;
	  
	}
	
	// Settings for async2 eum context lookup
	private static final boolean DEFAULT_ENABLE_ASYNC2_EUM_CONTEXT_LOOKUP = false;
	
	private boolean enableAsync2EumContextLookup = DEFAULT_ENABLE_ASYNC2_EUM_CONTEXT_LOOKUP;

	/**
	 * Default false matches DEFAULT_ENABLE_ASYNC2_EUM_CONTEXT_LOOKUP; keep the two in step.
	 */
	@NodeProperty(key="enable-async2-eum-context-lookup", description="Enable async2 eum context lookup in AEumContextInterceptor", defaultValue="false")
	public void setEnableAsync2EumContextLookup(boolean enableAsync2EumContextLookup)
	{
		this.enableAsync2EumContextLookup = enableAsync2EumContextLookup;
	}
	
	public boolean isDefaultEnableAsync2EumContextLookup()
	{
		return this.enableAsync2EumContextLookup;
	}


}
