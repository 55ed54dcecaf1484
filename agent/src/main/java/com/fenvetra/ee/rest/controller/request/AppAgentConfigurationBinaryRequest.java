/*
 * Serves both directions of the controller's configuration exchange. The four-argument constructor
 * starts an outgoing request, and the setters write named fields into its payload through the
 * inherited put. The response constructor wraps an HTTP answer, and the getters read fields from
 * it through the inherited get, getString, getLong, getInt and getBoolean. Generic types are read
 * with Jackson TypeReference subclasses. Several setters and getters share a key, so a value the
 * agent sends and the one the controller returns meet under the same name. The complete flag is
 * the only state kept outside the payload.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.AnalyticsBTTypeConversionConfigs;
import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.AnalyticsDynamicServiceConfig;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXServiceConfigListener;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.FederationFriendsConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAppAgentControllerConfigurationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registration and configuration poll of an app agent node (request path {@value #PATH}).
 * A request with machine id "0" registers the node; the answer then holds its ids. Later polls
 * send the node's ids and the timestamps of the configuration parts the agent holds; the answer
 * carries the parts that changed. Each getter reads the answer field of the same name.
 */
public class AppAgentConfigurationBinaryRequest extends AControllerRequest implements IAppAgentControllerConfigurationRequest,
        JMXServiceConfigListener.JMXMetricRulesCarrier {

    /**
     * getRequestPath returns this constant as the path for every instance of this class.
     */
    public static final String PATH = "config";
    /**
     * One key serves both directions. addOrUpdateSupportedFeatures writes the agent's features
     * under it, and getAgentSupportedFeatures reads it from either a request or an answer.
     */
    public static final String FIELD_SUPPORTED_FEATURES = "supportedFeatures";
    /**
     * Shared by setFullConfigUpdateRequested, which writes it, and isFullConfigUpdateRequested,
     * which reads it, so the two cannot use different keys.
     */
    public static final String FIELD_FULL_CONFIG = "fullConfigUpdateRequested";
    /** Used when the answer names no maximum metric name length. */
    public static final int DEFAULT_MAX_METRIC_NAME_LENGTH = 750;

    /**
     * Kept outside the payload. markComplete sets it and nothing here clears it, so once true it
     * stays true for this object. Being volatile, a write from one thread is seen by another
     * thread calling isComplete without locking.
     */
    private volatile boolean complete;

    /**
     * Starts an outgoing request for the given controller host, port and machine id. The setters
     * below then fill its payload.
     */
    public AppAgentConfigurationBinaryRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(logger, controllerHost, port, machineId);
    }

    /**
     * Declares ResponseReadException, so the caller must handle an answer that cannot be read.
     */
    public AppAgentConfigurationBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public String getAccountEdition() {
        return getString("accountEdition");
    }

    @Override
    public String getAccountGUID() {
        return getString("accountGUID");
    }

    @Override
    public String getAccountKey() {
        return getString("accountKey");
    }

    @Override
    public AccountProfile getAccountProfile() {
        return get("accountProfile", AccountProfile.class);
    }

    @Override
    public AnalyticsBTTypeConversionConfigs getAnalyticsBTTypeConversionConfig() {
        return get("analyticsBTTypeConversionConfig", AnalyticsBTTypeConversionConfigs.class);
    }

    @Override
    public AnalyticsConfig getAnalyticsConfig() {
        return get("analyticsConfig", AnalyticsConfig.class);
    }

    @Override
    public long getAnalyticsConfigTimestamp() {
        // The -1 fallback stands for an answer without this timestamp. Every getLong call in this
        // class passes -1 the same way, including getComponentNodeId.
        return getLong("analyticsConfigTimestamp", -1L);
    }

    @Override
    public AnalyticsDynamicServiceConfig getAnalyticsDynamicServiceConfig() {
        return get("analyticsDynamicServiceConfig", AnalyticsDynamicServiceConfig.class);
    }

    @Override
    public LatestConfigChangeInfo<Set<Long>> getAnalyticsEnabledBTs() {
        // The anonymous TypeReference subclass keeps the generic argument Set<Long> at run time,
        // which a plain class literal loses to erasure. It is used wherever the target type is
        // generic.
        return get("analyticsEnabledBTs", new TypeReference<LatestConfigChangeInfo<Set<Long>>>() { });
    }

    @Override
    public long getAnalyticsEnabledBTsTimestamp() {
        return getLong("analyticsEnabledBTsTimestamp", -1L);
    }

    @Override
    public AppAgentOperationInfo getAppAgentOperationInfo() {
        return get("appAgentOperationInfo", AppAgentOperationInfo.class);
    }

    @Override
    public long getAppAgentOperationInfoTimestamp() {
        return getLong("appAgentOperationInfoTimestamp", -1L);
    }

    @Override
    public long getApplicationConfigTimestamp() {
        return getLong("applicationConfigTimestamp", -1L);
    }

    @Override
    public ApplicationConfiguration getApplicationConfiguration() {
        return get("applicationConfiguration", ApplicationConfiguration.class);
    }

    @Override
    public String getApplicationID() {
        return getString("applicationID");
    }

    @Override
    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return get("asyncTransactionConfigs", AsyncTransactionConfigs.class);
    }

    @Override
    public BTConfigurations getBTConfigurations() {
        return get("btConfigurations", BTConfigurations.class);
    }

    @Override
    public Set<ExcludedBT> getBTNameExcludes() {
        // A Set is the target here, so duplicate entries in the answer collapse to one, as decided
        // by ExcludedBT's equality.
        return get("btNameExcludes", new TypeReference<Set<ExcludedBT>>() { });
    }

    @Override
    public Map<Long, Map<Long, String[]>> getBTRuleDiagnosticSessions() {
        // The outer key and the inner key are both read as Long, and each inner value is a String
        // array.
        return get("btRuleDiagnosticSessions", new TypeReference<Map<Long, Map<Long, String[]>>>() { });
    }

    @Override
    public LatestConfigChangeInfo<Set<Long>> getBackgroundTransactions() {
        return get("backgroundTransactions", new TypeReference<LatestConfigChangeInfo<Set<Long>>>() { });
    }

    @Override
    public long getBackgroundTransactionsTimestamp() {
        return getLong("backgroundTransactionsTimestamp", -1L);
    }

    @Override
    public MachinesIPPortConfig getBinaryIPConfig() {
        // The answer field is named "ipConfig", not after the method.
        return get("ipConfig", MachinesIPPortConfig.class);
    }

    @Override
    public Collection<BusinessTransaction> getBusinessTransactions() {
        return get("businessTransactions", new TypeReference<Collection<BusinessTransaction>>() { });
    }

    @Override
    public long getBusinessTransactionsTimestamp() {
        return getLong("businessTransactionsTimestamp", -1L);
    }

    @Override
    public CacheConfigurationInfo getCacheConfigurationInfo() {
        return get("cacheConfigurationInfo", CacheConfigurationInfo.class);
    }

    @Override
    public String getComponentID() {
        return getString("componentID");
    }

    @Override
    public long getComponentNodeId() {
        // Returns -1 when the answer carries no node id. hasInitializationInfo therefore checks
        // the raw field instead of this value.
        return getLong("componentNodeId", -1L);
    }

    @Override
    public String getControllerGUID() {
        return getString("controllerGUID");
    }

    @Override
    public String getControllerProfile() {
        return getString("controllerProfile");
    }

    @Override
    public String getControllerVersion() {
        return getString("controllerVersion");
    }

    @Override
    public CustomExitPointDefinitons getCustomExitPointDefinitons() {
        return get("customExitPointDefinitions", CustomExitPointDefinitons.class);
    }

    @Override
    public DataGathererConfigs getDataGathererConfigurations() {
        return get("dataGathererConfigurations", DataGathererConfigs.class);
    }

    @Override
    public Map<String, Set<Long>> getDeletedEntities() {
        return get("deletedEntities", new TypeReference<Map<String, Set<Long>>>() { });
    }

    @Override
    public int getDiscoveredBTLimit() {
        // The -1 fallback means the answer named no limit, so callers must not treat the result as
        // a count without checking it.
        return getInt("discoveredBTLimit", -1);
    }

    @Override
    public ErrorConfiguration getErrorConfig() {
        return get("errorConfig", ErrorConfiguration.class);
    }

    @Override
    public AppAgentExitCallInfo getExitCallInfoResponse() {
        // Reads the same "exitCallInfo" key that setExitCallInfoRequest writes. The agent's query
        // and the controller's resolution travel under one name.
        return get("exitCallInfo", AppAgentExitCallInfo.class);
    }

    @Override
    public FederationFriendsConfig getFederationConfig() {
        return get("federationConfig", FederationFriendsConfig.class);
    }

    @Override
    public InfoPointGathererConfigs getInfoPointGathererConfigurations() {
        return get("infoPointGathererConfigurations", InfoPointGathererConfigs.class);
    }

    @Override
    public LatestConfigChangeInfo<Set<Long>> getLogGuidInjectionEnabledBTs() {
        return get("logGuidInjectionEnabledBTs", new TypeReference<LatestConfigChangeInfo<Set<Long>>>() { });
    }

    @Override
    public long getLogGuidInjectionEnabledBTsTimestamp() {
        return getLong("logGuidInjectionEnabledBTsTimestamp", -1L);
    }

    @Override
    public String getMachineID() {
        return getString("machineId");
    }

    /** The JMX metric rules (answer field "jmxMetricRules"), null when the answer has none. */
    @Override
    public JMXMetricRule[] getJmxMetricRules() {
        // Also serves JMXMetricRulesCarrier, so the JMX service can take the rules straight from
        // this answer. A plain array class literal is enough here because arrays keep their
        // element type at run time.
        return get("jmxMetricRules", JMXMetricRule[].class);
    }

    @Override
    public String getMatchPointConfigurations() {
        return getString("matchPointConfigurations");
    }

    @Override
    public int getMaxMetricNameLength() {
        // Worked example: an answer without maxMetricNameLength gives 750, and an answer with
        // maxMetricNameLength 500 gives 500.
        return getInt("maxMetricNameLength", DEFAULT_MAX_METRIC_NAME_LENGTH);
    }

    @Override
    public MemoryConfigurationInfo getMemoryConfigurationInfo() {
        return get("memoryConfigurationInfo", MemoryConfigurationInfo.class);
    }

    @Override
    public NodeProperties getNodeProperties() {
        return get("nodeProperties", NodeProperties.class);
    }

    @Override
    public BTConfigurations getNonOriginatingBTConfiguration() {
        return get("nonOriginatingBTConfiguration", BTConfigurations.class);
    }

    @Override
    public Map<Long, Object[]> getOnDemandDiagnosticSessions() {
        // The values stay Object arrays, so Jackson gives each element its natural JSON type:
        // String, Number, Boolean, List or Map.
        return get("onDemandDiagnosticSessions", new TypeReference<Map<Long, Object[]>>() { });
    }

    @Override
    public ReregisterNodeTicket getReregisterNodeTicket() {
        // Reads the same "reregisterNodeTicket" key that setReregisterNodeTicket writes.
        return get("reregisterNodeTicket", ReregisterNodeTicket.class);
    }

    @Override
    public String getServerID() {
        return getString("serverID");
    }

    @Override
    public long getServiceEndPointConfigurationsTimeStamp() {
        // Reads the same "serviceEndPointConfigurationsTimestamp" key that
        // setServiceEndPointConfigurationsTimeStamp writes.
        return getLong("serviceEndPointConfigurationsTimestamp", -1L);
    }

    @Override
    public ServiceEndpointDefinition[] getServiceEndPointDefinitions() {
        // The array type is passed through a TypeReference here, while getJmxMetricRules uses a
        // class literal; both name the same kind of target.
        return get("serviceEndPointDefinitions", new TypeReference<ServiceEndpointDefinition[]>() { });
    }

    @Override
    public ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs() {
        return get("serviceEndpointMatchConfigs", new TypeReference<ServiceEndpointMatchConfig[]>() { });
    }

    @Override
    public Collection<ApplicationDiagnosticData> getThreadTasks() {
        return get("threadTasks", new TypeReference<Collection<ApplicationDiagnosticData>>() { });
    }

    @Override
    public Map<Long, NodeResolutionInfo> getUnResolvedBackendCallInfosMap() {
        // The answer field is "unresolvedBackendCallInfos". Map keys are read as Long.
        return get("unresolvedBackendCallInfos", new TypeReference<Map<Long, NodeResolutionInfo>>() { });
    }

    @Override
    public String getVendorId() {
        return getString("vendorId");
    }

    @Override
    public boolean isAgentDisabled() {
        // Every is* flag below falls back to false, so a missing field reads as not set.
        return getBoolean("agentDisabled", false);
    }

    @Override
    public boolean isAppAgentReregistrationRequested() {
        return getBoolean("appAgentReregistrationRequested", false);
    }

    @Override
    public boolean isCrossAppResolutionEnabled() {
        return getBoolean("crossAppResolutionEnabled", false);
    }

    @Override
    public boolean isInitialAgentRegistrationAttempt() {
        // Reads the key that setInitialAgentRegistrationAttempt writes. On a request built here,
        // it is true only after that setter ran.
        return getBoolean("initialAgentRegistrationAttempt", false);
    }

    @Override
    public boolean isStopAgentFromReporting() {
        return getBoolean("stopAgentFromReporting", false);
    }

    /**
     * The answer holds a node's ids (node, tier and application), i.e. registration succeeded.
     */
    @Override
    public boolean hasInitializationInfo() {
        // All four conditions must hold. getRaw is used for componentNodeId because getLong would
        // return its -1 fallback and could not tell an absent field. For example, a success answer
        // with all three ids but no componentNodeId gives false.
        return isStatusSuccess() && getRaw("componentNodeId") != null && getString("componentID") != null
                && getString("applicationID") != null;
    }

    @Override
    public boolean isFullConfigUpdateRequested() {
        return getBoolean(FIELD_FULL_CONFIG, false);
    }

    @Override
    public void setFullConfigUpdateRequested() {
        // Puts the value straight into the map returned by getPayload instead of going through
        // put. There is no setter for false; leaving the field out reads as false in
        // isFullConfigUpdateRequested.
        getPayload().put(FIELD_FULL_CONFIG, Boolean.TRUE);
    }

    @Override
    public void setInitialAgentRegistrationAttempt() {
        put("initialAgentRegistrationAttempt", Boolean.TRUE);
    }

    @Override
    public void setHostIdentifyingInfo(String uniqueHostId, String nodeUniqueLocalId) {
        // Both ids are written in one call under separate keys.
        put("uniqueHostId", uniqueHostId);
        put("nodeUniqueLocalId", nodeUniqueLocalId);
    }

    @Override
    public void markEphemeral() {
        // The flag is only written here; no getter in this class reads "ephemeralNode".
        put("ephemeralNode", Boolean.TRUE);
    }

    @Override
    public void markComplete() {
        // Only this object's flag changes; the payload stays as it was.
        complete = true;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    /**
     * Adds features to those sent; a feature already named takes the new value.
     */
    @Override
    public void addOrUpdateSupportedFeatures(Map<String, Boolean> features) {
        // A null argument leaves any features already stored untouched.
        if (features == null) {
            return;
        }
        // Reads back what earlier calls stored. The result can be null when nothing is stored yet,
        // which the check below handles.
        Map<String, Boolean> all = get(FIELD_SUPPORTED_FEATURES, new TypeReference<LinkedHashMap<String, Boolean>>() { });
        // Builds a new map instead of changing the one read. Insertion order is kept, so earlier
        // features stay ahead of new ones.
        Map<String, Boolean> merged = new LinkedHashMap<String, Boolean>();
        if (all != null) {
            merged.putAll(all);
        }
        // Later entries win. Stored {a=true, b=false} merged with {b=true, c=true} gives {a=true,
        // b=true, c=true}, in the order a, b, c, because replacing b keeps its place.
        merged.putAll(features);
        // The merged map replaces the whole field, so repeated calls build up all features sent so
        // far.
        put(FIELD_SUPPORTED_FEATURES, merged);
    }

    /**
     * On an answer: the features the controller supports; on a request: those the agent sends.
     */
    @Override
    public SupportedFeatures getAgentSupportedFeatures() {
        // The same key is read whether this object is an outgoing request or a received answer, so
        // the meaning depends on which constructor built it.
        return new SupportedFeatures(get(FIELD_SUPPORTED_FEATURES, new TypeReference<LinkedHashMap<String, Boolean>>() { }));
    }

    @Override
    public void setAccountProfileTimestamp(long timestamp) {
        // Long.valueOf boxes the value for the payload. Every timestamp setter below follows the
        // same pattern, each under its own key.
        put("accountProfileTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setAnalyticsBTTypeConversionConfigTimestamp(long timestamp) {
        put("analyticsBTTypeConversionConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setAnalyticsConfigTimestamp(long timestamp) {
        // Writes the key getAnalyticsConfigTimestamp reads. The analyticsEnabledBTs,
        // appAgentOperationInfo, applicationConfig, backgroundTransactions and
        // businessTransactions timestamp setters likewise share keys with their getters.
        put("analyticsConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setAnalyticsDynamicServiceConfigTimestamp(long timestamp) {
        put("analyticsDynamicServiceConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setAnalyticsEnabledBTsTimestamp(long timestamp) {
        put("analyticsEnabledBTsTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setAppAgentOperationInfoTimestamp(long timestamp) {
        put("appAgentOperationInfoTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setApplicationConfigTimestamp(long timestamp) {
        put("applicationConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setAsyncTransactionConfigChangeTimeStamp(long timestamp) {
        // The key is "asyncTransactionConfigTimestamp", whatever the method name says.
        put("asyncTransactionConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setBTConfigNonOriginatingTimestamp(long timestamp) {
        put("btConfigNonOriginatingTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setBTConfigTimestamp(long timestamp) {
        put("btConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setBackgroundTransactionsTimestamp(long timestamp) {
        put("backgroundTransactionsTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setBusinessTransactionsTimestamp(long timestamp) {
        put("businessTransactionsTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setCacheConfigurationInfoTimestamp(long timestamp) {
        put("cacheConfigurationInfoTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setCustomExitPointDefTimestamp(long timestamp) {
        put("customExitPointDefTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setDataGathererConfigTimestamp(long timestamp) {
        put("dataGathererConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setFederationConfigTimestamp(long timestamp) {
        put("federationConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setIPConfigurationTimeStamp(long timestamp) {
        // The key is "ipConfigurationTimestamp", while the answer part itself comes under
        // "ipConfig".
        put("ipConfigurationTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setInfoPointGathererConfigTimestamp(long timestamp) {
        put("infoPointGathererConfigTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setLogGuidInjectionTimestamp(long timestamp) {
        // The key written is "logGuidInjectionTimestamp", as it stands.
        put("logGuidInjectionTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setMemoryConfigurationInfoTimestamp(long timestamp) {
        put("memoryConfigurationInfoTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setServiceEndPointConfigurationsTimeStamp(long timestamp) {
        put("serviceEndPointConfigurationsTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setTransactionConfigurationTimeStamp(long timestamp) {
        put("transactionConfigurationTimestamp", Long.valueOf(timestamp));
    }

    @Override
    public void setAgentVersion(String value) {
        put("agentVersion", value);
    }

    @Override
    public void setAppAgentOperationStatus(Map<Long, AppAgentOperationStatus> value) {
        // The map is keyed by a Long id, with one status per id.
        put("appAgentOperationStatus", value);
    }

    @Override
    public void setApplicationComponentName(String value) {
        put("applicationComponentName", value);
    }

    @Override
    public void setApplicationComponentNodeName(String value) {
        put("applicationComponentNodeName", value);
    }

    @Override
    public void setApplicationID(String value) {
        // Uses the same "applicationID" key that getApplicationID reads on an answer.
        put("applicationID", value);
    }

    @Override
    public void setApplicationName(String value) {
        put("applicationName", value);
    }

    @Override
    public void setAutoResolution(boolean value) {
        // The boolean is boxed before it goes into the payload, as in the other boolean setters.
        put("autoResolution", Boolean.valueOf(value));
    }

    @Override
    public void setEnvironmentVariables(NameValuePair[] value) {
        put("environmentVariables", value);
    }

    @Override
    public void setExitCallInfoRequest(AppAgentExitCallInfo value) {
        // Shares the "exitCallInfo" key with getExitCallInfoResponse. The AppAgentExitCallInfo
        // sent here carries the backend ids to resolve and the time of the data the agent holds.
        put("exitCallInfo", value);
    }

    @Override
    public void setForceAgentRegistrationConfig(boolean value) {
        // The key "forceAgentRegistrationConfig" is written with whatever value is passed, so
        // false is sent explicitly rather than left out.
        put("forceAgentRegistrationConfig", Boolean.valueOf(value));
    }

    @Override
    public void setInstallDir(String value) {
        put("installDir", value);
    }

    @Override
    public void setNodeMetaInfo(NameValuePair[] value) {
        put("nodeMetaInfo", value);
    }

    @Override
    public void setNodeProperties(NodeProperties value) {
        // Shares the "nodeProperties" key with getNodeProperties.
        put("nodeProperties", value);
    }

    @Override
    public void setReregisterNodeTicket(ReregisterNodeTicket value) {
        // Shares the "reregisterNodeTicket" key with getReregisterNodeTicket.
        put("reregisterNodeTicket", value);
    }

    @Override
    public void setReuseNodeName(String value) {
        // The key is "reuseNodeNamePrefix", not the method name.
        put("reuseNodeNamePrefix", value);
    }

    @Override
    public void setServerVersion(String value) {
        put("serverVersion", value);
    }

    @Override
    public void setVmStartupOptions(String[] value) {
        // The String array is stored as given under "vmStartupOptions".
        put("vmStartupOptions", value);
    }

    @Override
    public void setVmSystemProperties(NameValuePair[] value) {
        put("vmSystemProperties", value);
    }

    public void setAgentType(AgentType value) {
        // Writes the AgentType value under "agentType"; no getter in this class reads it back.
        put("agentType", value);
    }

}
