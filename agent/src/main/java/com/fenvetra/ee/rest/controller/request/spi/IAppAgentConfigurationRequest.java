/*
 * Declares both sides of one app agent node's registration and configuration poll. The set methods
 * fill the outgoing request with the node's identity, environment and the timestamps of
 * configuration parts it holds. The get methods read the controller's answer: ids, configuration
 * parts and status flags. A caller fills the request, sends it through the inherited sendRequest,
 * reads the answer, then uses markComplete once the answer has reached the agent's listeners.
 */
package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.AnalyticsBTTypeConversionConfigs;
import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.AnalyticsDynamicServiceConfig;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.FederationFriendsConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.AppAgentOperationInfo;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.CacheConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.ExcludedBT;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.MemoryConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.NodeProperties;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Registration and configuration poll of an app agent node. Filled with what the agent has (names,
 * the timestamps of the configuration parts it already holds) and sent; the controller's answer
 * carries the node's ids and the configuration parts that changed since those timestamps.
 */
public interface IAppAgentConfigurationRequest extends IAppAgentRequest {

    /**
     * Account details are read from the controller's answer, not set by the agent; this interface
     * has no setters for them.
     */
    String getAccountEdition();

    String getAccountGUID();

    String getAccountKey();

    AccountProfile getAccountProfile();

    AnalyticsBTTypeConversionConfigs getAnalyticsBTTypeConversionConfig();

    AnalyticsConfig getAnalyticsConfig();

    /**
     * Timestamp getters let the agent keep the version of a part it received and pass it back
     * through the matching setter on its next poll, e.g. getAnalyticsConfigTimestamp then
     * setAnalyticsConfigTimestamp.
     */
    long getAnalyticsConfigTimestamp();

    AnalyticsDynamicServiceConfig getAnalyticsDynamicServiceConfig();

    /**
     * LatestConfigChangeInfo wraps a set of long ids together with its change information. The
     * same shape is used for background transactions and log GUID injection below.
     */
    LatestConfigChangeInfo<Set<Long>> getAnalyticsEnabledBTs();

    long getAnalyticsEnabledBTsTimestamp();

    AppAgentOperationInfo getAppAgentOperationInfo();

    long getAppAgentOperationInfoTimestamp();

    long getApplicationConfigTimestamp();

    ApplicationConfiguration getApplicationConfiguration();

    String getApplicationID();

    AsyncTransactionConfigs getAsyncTransactionConfigs();

    BTConfigurations getBTConfigurations();

    Set<ExcludedBT> getBTNameExcludes();

    Map<Long, Map<Long, String[]>> getBTRuleDiagnosticSessions();

    LatestConfigChangeInfo<Set<Long>> getBackgroundTransactions();

    long getBackgroundTransactionsTimestamp();

    MachinesIPPortConfig getBinaryIPConfig();

    Collection<BusinessTransaction> getBusinessTransactions();

    long getBusinessTransactionsTimestamp();

    CacheConfigurationInfo getCacheConfigurationInfo();

    String getComponentID();

    long getComponentNodeId();

    String getControllerGUID();

    String getControllerProfile();

    String getControllerVersion();

    CustomExitPointDefinitons getCustomExitPointDefinitons();

    DataGathererConfigs getDataGathererConfigurations();

    /**
     * Deleted entities are grouped under a string key, each key holding the set of long ids
     * removed.
     */
    Map<String, Set<Long>> getDeletedEntities();

    int getDiscoveredBTLimit();

    ErrorConfiguration getErrorConfig();

    AppAgentExitCallInfo getExitCallInfoResponse();

    FederationFriendsConfig getFederationConfig();

    InfoPointGathererConfigs getInfoPointGathererConfigurations();

    LatestConfigChangeInfo<Set<Long>> getLogGuidInjectionEnabledBTs();

    long getLogGuidInjectionEnabledBTsTimestamp();

    String getMachineID();

    String getMatchPointConfigurations();

    int getMaxMetricNameLength();

    MemoryConfigurationInfo getMemoryConfigurationInfo();

    NodeProperties getNodeProperties();

    BTConfigurations getNonOriginatingBTConfiguration();

    Map<Long, Object[]> getOnDemandDiagnosticSessions();

    ReregisterNodeTicket getReregisterNodeTicket();

    String getServerID();

    long getServiceEndPointConfigurationsTimeStamp();

    ServiceEndpointDefinition[] getServiceEndPointDefinitions();

    ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs();

    Collection<ApplicationDiagnosticData> getThreadTasks();

    Map<Long, NodeResolutionInfo> getUnResolvedBackendCallInfosMap();

    String getVendorId();

    /**
     * Boolean status flags read from the answer. Except isInitialAgentRegistrationAttempt, none
     * has a setter in this interface.
     */
    boolean isAgentDisabled();

    boolean isAppAgentReregistrationRequested();

    boolean isCrossAppResolutionEnabled();

    /**
     * Paired with setInitialAgentRegistrationAttempt, which takes no argument, so through this
     * interface the mark can be turned on but never off.
     */
    boolean isInitialAgentRegistrationAttempt();

    boolean isStopAgentFromReporting();

    /**
     * Raw payload map underneath the typed getters and setters. setPayload supplies a whole map in
     * one call.
     */
    Map<String, Object> getPayload();

    void setPayload(Map<String, Object> payload);

    /**
     * True when the answer holds the ids of a registered node.
     */
    boolean hasInitializationInfo();

    /**
     * Like the registration attempt mark, setFullConfigUpdateRequested takes no argument, so
     * callers can only raise this request, not clear it.
     */
    boolean isFullConfigUpdateRequested();

    void setFullConfigUpdateRequested();

    void setInitialAgentRegistrationAttempt();

    /**
     * Both host identifiers are supplied together in one call.
     */
    void setHostIdentifyingInfo(String uniqueHostId, String nodeUniqueLocalId);

    void markEphemeral();

    /**
     * Marks an answer as fully handed to the agent's listeners.
     */
    void markComplete();

    boolean isComplete();

    /**
     * Takes feature names mapped to on/off flags. In SupportedFeatures on the controller-side
     * interface, a feature that is not named counts as off.
     */
    void addOrUpdateSupportedFeatures(Map<String, Boolean> features);

    /**
     * Timestamps are primitive longs, so no part can be sent as absent. Some of these setters,
     * such as account profile, IP configuration and cache configuration, have no matching getter
     * here, so their values cannot be read back through this interface.
     */
    void setAccountProfileTimestamp(long timestamp);

    void setAnalyticsBTTypeConversionConfigTimestamp(long timestamp);

    void setAnalyticsConfigTimestamp(long timestamp);

    void setAnalyticsDynamicServiceConfigTimestamp(long timestamp);

    void setAnalyticsEnabledBTsTimestamp(long timestamp);

    void setAppAgentOperationInfoTimestamp(long timestamp);

    void setApplicationConfigTimestamp(long timestamp);

    void setAsyncTransactionConfigChangeTimeStamp(long timestamp);

    void setBTConfigNonOriginatingTimestamp(long timestamp);

    void setBTConfigTimestamp(long timestamp);

    void setBackgroundTransactionsTimestamp(long timestamp);

    void setBusinessTransactionsTimestamp(long timestamp);

    void setCacheConfigurationInfoTimestamp(long timestamp);

    void setCustomExitPointDefTimestamp(long timestamp);

    void setDataGathererConfigTimestamp(long timestamp);

    void setFederationConfigTimestamp(long timestamp);

    void setIPConfigurationTimeStamp(long timestamp);

    void setInfoPointGathererConfigTimestamp(long timestamp);

    void setLogGuidInjectionTimestamp(long timestamp);

    void setMemoryConfigurationInfoTimestamp(long timestamp);

    void setServiceEndPointConfigurationsTimeStamp(long timestamp);

    void setTransactionConfigurationTimeStamp(long timestamp);

    /**
     * Descriptive data about the node and its runtime that the agent reports, from versions and
     * names to the install directory.
     */
    void setAgentVersion(String value);

    /**
     * One operation status per long key.
     */
    void setAppAgentOperationStatus(Map<Long, AppAgentOperationStatus> value);

    void setApplicationComponentName(String value);

    void setApplicationComponentNodeName(String value);

    void setApplicationID(String value);

    void setApplicationName(String value);

    void setAutoResolution(boolean value);

    /**
     * Environment variables, node meta info and VM system properties all travel as NameValuePair
     * arrays; startup options are plain strings.
     */
    void setEnvironmentVariables(NameValuePair[] value);

    void setExitCallInfoRequest(AppAgentExitCallInfo value);

    void setForceAgentRegistrationConfig(boolean value);

    void setInstallDir(String value);

    void setNodeMetaInfo(NameValuePair[] value);

    /**
     * NodeProperties has both this setter and getNodeProperties, so it can go out with the request
     * and come back in the answer.
     */
    void setNodeProperties(NodeProperties value);

    /**
     * The ticket likewise has a getter, getReregisterNodeTicket, so it can travel in both
     * directions.
     */
    void setReregisterNodeTicket(ReregisterNodeTicket value);

    void setReuseNodeName(String value);

    void setServerVersion(String value);

    void setVmStartupOptions(String[] value);

    void setVmSystemProperties(NameValuePair[] value);

}
