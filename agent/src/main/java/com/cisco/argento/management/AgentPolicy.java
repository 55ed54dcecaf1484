/*
 * Holds the tenant's security settings as one instance per loaded policy, with static fields for
 * what must outlive a reload: the current instance, the last static file path, the runtime
 * blocking and socket tracing switches, and the invoked method rules already instrumented. A load
 * runs in order. loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy turns the dynamic JSON into
 * YAML, then processPolicyFiles reads and decrypts both files and merges the trees. applySettings
 * copies each section into fields through small typed readers, and only after that is the instance
 * published as current and its invoked method rules instrumented. Readers call getPolicy for
 * settings, while several static switches read system properties or environment variables on every
 * call.
 */
package com.cisco.argento.management;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.methodhandlers.ServletServiceMethodHandler;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.cisco.mtagent.tenant.MTAgentTenantAPI.TenantPolicyMatchObjectWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * The tenant's security policy.
 *
 * Two files make one policy: the static policy (argentoStaticPolicy.yml, shipped in the tenant's
 * config dir) and the dynamic policy (argentoPolicy.json, shipped beside it and replaced by the
 * content the management service pushes in a heartbeat response). The dynamic JSON is first turned
 * into a generated YAML file; the static YAML is then merged with it, the dynamic values winning key
 * by key (maps merge deeply, lists and scalars are replaced). Every setting the tenant reads is
 * answered from the merged tree, with a default when neither file sets it.
 *
 * One policy is current at a time (getPolicy); a policy pushed by the management service is loaded
 * into a new instance (getNewPolicy) and only becomes current once it has loaded without error.
 */
public class AgentPolicy {

	/**
	 * Name of the YAML file produced from the dynamic JSON; getGeneratedPolicyDir picks its
	 * directory.
	 */
	public static final String GENERATED_POLICY_FILE = "generatedArgentoPolicy.yml";

	/**
	 * Property or environment variable names read through MTAgentTenantAPI.getPropertyOrEnv, by
	 * the static switches below and, for excluded threads and the permissions log, by
	 * applySettings.
	 */
	private static final String PROPERTY_RETRANSMIT_EVENTS = "argento.allow.retransmit.events";
	private static final String PROPERTY_VULNERABILITY_ASSESSMENT_ONLY = "argento.vulnerability.assessment.only";
	private static final String PROPERTY_EVENT_PII_MASKING = "argento.allow.event.pii.masking";
	private static final String PROPERTY_ON_PREM_BASIC = "argento.onprem.basic.auth";
	private static final String PROPERTY_DISABLE_BLOCKING = "argento.disable.blocking";
	private static final String PROPERTY_EXCLUDE_THREADS = "argento.event.exclude.threads";
	private static final String PROPERTY_TEST_HOSTS = "argento.additional.test.hosts";
	private static final String PROPERTY_PERMISSIONS_LOG = "argento.permissions.log.file";

	/**
	 * Assigned by getPolicy's lazy default or at the end of a successful processPolicyFiles;
	 * volatile, so a thread reading it sees the settings written before the assignment.
	 */
	private static volatile AgentPolicy currentPolicy;
	/**
	 * Static rather than per instance: every applySettings overwrites it from blocking.enabled,
	 * and setArgentoAllowBlockingRuntime can change it between loads, so the last writer wins.
	 */
	private static volatile boolean argentoAllowBlockingRuntime = true;
	/**
	 * Overwritten by every applySettings from events.socketTracing, default true.
	 */
	private static volatile boolean argentoUseSocketTracing = true;
	@Getter
	private static volatile long lastPolicyUpdateTime;
	/**
	 * Remembered once a static file has been read and parsed, so that a later processPolicyFiles
	 * with a null static path (as updateDynamicPolicyFileFromMgmtServer passes) merges over the
	 * same file.
	 */
	private static volatile String staticPolicyFile;
	/**
	 * Rules of the current policy by id, shared across instances and refilled each time a policy
	 * becomes current.
	 */
	private static final Map<String, InvokedMethodRule> currentInvokedMethodHash = new ConcurrentHashMap<>();
	/**
	 * Rule ids that are instrumented, kept across reloads so instrumentInvokedMethods only
	 * instruments new or moved targets; an entry is removed when instrumenting fails.
	 */
	private static final Map<String, InvokedMethodRule> instrumentedInvokedMethodRules = new ConcurrentHashMap<>();
	// EventUtils registers the callback under this name; the handler of the rule only traces the call
	private static final String INVOKED_METHOD_CALLBACK_NAME = "InvokedMethodEventCallback";
	/**
	 * The handler is passed to the dynamic instrumentation by class name only.
	 */
	private static final String INVOKED_METHOD_HANDLER = "com.cisco.argento.methodhandlers.GenericTraceMethodHandler";

	/**
	 * The JSON mapper parses the dynamic policy and checks pushed content; the YAML mapper writes
	 * the generated file and parses both policy files.
	 */
	private final ObjectMapper jsonMapper = new ObjectMapper();
	private final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

	// The merged tree the values below were read from
	private Map<String, Object> mergedPolicy = new LinkedHashMap<>();

	/**
	 * Last decrypted dynamic JSON, generated YAML and static YAML text; each stays empty on a
	 * fresh instance until its file is actually read.
	 */
	@Getter private String decryptedConfigStringJson = "";
	@Getter private String decryptedConfigStringYaml = "";
	@Getter private String staticConfigStringYaml = "";
	/**
	 * True when processPolicyFiles was told the dynamic policy is the one shipped with the
	 * install.
	 */
	@Getter private boolean basePolicy;

	// version
	@Getter private String version = "0";

	// management service
	@Getter private String sendRegistrationMgmtServiceURL;
	/**
	 * The initializers act as defaults: applySettings passes most number and string fields as the
	 * fallback of lng and str, so a setting absent from both files keeps the value shown here.
	 */
	@Getter private long managementServerHeartbeatSec = 30;
	@Getter private long managementServerHeartbeatStartSec = 5;
	@Getter private boolean managementServerIsAuthService;
	@Getter private String authServiceURL;
	@Getter private String authServiceUser;
	@Getter private String authServicePassword;
	@Getter private long authServiceFailureModeCount = 3;
	@Getter private long authServiceFailureModeFactor = 1;
	@Getter private String diagnosticsURL = "/argento";
	@Getter private Map<String, String> headerMap = new LinkedHashMap<>();
	/**
	 * getNewPolicy copies this into a new instance so the old answer holds until the new one
	 * loads; applySettings then reads management.allowPolicyToBeStored with default true.
	 */
	@Getter private boolean allowPolicyToBeStored = true;

	// event transport
	@Getter private String[] sendEventSecurityMgmtServiceURLs = new String[0];
	@Getter private String sendEventReportMgtServiceURL;
	@Getter private boolean sendEventUsingGzip;
	@Getter private long eventBatchFlushSize = 100;
	@Getter private long eventBatchFlushTimeMs = 5000;
	@Getter private long eventBatchAbortRetransmitMs = 60000;
	@Getter private int eventThreadPoolSize = 2;
	@Getter private int eventThreadRetransmissionBatchSize = 50;
	@Getter private int eventThreadRetransmissionMaxQueueSize = 500;
	@Getter private long eventMaxTaskWaitingQueueSize = 100;
	@Getter private long eventReportingRetries = 2;
	@Getter private long eventReportingRetryInterval = 5000;
	@Getter private long alertOnHttpPostSize = 1000000;
	@Getter private long maxHttpPostFragmentEventSize = 100;
	/**
	 * Parallel arrays built from events.beacons entries of the form host:port, so
	 * beaconAddresses[i] pairs with beaconPorts[i].
	 */
	@Getter private String[] beaconAddresses = new String[0];
	@Getter private int[] beaconPorts = new int[0];

	// event content
	@Getter private boolean argentoAllowAnySecurityEvents = true;
	@Getter private long eventMaxAddContentSize = 4096;
	@Getter private boolean eventLog;
	@Getter private boolean eventStdout;
	@Getter private boolean eventProvideStack = true;
	@Getter private boolean eventBlockEraseStack;
	@Getter private boolean eventWaitFirstTransaction;
	@Getter private boolean allowNonTransactionEvents = true;
	/**
	 * Wrapper arrays come from the tenant API's conversion of a list; an empty array means the
	 * list was absent or empty.
	 */
	@Getter private TenantPolicyMatchObjectWrapper[] nonTransactionsThreadFilter = new TenantPolicyMatchObjectWrapper[0];
	@Getter private TenantPolicyMatchObjectWrapper[] eventExcludeThreads = new TenantPolicyMatchObjectWrapper[0];
	/**
	 * Built from the argento.event.exclude.threads property or environment variable, not from the
	 * policy files; the flag below tells whether that property is set to something nonblank.
	 */
	@Getter private TenantPolicyMatchObjectWrapper[] propertyEventExcludeThreads = new TenantPolicyMatchObjectWrapper[0];
	@Getter private boolean propertyEventExcludeThreadsExists;
	@Getter private TenantPolicyMatchObjectWrapper[] eventExcludeStackFilter = new TenantPolicyMatchObjectWrapper[0];
	@Getter private List<String> excludeExcludeEventOnStackForVendors = new ArrayList<>();
	/**
	 * Quiet period for InfrequentEvents, which reads it from the current policy on each
	 * occurrence: one occurrence per kind and key is sent per this many ms.
	 */
	@Getter private long securityEventFrequencyMs = 60000;
	// inline callbacks loaded at the tenant's start: a folder of jars (relative to the agent home)
	// and the callback classes in it (comma separated)
	@Getter private String eventCallbackDir;
	@Getter private String eventCallbackLoad;

	// learned events
	@Getter private boolean eventTrackLearnedEvents = true;
	@Getter private boolean eventTrackLearnedEventsLeanMode;
	@Getter private boolean eventTrackLearnedEventsRecordStack = true;
	@Getter private long maxEventTrackLearnedEvents = 1000;

	// permissions (SecurityManager)
	@Getter private boolean enableSecurityManager;
	/**
	 * Absolute epoch ms computed at load as now plus permissions.startAfterMs; a load at time T
	 * with startAfterMs 30000 gives T+30000, and each reload restarts the delay.
	 */
	@Getter private long eventPermissionAfterTimeMs;
	/**
	 * Opened in append mode, and reused by later policies while the current policy holds a stream.
	 */
	@Getter private OutputStream permissionsEventLogStream;
	/**
	 * Keyed by PermissionFilter.getKey(); filters of the same key are folded into one.
	 */
	@Getter private Map<String, PermissionFilter> permissionFilterMap = new LinkedHashMap<>();
	@Getter private Map<String, List<String>> eventExcludeActionFilterMap = new LinkedHashMap<>();

	// security exceptions
	@Getter private TenantPolicyMatchObjectWrapper[] eventIncludeExceptionClassName = new TenantPolicyMatchObjectWrapper[0];
	@Getter private TenantPolicyMatchObjectWrapper[] eventIncludeExceptionMsgContains = new TenantPolicyMatchObjectWrapper[0];
	@Getter private Class[] eventIncludeExceptionClassType = new Class[0];
	@Getter private TenantPolicyMatchObjectWrapper[] eventExcludeExceptionMsgContains = new TenantPolicyMatchObjectWrapper[0];
	@Getter private Class[] eventExcludeExceptionClassType = new Class[0];

	// servlet transactions
	@Getter private String requestControlHeader = "x-security-agent-command";
	@Getter private boolean requestControlHeaderActive;
	@Getter private boolean excludeTransactionsServletFilter = true;
	@Getter private TenantPolicyMatchObjectWrapper[] excludeTransactionUrls = new TenantPolicyMatchObjectWrapper[0];
	@Getter private TenantPolicyMatchObjectWrapper[] excludeTransactionTypes = new TenantPolicyMatchObjectWrapper[0];
	@Getter private String[] altEventIdHeaders = new String[0];
	@Getter private String[] checkRoles = new String[0];
	@Getter private String[] checkHeaders = new String[0];
	@Getter private Map<String, String> addHeaderMap = new LinkedHashMap<>();
	@Getter private boolean sendEventAddHttpHeaders;
	@Getter private boolean sendEventAddHttpParams;
	@Getter private boolean sendEventInHeader;

	// blocking
	@Getter private boolean blockIPs;
	@Getter private TenantPolicyMatchObjectWrapper[] eventBlockClientIPs = new TenantPolicyMatchObjectWrapper[0];
	@Getter private TenantPolicyMatchObjectWrapper[] eventBlockInboundURLs = new TenantPolicyMatchObjectWrapper[0];
	/**
	 * IPs from blocking.reputationIPs, trimmed and stored as both key and value.
	 */
	@Getter private Map<String, String> eventBlockTalosIPsFromPolicyHash = new ConcurrentHashMap<>();

	// serialization
	@Getter private boolean activeSerialization;
	@Getter private boolean blockSerialization;
	@Getter private boolean overrideOnlySerialization;
	@Getter private TenantPolicyMatchObjectWrapper[] ignoreSerializedClasses = new TenantPolicyMatchObjectWrapper[0];

	// vulnerability assessment
	@Getter private boolean vulnerabilityAssessmentEnabled = true;

	// invoked method rules of this policy
	@Getter private final Map<String, InvokedMethodRule> invokedMethodRules = new LinkedHashMap<>();

	/**
	 * The current policy. Before any file is loaded this is a policy of defaults only.
	 */
	public static AgentPolicy getPolicy() {
		// Double-checked lazy creation: an unlocked read of the volatile field first, then a
		// second check under the class lock so concurrent first callers share one default
		// instance.
		AgentPolicy policy = currentPolicy;
		if (policy == null) {
			synchronized (AgentPolicy.class) {
				if (currentPolicy == null) {
					// A defaults-only instance: no file loaded, merged tree empty.
					currentPolicy = new AgentPolicy();
				}
				policy = currentPolicy;
			}
		}
		return policy;
	}

	/**
	 * A fresh policy to load an update into; it becomes current once processPolicyFiles succeeds.
	 * Until then it answers isAllowPolicyToBeStored as the current policy does.
	 */
	public static AgentPolicy getNewPolicy() {
		AgentPolicy newPolicy = new AgentPolicy();
		// Only this field is carried over; every other setting keeps its default until
		// processPolicyFiles runs.
		newPolicy.allowPolicyToBeStored = getPolicy().allowPolicyToBeStored;
		return newPolicy;
	}

	// ------------------------------------------------------------------ loading

	/**
	 * Reads the dynamic JSON policy file and writes it out as YAML (generatedArgentoPolicy.yml, in
	 * the instance's updatedConfig directory) so it can be merged with the static YAML policy.
	 *
	 * @param isFromMgmtServer - true when the JSON was just pushed by the management service
	 * @param jsonPolicyFile - the JSON policy file to convert
	 * @return the generated YAML file, or null when the JSON file does not exist
	 */
	public String loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy(boolean isFromMgmtServer, String jsonPolicyFile) throws Exception {
		// A missing JSON file is not an error; returning null lets processPolicyFiles run with no
		// dynamic tree, since it accepts a null dynamic path.
		File jsonFile = new File(jsonPolicyFile);
		if (!jsonFile.exists()) {
			log("No dynamic policy file " + jsonPolicyFile + ", only the static policy applies");
			return null;
		}
		// The file may be encrypted; decrypt returns the content unchanged when there is no tenant
		// API or the API says it needs no decryption.
		String json = decrypt(new String(Files.readAllBytes(jsonFile.toPath()), StandardCharsets.UTF_8), jsonPolicyFile);
		// A blank file becomes an empty JSON object, so the generated YAML holds an empty map
		// rather than failing to parse.
		if (json.trim().isEmpty()) {
			json = "{}";
		}
		// Parsed as a generic tree of maps, lists and scalars so any JSON shape converts; a syntax
		// error throws before anything is written.
		Object tree = jsonMapper.readValue(json, Object.class);
		String yaml = yamlMapper.writeValueAsString(tree);
		// Recorded only after the JSON parsed and converted.
		this.decryptedConfigStringJson = json;

		File generated = new File(getGeneratedPolicyDir(jsonFile), GENERATED_POLICY_FILE);
		// Creates the directory when missing; Files.write then creates or truncates the generated
		// file.
		generated.getParentFile().mkdirs();
		Files.write(generated.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
		log((isFromMgmtServer ? "Policy pushed by the Management Server" : "Policy file " + jsonPolicyFile)
				+ " converted to " + generated.getAbsolutePath());
		// The absolute path is what processPolicyFiles takes as its dynamic file.
		return generated.getAbsolutePath();
	}

	/**
	 * The generated YAML goes to the instance's updatedConfig dir (made by the bootstrap) when it
	 * exists, else beside the JSON file.
	 */
	private File getGeneratedPolicyDir(File jsonFile) {
		// Any failure to reach the tenant API, including the container throwing, falls through to
		// the JSON file's own directory.
		try {
			String instanceDir = api().getInstanceDir();
			File updatedConfigDir = instanceDir != null ? new File(instanceDir + File.separator + "updatedConfig") : null;
			if (updatedConfigDir != null && updatedConfigDir.isDirectory()) {
				return updatedConfigDir;
			}
		} catch (Throwable t) {
			// no tenant API (policy loaded outside the agent)
		}
		// getAbsoluteFile makes a bare file name resolve against the working directory, so
		// getParentFile gives a directory rather than null.
		return jsonFile.getAbsoluteFile().getParentFile();
	}

	/**
	 * Loads the static policy and merges the dynamic policy over it, then makes this policy current.
	 *
	 * @param isUpdate - true when this is an update of an already running policy
	 * @param isBasePolicy - true when the dynamic policy is the one shipped with the install
	 * @param isHeartbeat - true when the update came with a heartbeat (false: registration / startup)
	 * @param dynamicYamlPolicyFile - generated YAML of the dynamic policy, may be null
	 * @param staticYamlPolicyFile - static YAML policy, may be null to reuse the last one loaded
	 */
	@SuppressWarnings("unchecked")
	public void processPolicyFiles(boolean isUpdate, boolean isBasePolicy, boolean isHeartbeat,
			String dynamicYamlPolicyFile, String staticYamlPolicyFile) throws Exception {
		long stamp = System.currentTimeMillis();
		if (staticYamlPolicyFile == null) {
			staticYamlPolicyFile = staticPolicyFile;
		}
		Map<String, Object> staticTree = new LinkedHashMap<>();
		// The static file is read, decrypted and parsed; staticPolicyFile is remembered only after
		// parsing succeeds, so a bad file does not replace a good path for later reloads.
		if (staticYamlPolicyFile != null && new File(staticYamlPolicyFile).exists()) {
			staticConfigStringYaml = decrypt(readFile(staticYamlPolicyFile), staticYamlPolicyFile);
			staticTree = parseYamlMap(staticConfigStringYaml);
			staticPolicyFile = staticYamlPolicyFile;
		} else if (staticYamlPolicyFile != null) {
			logWarning("Static policy file " + staticYamlPolicyFile + " does not exist, using defaults");
		}
		Map<String, Object> dynamicTree = new LinkedHashMap<>();
		if (dynamicYamlPolicyFile != null && new File(dynamicYamlPolicyFile).exists()) {
			// Read without decrypt; the file written by
			// loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy already holds decrypted content.
			decryptedConfigStringYaml = readFile(dynamicYamlPolicyFile);
			dynamicTree = parseYamlMap(decryptedConfigStringYaml);
		}
		this.basePolicy = isBasePolicy;
		// Static events {batchFlushSize: 100, log: true} merged with dynamic events
		// {batchFlushSize: 200} gives events {batchFlushSize: 200, log: true}.
		this.mergedPolicy = merge(staticTree, dynamicTree);
		// An exception here propagates before currentPolicy is assigned, so the previous policy
		// stays current, though static switches set earlier in applySettings and staticPolicyFile
		// may already have changed.
		applySettings(mergedPolicy);

		// From here getPolicy answers with this instance; only the static rule map and the
		// instrumentation follow.
		currentPolicy = this;
		// Cleared and refilled rather than replaced, because getCurrentInvokedMethodHash hands out
		// this same map object.
		currentInvokedMethodHash.clear();
		currentInvokedMethodHash.putAll(invokedMethodRules);
		instrumentInvokedMethods();
		lastPolicyUpdateTime = System.currentTimeMillis() - stamp;
		log((isUpdate ? "Updated" : "Loaded") + " Argento policy version " + version + (isHeartbeat ? " from a heartbeat" : "")
				+ (isBasePolicy ? " (base policy)" : "") + " in " + lastPolicyUpdateTime + " ms");
	}

	/**
	 * Stores the policy content pushed by the management service as the dynamic JSON policy file,
	 * then loads it merged with the static policy. The file is written only when its content
	 * changed; the policy is loaded either way.
	 */
	public void updateDynamicPolicyFileFromMgmtServer(String replicatorName, boolean isHeartbeat, String policyContent,
			String jsonDynamicPolicyFile) throws Exception {
		// Null content is refused before any file is touched.
		if (policyContent == null) {
			throw new IllegalArgumentException("Management Server sent a policy update without content");
		}
		// Must parse before it replaces anything on disk
		jsonMapper.readValue(policyContent, Object.class);
		File jsonFile = new File(jsonDynamicPolicyFile);
		jsonFile.getAbsoluteFile().getParentFile().mkdirs();
		byte[] newBytes = policyContent.getBytes(StandardCharsets.UTF_8);
		// Byte-for-byte comparison with the pushed UTF-8 content: an identical push leaves the
		// file alone, but the policy is still reloaded below.
		if (!jsonFile.exists() || !java.util.Arrays.equals(Files.readAllBytes(jsonFile.toPath()), newBytes)) {
			Files.write(jsonFile.toPath(), newBytes);
			log("Stored policy from the Management Server" + (replicatorName != null ? " for " + replicatorName : "") + " in " + jsonDynamicPolicyFile);
		}
		// true makes the log name the management service as the source.
		String yamlFile = loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy(true, jsonDynamicPolicyFile);
		// isUpdate true and isBasePolicy false, so a pushed policy is never taken as the installed
		// one; the null static path reuses the last static file.
		processPolicyFiles(true, false, isHeartbeat, yamlFile, null);
	}

	/**
	 * Instruments the methods of the invoked method rules not instrumented yet: their entry calls the
	 * tenant's invoked method callback (registered in the boot classes by EventUtils) with the rule id
	 * and the arguments, which adds the generic event and, for a blocking rule, refuses the call.
	 */
	private void instrumentInvokedMethods() {
		// Only rules present in this policy are visited; entries of instrumentedInvokedMethodRules
		// whose ids are no longer in the policy are left as they are.
		if (invokedMethodRules.isEmpty()) {
			return;
		}
		// Without a tenant API nothing is instrumented and instrumentedInvokedMethodRules is
		// unchanged.
		MTAgentTenantAPI api = apiOrNull();
		if (api == null) {
			return;
		}
		for (InvokedMethodRule rule : invokedMethodRules.values()) {
			// A rule without class or method is skipped and its id is not recorded.
			if (rule.getClassname() == null || rule.getMethod() == null) {
				continue;
			}
			// A rule id already instrumented for another target is taken off that target first
			InvokedMethodRule instrumented = instrumentedInvokedMethodRules.put(rule.getId(), rule);
			// put returns the rule instrumented before under this id; the same id, class, method
			// and signature means the target is in place. For example, id r1 on a.B.run reloaded
			// unchanged is skipped, while r1 moved to a.B.stop is uninstrumented from a.B and then
			// instrumented on stop.
			if (instrumented != null && invokedMethodKey(instrumented).equals(invokedMethodKey(rule))) {
				continue;
			}
			// Entry code passes the rule id and the method's arguments ($args) to the boot-class
			// callback registered under INVOKED_METHOD_CALLBACK_NAME; the id is spliced into a
			// Java string literal.
			String code = "com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit.callMethodCallbackObject(\"" + INVOKED_METHOD_CALLBACK_NAME
					+ "\", new Object[]{\"" + rule.getId() + "\", $args});";
			try {
				if (instrumented != null) {
					// The old target is removed by id and old class name before the new one is
					// instrumented.
					api.unInstrumentWithDynamicCode(rule.getId(), instrumented.getClassname());
				}
				api.instrumentWithDynamicCode(null, rule.getId(), rule.getClassname(), rule.getMethod(), rule.getSignature(),
						INVOKED_METHOD_HANDLER, true, code, this);
				log("Instrumented invoked method rule " + rule);
			} catch (Throwable t) {
				// The id is forgotten on failure, so the next policy load tries again instead of
				// treating it as instrumented.
				instrumentedInvokedMethodRules.remove(rule.getId());
				logWarning("Could not instrument invoked method rule " + rule + ": " + t);
			}
		}
	}

	/**
	 * Identity of an instrumented target; a null class, method or signature appears as the text
	 * null.
	 */
	private static String invokedMethodKey(InvokedMethodRule rule) {
		return rule.getId() + "|" + rule.getClassname() + "|" + rule.getMethod() + "|" + rule.getSignature();
	}

	private String readFile(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The tenant API decides from the content itself whether to decrypt; with no API the content
	 * is used as read.
	 */
	private String decrypt(String content, String file) throws Exception {
		MTAgentTenantAPI api = apiOrNull();
		if (api != null && api.shouldDecrypt(content)) {
			return api.decryptConfigFile(content, file);
		}
		return content;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> parseYamlMap(String yaml) throws Exception {
		// Blank text, and YAML that parses to null, give an empty map; a top-level list or scalar
		// is rejected.
		if (yaml == null || yaml.trim().isEmpty()) {
			return new LinkedHashMap<>();
		}
		Object tree = yamlMapper.readValue(yaml, Object.class);
		if (tree == null) {
			return new LinkedHashMap<>();
		}
		if (!(tree instanceof Map)) {
			throw new IllegalArgumentException("A policy must be a map of sections, found " + tree.getClass().getSimpleName());
		}
		return (Map<String, Object>) tree;
	}

	/**
	 * Deep merge: maps merge key by key, anything else in the override replaces the base value.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> override) {
		// A fresh map each call, so neither input is changed, though nested base maps that are not
		// overridden are shared with the result rather than copied.
		Map<String, Object> result = new LinkedHashMap<>();
		if (base != null) {
			result.putAll(base);
		}
		if (override != null) {
			for (Map.Entry<String, Object> entry : override.entrySet()) {
				Object baseValue = result.get(entry.getKey());
				// Recursion happens only when both sides are maps; otherwise the override replaces
				// the base. Base {a: [1, 2]} with override {a: [3]} gives {a: [3]}, and override
				// {a: null} gives {a: null}, which the readers then treat as unset.
				if (baseValue instanceof Map && entry.getValue() instanceof Map) {
					result.put(entry.getKey(), merge((Map<String, Object>) baseValue, (Map<String, Object>) entry.getValue()));
				} else {
					result.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ settings

	private void applySettings(Map<String, Object> p) throws Exception {
		// version keeps its previous value ("0" on a fresh instance) when neither file sets it; a
		// number such as 12 becomes its string form.
		version = str(p, "version", version);

		// section() returns an empty map for an absent section, so every read below falls back to
		// its default.
		Map<String, Object> m = section(p, "management");
		sendRegistrationMgmtServiceURL = str(m, "registrationURL", null);
		managementServerHeartbeatSec = lng(m, "heartbeatSec", managementServerHeartbeatSec);
		managementServerHeartbeatStartSec = lng(m, "heartbeatStartSec", managementServerHeartbeatStartSec);
		// Booleans here default to a literal, not to the field's current value.
		managementServerIsAuthService = bool(m, "useAuthService", false);
		authServiceURL = str(m, "authServiceURL", null);
		authServiceUser = str(m, "authServiceUser", null);
		authServicePassword = str(m, "authServicePassword", null);
		authServiceFailureModeCount = lng(m, "authServiceFailureModeCount", authServiceFailureModeCount);
		authServiceFailureModeFactor = lng(m, "authServiceFailureModeFactor", authServiceFailureModeFactor);
		diagnosticsURL = str(m, "diagnosticsURL", diagnosticsURL);
		headerMap = strMap(m, "requestHeaders");
		allowPolicyToBeStored = bool(m, "allowPolicyToBeStored", true);

		Map<String, Object> e = section(p, "events");
		sendEventSecurityMgmtServiceURLs = strArray(e, "securityEventURLs");
		sendEventReportMgtServiceURL = str(e, "reportEventURL", null);
		sendEventUsingGzip = bool(e, "useGzip", false);
		eventBatchFlushSize = lng(e, "batchFlushSize", eventBatchFlushSize);
		eventBatchFlushTimeMs = lng(e, "batchFlushTimeMs", eventBatchFlushTimeMs);
		eventBatchAbortRetransmitMs = lng(e, "batchAbortRetransmitMs", eventBatchAbortRetransmitMs);
		// Narrowed to int by a cast; a value beyond the int range wraps.
		eventThreadPoolSize = (int) lng(e, "threadPoolSize", eventThreadPoolSize);
		eventThreadRetransmissionBatchSize = (int) lng(e, "retransmissionBatchSize", eventThreadRetransmissionBatchSize);
		eventThreadRetransmissionMaxQueueSize = (int) lng(e, "retransmissionMaxQueueSize", eventThreadRetransmissionMaxQueueSize);
		eventMaxTaskWaitingQueueSize = lng(e, "maxTaskWaitingQueueSize", eventMaxTaskWaitingQueueSize);
		eventReportingRetries = lng(e, "reportingRetries", eventReportingRetries);
		eventReportingRetryInterval = lng(e, "reportingRetryIntervalMs", eventReportingRetryInterval);
		alertOnHttpPostSize = lng(e, "alertOnHttpPostSize", alertOnHttpPostSize);
		// Clamped to at least 1, so 0 or -5 in the policy gives 1.
		maxHttpPostFragmentEventSize = Math.max(1, lng(e, "maxHttpPostFragmentEventSize", maxHttpPostFragmentEventSize));
		List<String> beacons = list(e, "beacons");
		List<String> addresses = new ArrayList<>();
		List<Integer> ports = new ArrayList<>();
		for (String beacon : beacons) {
			int colon = beacon.lastIndexOf(':');
			if (colon > 0) {
				addresses.add(beacon.substring(0, colon));
				ports.add(Integer.parseInt(beacon.substring(colon + 1).trim()));
			}
		}
		beaconAddresses = addresses.toArray(new String[0]);
		beaconPorts = ports.stream().mapToInt(Integer::intValue).toArray();
		argentoAllowAnySecurityEvents = bool(e, "allowSecurityEvents", true);
		eventMaxAddContentSize = lng(e, "maxAddContentSize", eventMaxAddContentSize);
		eventLog = bool(e, "log", false);
		eventStdout = bool(e, "stdout", false);
		eventProvideStack = bool(e, "provideStack", true);
		eventBlockEraseStack = bool(e, "blockEraseStack", false);
		eventWaitFirstTransaction = bool(e, "waitFirstTransaction", false);
		allowNonTransactionEvents = bool(e, "allowNonTransactionEvents", true);
		nonTransactionsThreadFilter = wrappers(e, "nonTransactionThreads", "nonTransactionThreads");
		eventExcludeThreads = wrappers(e, "excludeThreads", "excludeThreads");
		// A nonblank property is split on commas into its own wrapper array under the hash name
		// propertyExcludeThreads, kept apart from the policy's excludeThreads.
		String propertyThreads = MTAgentTenantAPI.getPropertyOrEnv(PROPERTY_EXCLUDE_THREADS);
		propertyEventExcludeThreadsExists = propertyThreads != null && !propertyThreads.trim().isEmpty();
		propertyEventExcludeThreads = propertyEventExcludeThreadsExists
				? toWrappers(splitList(propertyThreads), "propertyExcludeThreads") : new TenantPolicyMatchObjectWrapper[0];
		eventExcludeStackFilter = wrappers(e, "excludeStacks", "excludeStacks");
		excludeExcludeEventOnStackForVendors = list(e, "excludeWhenOnStack");
		securityEventFrequencyMs = lng(e, "securityEventFrequencyMs", securityEventFrequencyMs);
		// Written straight into the static switch, so it stays changed even if a later step of
		// this load throws.
		argentoUseSocketTracing = bool(e, "socketTracing", true);
		eventCallbackDir = str(e, "callbackDir", null);
		eventCallbackLoad = str(e, "callbackLoad", null);

		Map<String, Object> l = section(p, "learning");
		eventTrackLearnedEvents = bool(l, "enabled", true);
		eventTrackLearnedEventsLeanMode = bool(l, "leanMode", false);
		eventTrackLearnedEventsRecordStack = bool(l, "recordStack", true);
		maxEventTrackLearnedEvents = lng(l, "maxLearnedEvents", maxEventTrackLearnedEvents);

		Map<String, Object> s = section(p, "permissions");
		enableSecurityManager = bool(s, "enableSecurityManager", false);
		eventPermissionAfterTimeMs = System.currentTimeMillis() + lng(s, "startAfterMs", 0L);
		// The log file comes from permissions.logFile and falls back to the
		// argento.permissions.log.file property or environment variable.
		String permissionsLog = str(s, "logFile", MTAgentTenantAPI.getPropertyOrEnv(PROPERTY_PERMISSIONS_LOG));
		// When another policy is current and holds a stream, that stream is reused, so reloads
		// keep writing to the first file opened even if logFile names another; a null log name
		// gives no stream.
		OutputStream previousLog = getPolicy() != this ? getPolicy().permissionsEventLogStream : null;
		permissionsEventLogStream = permissionsLog != null ? (previousLog != null ? previousLog : new FileOutputStream(permissionsLog, true)) : null;
		eventExcludeActionFilterMap = new LinkedHashMap<>();
		Map<String, Object> actionExcludes = section(s, "excludeActions");
		// Each key under excludeActions is a permission name mapped to its excluded actions, given
		// as a YAML list or a comma separated string.
		for (String permission : actionExcludes.keySet()) {
			eventExcludeActionFilterMap.put(permission, list(actionExcludes, permission));
		}
		permissionFilterMap = new LinkedHashMap<>();
		// Filters sharing a key are folded into the first one, keeping policy order; two
		// FilePermission filters with action read give one entry FilePermissionread holding both
		// sections.
		for (Map<String, Object> filter : maps(s, "filters")) {
			PermissionFilter permissionFilter = new PermissionFilter(this, filter);
			PermissionFilter existing = permissionFilterMap.get(permissionFilter.getKey());
			if (existing != null) {
				permissionFilter = existing.add(permissionFilter);
			}
			permissionFilterMap.put(permissionFilter.getKey(), permissionFilter);
		}

		Map<String, Object> x = section(p, "exceptions");
		eventIncludeExceptionClassName = wrappers(x, "includeClassNames", null);
		eventIncludeExceptionMsgContains = wrappers(x, "includeMessages", null);
		// Class names are resolved now; a name neither class loader can load is logged and
		// dropped, so the array may be shorter than the list.
		eventIncludeExceptionClassType = classes(x, "includeClassTypes");
		eventExcludeExceptionMsgContains = wrappers(x, "excludeMessages", null);
		eventExcludeExceptionClassType = classes(x, "excludeClassTypes");

		Map<String, Object> v = section(p, "servlet");
		requestControlHeader = str(v, "requestControlHeader", requestControlHeader);
		requestControlHeaderActive = bool(v, "requestControlHeaderActive", false);
		excludeTransactionsServletFilter = bool(v, "excludeFilters", true);
		excludeTransactionUrls = wrappers(v, "excludeUrls", null);
		excludeTransactionTypes = wrappers(v, "excludeContentTypes", null);
		altEventIdHeaders = strArray(v, "eventIdHeaders");
		checkRoles = strArray(v, "checkRoles");
		checkHeaders = strArray(v, "checkResponseHeaders");
		addHeaderMap = strMap(v, "addResponseHeaders");
		sendEventAddHttpHeaders = bool(v, "eventAddHeaders", false);
		sendEventAddHttpParams = bool(v, "eventAddParameters", false);
		sendEventInHeader = bool(v, "eventIdInResponseHeader", false);
		// Adds profiles to the shared ServletUtils during the load, before this policy is current.
		registerApplicationServers(maps(v, "applicationServers"));

		Map<String, Object> b = section(p, "blocking");
		// Written to the static switch, so it applies to every caller at once rather than per
		// instance.
		argentoAllowBlockingRuntime = bool(b, "enabled", true);
		blockIPs = bool(b, "blockIPs", false);
		eventBlockClientIPs = wrappers(b, "clientIPs", null);
		eventBlockInboundURLs = wrappers(b, "inboundURLs", null);
		// A new map on each load, so readers still holding the previous policy keep the old set.
		eventBlockTalosIPsFromPolicyHash = new ConcurrentHashMap<>();
		for (String ip : list(b, "reputationIPs")) {
			eventBlockTalosIPsFromPolicyHash.put(ip.trim(), ip.trim());
		}

		Map<String, Object> z = section(p, "serialization");
		activeSerialization = bool(z, "active", false);
		blockSerialization = bool(z, "block", false);
		overrideOnlySerialization = bool(z, "overrideOnly", false);
		ignoreSerializedClasses = wrappers(z, "ignoreClasses", null);

		vulnerabilityAssessmentEnabled = bool(section(p, "vulnerability"), "enabled", true);

		// Default ids number the map entries from 1 in list order, so a second rule without an id
		// gets invoked-method-2. A duplicate id replaces the earlier rule but keeps its place in
		// the LinkedHashMap, and the signature defaults to *.
		invokedMethodRules.clear();
		int ruleNumber = 0;
		for (Map<String, Object> rule : maps(p, "invokedMethods")) {
			ruleNumber++;
			InvokedMethodRule invokedMethodRule = new InvokedMethodRule(str(rule, "id", "invoked-method-" + ruleNumber),
					str(rule, "class", null), str(rule, "method", null), str(rule, "signature", "*"), bool(rule, "block", false));
			invokedMethodRules.put(invokedMethodRule.getId(), invokedMethodRule);
		}
	}

	/**
	 * Application servers the servlet handler recognizes: name, the property or environment variable
	 * (id) holding the server's home, and whether event headers are set on the request.
	 */
	private void registerApplicationServers(List<Map<String, Object>> servers) {
		// Nothing happens when there are no entries or no ServletUtils is registered.
		if (servers.isEmpty()) {
			return;
		}
		ServletUtils servletUtils = ArgentoPicoContainer.getInstanceNoException(ServletUtils.class);
		if (servletUtils == null) {
			return;
		}
		for (Map<String, Object> server : servers) {
			String name = str(server, "name", null);
			String id = str(server, "id", null);
			// Entries missing a name or an id are skipped.
			if (name == null || id == null) continue;
			boolean known = false;
			// the list exists once the first profile is added
			if (servletUtils.getApplicationServerProfiles() != null) {
				for (ServletUtils.ApplicationServerProfile profile : servletUtils.getApplicationServerProfiles()) {
					known |= name.equals(profile.getName());
				}
			}
			if (!known) {
				servletUtils.addApplicationServerProfile(name, id, bool(server, "headersOnRequest", false));
			}
		}
	}

	// ------------------------------------------------------------------ value helpers

	@SuppressWarnings("unchecked")
	private static Map<String, Object> section(Map<String, Object> map, String name) {
		// A null map, a missing value or a value that is not a map gives an immutable empty map;
		// callers only read from it.
		Object value = map != null ? map.get(name) : null;
		return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
	}

	private static String str(Map<String, Object> map, String name, String def) {
		// Any scalar is accepted through toString, so YAML 8080 becomes the string 8080.
		Object value = map.get(name);
		return value != null ? value.toString() : def;
	}

	/**
	 * Numbers from the parser are used directly, so 1.9 truncates to 1; strings are trimmed and
	 * parsed, and text that is not a number throws NumberFormatException.
	 */
	private static long lng(Map<String, Object> map, String name, long def) {
		Object value = map.get(name);
		if (value == null) return def;
		if (value instanceof Number) return ((Number) value).longValue();
		return Long.parseLong(value.toString().trim());
	}

	/**
	 * A Boolean is used as is; anything else is true only for the text true in any case, so yes or
	 * 1 read as false.
	 */
	private static boolean bool(Map<String, Object> map, String name, boolean def) {
		Object value = map.get(name);
		if (value == null) return def;
		if (value instanceof Boolean) return (Boolean) value;
		return Boolean.parseBoolean(value.toString().trim());
	}

	@SuppressWarnings("unchecked")
	private static List<String> list(Map<String, Object> map, String name) {
		Object value = map.get(name);
		List<String> result = new ArrayList<>();
		if (value instanceof List) {
			for (Object item : (List<Object>) value) {
				if (item != null) result.add(item.toString());
			}
		} else if (value != null) {
			result.addAll(splitList(value.toString()));
		}
		return result;
	}

	private static List<String> splitList(String value) {
		List<String> result = new ArrayList<>();
		// a, ,b gives [a, b].
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) result.add(item.trim());
		}
		return result;
	}

	private static String[] strArray(Map<String, Object> map, String name) {
		return list(map, name).toArray(new String[0]);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(Map<String, Object> map, String name) {
		// Only list items that are maps are kept; scalars in the list and a value that is not a
		// list are ignored.
		Object value = map.get(name);
		List<Map<String, Object>> result = new ArrayList<>();
		if (value instanceof List) {
			for (Object item : (List<Object>) value) {
				if (item instanceof Map) result.add((Map<String, Object>) item);
			}
		}
		return result;
	}

	/**
	 * Null values become empty strings and other values their string form.
	 */
	private static Map<String, String> strMap(Map<String, Object> map, String name) {
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : section(map, name).entrySet()) {
			result.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
		}
		return result;
	}

	private Class[] classes(Map<String, Object> map, String name) {
		List<Class> result = new ArrayList<>();
		for (String className : list(map, name)) {
			// First tries Class.forName with this class's loader, which initializes the class,
			// then the context class loader without initializing it.
			try {
				result.add(Class.forName(className));
			} catch (Throwable t) {
				try {
					result.add(Class.forName(className, false, Thread.currentThread().getContextClassLoader()));
				} catch (Throwable t2) {
					log("Policy exception class " + className + " is not loadable here, it is left out");
				}
			}
		}
		return result.toArray(new Class[0]);
	}

	private TenantPolicyMatchObjectWrapper[] wrappers(Map<String, Object> map, String name, String hashName) throws Exception {
		return toWrappers(list(map, name), hashName);
	}

	TenantPolicyMatchObjectWrapper[] toWrappers(List<String> values, String hashName) throws Exception {
		// Empty input gives an empty array without touching the tenant API, so a policy that lacks
		// such a list loads even with no API registered.
		if (values == null || values.isEmpty()) {
			return new TenantPolicyMatchObjectWrapper[0];
		}
		return api().convertListToWrappers(values, hashName);
	}

	// ------------------------------------------------------------------ static switches

	/**
	 * Blocking is allowed at runtime unless the policy or the management service turned it off, or
	 * the argento.disable.blocking property is set.
	 */
	public static boolean isArgentoAllowBlockingRuntime() {
		// The property is read on each call, so setting it turns blocking off without a reload.
		return argentoAllowBlockingRuntime && !isDisableBlockingOnThisPolicy();
	}

	public static void setArgentoAllowBlockingRuntime(boolean allow) {
		argentoAllowBlockingRuntime = allow;
	}

	public static boolean isDisableBlockingOnThisPolicy() {
		// Unset defaults to false, which counts as not disabled.
		return "true".equalsIgnoreCase(MTAgentTenantAPI.getPropertyOrEnv(PROPERTY_DISABLE_BLOCKING, "false"));
	}

	public static boolean isArgentoUseSocketTracing() {
		return argentoUseSocketTracing;
	}

	public static boolean isAllowArgentoRetransmitEventsProperty() {
		// Defaults to true; any set value other than true (in any case) turns retransmission off.
		return "true".equalsIgnoreCase(MTAgentTenantAPI.getPropertyOrEnv(PROPERTY_RETRANSMIT_EVENTS, "true"));
	}

	public static boolean isArgentoVulnerabilityAssessmentOnly() {
		return "true".equalsIgnoreCase(MTAgentTenantAPI.getPropertyOrEnv(PROPERTY_VULNERABILITY_ASSESSMENT_ONLY, "false"));
	}

	public static boolean isAllowEventPIIMaskingProperty() {
		// Same rule as retransmission: unset means allowed, and any value other than true turns
		// masking off.
		return "true".equalsIgnoreCase(MTAgentTenantAPI.getPropertyOrEnv(PROPERTY_EVENT_PII_MASKING, "true"));
	}

	/**
	 * On-prem basic authentication (account name and access key) instead of a bearer token from the
	 * auth service.
	 */
	public static boolean isOnPremDoBasic() {
		return "true".equalsIgnoreCase(MTAgentTenantAPI.getPropertyOrEnv(PROPERTY_ON_PREM_BASIC, "false"));
	}

	public static String[] getAdditionalAppdynamicsTestHosts() {
		String hosts = MTAgentTenantAPI.getPropertyOrEnv(PROPERTY_TEST_HOSTS, "");
		// An empty property gives an array holding one empty string, since splitting an empty
		// string returns one element.
		return hosts.split(",");
	}

	public static Map<String, InvokedMethodRule> getCurrentInvokedMethodHash() {
		// The shared static map itself, which changes whenever another policy becomes current.
		return currentInvokedMethodHash;
	}

	// ------------------------------------------------------------------ other answers

	/**
	 * The servlet method handler the tenant loaded (answers path and stats questions).
	 */
	public ServletServiceMethodHandler getServletMethodHandler() {
		// Casts whatever handler the tenant API returns for the servlet handler's class name; a
		// null result is returned as null.
		return (ServletServiceMethodHandler) api().getMethodHandler(ServletServiceMethodHandler.class.getName());
	}

	/**
	 * A value from the merged policy tree by path, for settings read by name.
	 */
	public Object getPolicyValue(String... path) {
		// Walks the merged tree one key per path element; a missing key or a value that is not a
		// map on the way gives null, and an empty path returns the whole tree, while
		// getPolicyValue("events", "log") gives the merged events.log value.
		Object node = mergedPolicy;
		for (String name : path) {
			if (!(node instanceof Map)) return null;
			node = ((Map<?, ?>) node).get(name);
		}
		return node;
	}

	public String showSetup(boolean isHTML) {
		// isHTML picks <br> or a newline as separator; only a summary of the settings is shown.
		String nl = isHTML ? "<br>" : "\n";
		StringBuilder sbuf = new StringBuilder();
		sbuf.append(nl).append("Argento Policy Setup==>").append(nl);
		sbuf.append(nl).append("Policy Version: ").append(version);
		sbuf.append(nl).append("Base Policy: ").append(basePolicy);
		sbuf.append(nl).append("Static Policy File: ").append(staticPolicyFile);
		sbuf.append(nl).append("Registration/Heartbeat URL: ").append(sendRegistrationMgmtServiceURL);
		sbuf.append(nl).append("Heartbeat Seconds: ").append(managementServerHeartbeatSec);
		sbuf.append(nl).append("Auth Service Used: ").append(managementServerIsAuthService);
		sbuf.append(nl).append("Auth Service URL: ").append(authServiceURL);
		sbuf.append(nl).append("Security Event URLs: ").append(String.join(", ", sendEventSecurityMgmtServiceURLs));
		sbuf.append(nl).append("Report Event URL: ").append(sendEventReportMgtServiceURL);
		sbuf.append(nl).append("Event Batch Flush Size / Time: ").append(eventBatchFlushSize).append(" / ").append(eventBatchFlushTimeMs).append(" ms");
		sbuf.append(nl).append("Learned Events: ").append(eventTrackLearnedEvents).append(", quiet period ").append(securityEventFrequencyMs).append(" ms");
		sbuf.append(nl).append("Security Manager Enabled: ").append(enableSecurityManager);
		sbuf.append(nl).append("Permission Filters: ").append(permissionFilterMap.keySet());
		sbuf.append(nl).append("Blocking Allowed at Runtime: ").append(isArgentoAllowBlockingRuntime());
		sbuf.append(nl).append("Blocked Inbound URLs: ").append(eventBlockInboundURLs.length);
		sbuf.append(nl).append("Blocked Client IPs: ").append(eventBlockClientIPs.length);
		sbuf.append(nl).append("Serialization Checks: ").append(activeSerialization).append(", block ").append(blockSerialization);
		sbuf.append(nl).append("Invoked Method Rules: ").append(invokedMethodRules.keySet());
		sbuf.append(nl).append("Vulnerability Assessment: ").append(vulnerabilityAssessmentEnabled);
		sbuf.append(nl).append("Diagnostics URL: ").append(diagnosticsURL);
		return sbuf.toString();
	}

	// ------------------------------------------------------------------ tenant API access

	private static MTAgentTenantAPI api() {
		// Looks the tenant API up in the container on every call rather than caching it.
		return ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
	}

	private static MTAgentTenantAPI apiOrNull() {
		// Any Throwable from the lookup counts as no API; callers then skip decryption,
		// instrumentation or logging.
		try {
			return api();
		} catch (Throwable t) {
			return null;
		}
	}

	private static void log(String msg) {
		MTAgentTenantAPI api = apiOrNull();
		// Messages are dropped when no tenant API is registered.
		if (api != null) api.log(msg);
	}

	private static void logWarning(String msg) {
		MTAgentTenantAPI api = apiOrNull();
		if (api != null) api.logWarning(msg);
	}

	// ------------------------------------------------------------------ nested policy types

	/**
	 * Include and exclude lists of one kind of value (target, stack, header, parameter, thread).
	 */
	public static class ListMatches {
		@Getter private final TenantPolicyMatchObjectWrapper[] includeListMatchObjectWrappers;
		@Getter private final TenantPolicyMatchObjectWrapper[] excludeListMatchObjectWrappers;

		ListMatches(TenantPolicyMatchObjectWrapper[] include, TenantPolicyMatchObjectWrapper[] exclude) {
			this.includeListMatchObjectWrappers = include;
			this.excludeListMatchObjectWrappers = exclude;
		}
	}

	/**
	 * One section of a permission filter: the targets it applies to, optional stack, header,
	 * parameter and thread conditions, whether it blocks, and the event message.
	 */
	public static class PermissionFilteringSection {
		@Getter private final String message;
		@Getter private final boolean block;
		@Getter private final ListMatches targetListMatches;
		@Getter private final ListMatches stackListMatches;
		@Getter private final ListMatches headerListMatches;
		@Getter private final ListMatches parameterListMatches;
		@Getter private final ListMatches threadListMatches;

		/**
		 * Targets fall back to empty include and exclude lists and are never null, while stacks,
		 * headers, parameters and threads stay null when absent, which isAdditionalMatchInfo
		 * tests.
		 */
		PermissionFilteringSection(AgentPolicy policy, Map<String, Object> section) throws Exception {
			this.message = str(section, "message", null);
			this.block = bool(section, "block", false);
			ListMatches targets = listMatches(policy, section, "targets");
			this.targetListMatches = targets != null ? targets
					: new ListMatches(new TenantPolicyMatchObjectWrapper[0], new TenantPolicyMatchObjectWrapper[0]);
			this.stackListMatches = listMatches(policy, section, "stacks");
			this.headerListMatches = listMatches(policy, section, "headers");
			this.parameterListMatches = listMatches(policy, section, "parameters");
			this.threadListMatches = listMatches(policy, section, "threads");
		}

		/**
		 * A section whose name is absent gives null; "include" and "exclude" lists under it, or a
		 * plain list meaning include.
		 */
		private static ListMatches listMatches(AgentPolicy policy, Map<String, Object> section, String name) throws Exception {
			Object value = section.get(name);
			if (value == null) return null;
			if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> lists = (Map<String, Object>) value;
				// targets: {include: [a], exclude: [b]} gives include a and exclude b, while
				// targets: [a] gives include a and no excludes.
				return new ListMatches(policy.toWrappers(list(lists, "include"), null), policy.toWrappers(list(lists, "exclude"), null));
			}
			// A plain list or comma separated string is read again through list(section, name).
			return new ListMatches(policy.toWrappers(list(section, name), null), new TenantPolicyMatchObjectWrapper[0]);
		}

		public boolean isAdditionalMatchInfo() {
			return stackListMatches != null || headerListMatches != null || parameterListMatches != null || threadListMatches != null;
		}
	}

	/**
	 * The filter for one permission class and action ("*" for every action), keyed as the security
	 * manager looks it up: simple class name followed by the action.
	 */
	public static class PermissionFilter {
		@Getter private final String permission;
		@Getter private final String action;
		/**
		 * Public and mutable: add replaces the array when filters of the same key are folded
		 * together.
		 */
		public PermissionFilteringSection[] permissionFilteringSections;

		PermissionFilter(AgentPolicy policy, Map<String, Object> filter) throws Exception {
			String permissionName = str(filter, "permission", "");
			// Only the text after the last dot is kept, so java.io.FilePermission and
			// FilePermission give the same key; an absent permission gives an empty name.
			this.permission = permissionName.contains(".") ? permissionName.substring(permissionName.lastIndexOf('.') + 1) : permissionName;
			this.action = str(filter, "action", "*");
			List<PermissionFilteringSection> sections = new ArrayList<>();
			for (Map<String, Object> section : maps(filter, "sections")) {
				sections.add(new PermissionFilteringSection(policy, section));
			}
			if (sections.isEmpty()) {
				// A filter without sections is one section of its own settings
				sections.add(new PermissionFilteringSection(policy, filter));
			}
			this.permissionFilteringSections = sections.toArray(new PermissionFilteringSection[0]);
		}

		public String getKey() {
			// Plain concatenation with no separator: FilePermission with read gives
			// FilePermissionread, and with action * gives FilePermission*.
			return permission + action;
		}

		PermissionFilter add(PermissionFilter other) {
			// Appends the other filter's sections after this filter's own and returns this, so the
			// first filter of a key ends up holding all of them in policy order.
			List<PermissionFilteringSection> sections = new ArrayList<>(java.util.Arrays.asList(permissionFilteringSections));
			sections.addAll(java.util.Arrays.asList(other.permissionFilteringSections));
			permissionFilteringSections = sections.toArray(new PermissionFilteringSection[0]);
			return this;
		}
	}

	/**
	 * A method whose invocation is reported (and blocked when block is set).
	 */
	public static class InvokedMethodRule {
		@Getter private final String id;
		@Getter private final String classname;
		@Getter private final String method;
		@Getter private final String signature;
		@Getter private final boolean block;

		public InvokedMethodRule(String id, String classname, String method, String signature, boolean block) {
			this.id = id;
			this.classname = classname;
			this.method = method;
			this.signature = signature;
			this.block = block;
		}

		@Override
		public String toString() {
			// The signature follows the method name directly, so id r1 on a.B.run with signature *
			// and block set prints r1: a.B.run* (block).
			return id + ": " + classname + "." + method + signature + (block ? " (block)" : "");
		}
	}
}
