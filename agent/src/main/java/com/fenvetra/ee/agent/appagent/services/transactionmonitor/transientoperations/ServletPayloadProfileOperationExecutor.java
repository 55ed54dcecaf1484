/*
 * Profiles live servlet requests for a transient session: a "start" parameter installs a state
 * object holding a custom match point definition, a profile type and a bounded map of counters,
 * and a "stop" parameter ends it. While a session is active, request callbacks for the SERVLET
 * entry point are matched against that definition. Each matching request has the data named by the
 * profile type (cookies, headers, parameters, host, port, uri, class or servlet name) counted per
 * name and value pair. A volatile flag on the state marks new counts, and getEventsToSend clears
 * it and packs every counter into one summary event. Request threads write the map while the
 * sender thread reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.HTTPDataGathererUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ATransientAsyncOperationExecutor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationCallback;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ServletPayloadProfileOperationConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientOperationServletPayLoadProfileData;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientOperationServletPayLoadProfileDataItem;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Url profiler.
 */
public class
 ServletPayloadProfileOperationExecutor extends ATransientAsyncOperationExecutor {
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.transientevent.bt.ServletPayloadProfileOperationExecutor");
    /**
     * Resolved through Dagger's Lazy, so the monitoring service is looked up on first use and the
     * same instance is returned afterwards.
     */
    private final Lazy<TransactionMonitoringService> tms;
    private final IConfigurationChannel configurationChannel;
    private final IAgentProperties agentProperties;

    public ServletPayloadProfileOperationExecutor(Lazy<TransactionMonitoringService> tms, IAgentProperties agentProperties, IConfigurationChannel configurationChannel, ITransientSessionOperationsHandler sessionOperationsHandler) {
        super(TransientOperationConstants.OPERATIONS.OPERATION_URL_INTROSPECTION_PROFILING,
                sessionOperationsHandler, logger);
        this.tms = tms;
        this.configurationChannel = configurationChannel;
        this.agentProperties = agentProperties;
    }

    @Override
    public void executeOperationAsynchronously(ITransientOperationInfo operationInfo, ITransientSessionOperationCallback callback) {
        // Parameters are handled in list order, so later entries act on whatever state earlier
        // ones left; a null or empty list does nothing. Each entry must be a
        // ServletPayloadProfileOperationConfig with a non-null operation type, and types other
        // than start and stop are ignored.
        ITransientOperationParameters[] nvpList = operationInfo.getNvpList();
        if (null != nvpList && nvpList.length > 0) {
            for (ITransientOperationParameters genericParam : nvpList) {
                ServletPayloadProfileOperationConfig param = (ServletPayloadProfileOperationConfig) genericParam;

                if (param.getOperationType().equals("start")) {
                    // A start always builds fresh state with an empty map and installs it as the
                    // active state, so counts from an earlier session are not carried into the new
                    // one.
                    createServletPayloadProfileTransientOperationStateMomento(getTransactionMonitoringService(), getTransientSessionOperationsHandler().getTransientOperationsSessionType(), param.getCustomMatchPointDefinition(), param.getTransientSessionId(), operationInfo, callback, param.getProfileType()
                    );
                    if (isDebugEnabled) {
                        logger.debug("Starting ServletPayloadProfileOperationExecutor");
                    }
                } else if (param.getOperationType().equals("stop")) {
                    stopActiveOperation();
                }
            }
        }
    }

    @Override
    public void stopActiveOperation() {
        // Returns without effect when no session is active; the profile counts live in the state
        // object, so resetting that state is what ends the session's data.
        TransientAsyncOperationStateMomento operationStateMomento = getActiveAsyncOperationState();
        if (operationStateMomento == null) {
            return;
        }
        resetActiveAsyncOperationState();
        if (isDebugEnabled) {
            logger.debug("Starting ServletPayloadProfileOperationExecutor");
        }
    }

    @Override
    public List<TransientEventData> getEventsToSend() {
        // With no active session this returns the shared empty list.
        ServletPayloadProfileTransientOperationStateMomento operationStateMomento = (ServletPayloadProfileTransientOperationStateMomento) getActiveAsyncOperationState();
        if (operationStateMomento == null) {
            return EMPTY_EVENTS_TO_SEND;
        }

        List<TransientEventData> eventsToSend = new ArrayList<TransientEventData>();
        if (operationStateMomento.isProfileUpdated()) {
            // The flag is cleared before the summary is built, so a request counted while the
            // snapshot is taken sets it again and triggers another send on the next call rather
            // than being left unsent.
            operationStateMomento.setProfileUpdated(false); // race will result in duplicate data
            TransientEventData profileSummaryEventData = getProfileSummaryEventData(configurationChannel, operationStateMomento);
            if (null != profileSummaryEventData) {
                eventsToSend.add(profileSummaryEventData);
            }
        }
        return eventsToSend;

    }

    @Override
    public boolean isWaitingForCallback(String entryPointType){
        // The active check short-circuits, so a null entryPointType causes an exception only while
        // a session is active.
        return isOperationActive() && entryPointType.equals("SERVLET");
    }

    @Override
    public boolean handleTransientOperationCallback(Object... eventObject) {
        // The callback arguments are positional: index 2 is the entry point type, 3 the request
        // payload, 4 the acceptor and 5 a non-null Integer transformation id, so the array needs
        // at least six elements.
        String entryPointType = (String) eventObject[2];
        IMatchPointPayload matchPointPayload = (IMatchPointPayload) eventObject[3];
        ITransactionAcceptor transactionAcceptor = (ITransactionAcceptor) eventObject[4];
        int transformationId = (Integer) eventObject[5];

        boolean isServletRequest = matchPointPayload instanceof ServletRequest;
        // Only servlet payloads arriving on the SERVLET entry point are profiled; anything else
        // falls through to the final false.
        if (isServletRequest && entryPointType.equals("SERVLET")) {
            if (isServletRequest) {
                ((ServletRequest) matchPointPayload).setLiveModeBTRequest(true);
            }
            ServletPayloadProfileTransientOperationStateMomento operationStateMomento =
                    (ServletPayloadProfileTransientOperationStateMomento) getActiveAsyncOperationState();
            if (operationStateMomento == null) {
                return false;
            }

            CustomMatchPointDefinition customMatchPointDefinition = operationStateMomento.getCurrentActiveConfig();
            if (customMatchPointDefinition == null) {
                return false;
            }
            // A throwaway config is built per request whose only custom definition is the one the
            // session started with, wrapped in a TransientConfigHolder for the acceptor.
            MatchPointDiscoveryConfig matchPointDiscoveryConfig = new AgentMatchPointDiscoveryConfig(false, null, new ExcludeRule[0], logger);
            TransactionMatchPointConfig transactionMatchPointConfig = new TransactionMatchPointConfig();
            transactionMatchPointConfig.setDiscoveryConfig(matchPointDiscoveryConfig);
            transactionMatchPointConfig.addCustomMatchPointDefinition(customMatchPointDefinition);

            String transientBTName = transactionAcceptor.acceptAndIdentifyTransientBT(matchPointPayload, transformationId,
                    new TransientConfigHolder(transactionMatchPointConfig), true);
            if (logger.isDebugEnabled()) {
                logger.debug("Live Mode TransientBTName = " + transientBTName);
            }
            // A non-null name from the acceptor is taken to mean the request matched the session's
            // definition; only then is its data counted.
            if (null != transientBTName) {
                handleTransientOperationCallbackInternal(getTransactionMonitoringService(), agentProperties, operationStateMomento, matchPointPayload);
            }
        }
        // Returns false on every path, including after a matching request was counted.
        return false;
    }

    private static void handleTransientOperationCallbackInternal(TransactionMonitoringService tms, IAgentProperties agentProperties, ServletPayloadProfileTransientOperationStateMomento operationStateMomento, IMatchPointPayload matchPointPayload) {
        // No counting happens once the state has no operation info to report against.
        ITransientOperationInfo operationInfo = operationStateMomento.getActiveTransientOperationInfo();
        if (operationInfo == null) {
            return;
        }
        // This is reached only after the caller's instanceof ServletRequest check, so the cast
        // holds.
        final ServletRequest servletRequest = (ServletRequest) matchPointPayload;
        String profileType = operationStateMomento.getProfileType();
        // The constant-first equals tolerates a null profile type, and a type outside this chain
        // records nothing. Map-based types count every gathered entry; the remaining types count a
        // single value per request.
        if ("cookies".equals(profileType)) {
            Map<String, String> cookies = new HashMap<String, String>();
            HTTPDataGathererUtil.gatherAllCookies(cookies, servletRequest, logger);
            reportMap(operationStateMomento, cookies);
        } else if ("headers".equals(profileType)) {
            Map<String, String> httpHeaders = new HashMap<String, String>();
            HTTPDataGathererUtil.gatherAllHeadersWithPrefix(httpHeaders, servletRequest, "", logger);
            reportMap(operationStateMomento, httpHeaders);
        } else if ("parameters".equals(profileType)) {
            Map<String, String> httpParams = new HashMap<String, String>();
            HTTPDataGathererUtil.gatherAllHTTPParameters(httpParams, null, servletRequest, agentProperties, logger);
            reportMap(operationStateMomento, httpParams);
        } else if ("hostName".equals(profileType)) {
            // For example, with profile type port, three matched requests to port 8080 leave one
            // key, port and 8080, with a load of 3.
            reportLiveModeBTSummary(operationStateMomento, "hostName", servletRequest.getHost());
        } else if ("port".equals(profileType)) {
            reportLiveModeBTSummary(operationStateMomento, "port", String.valueOf(servletRequest.getPort()));
        } else if ("uri".equals(profileType)) {
            reportLiveModeBTSummary(operationStateMomento, "uri", String.valueOf(servletRequest.getUri()));
        } else if ("classMatch".equals(profileType)) {
            reportLiveModeBTSummary(operationStateMomento, "classMatch", String.valueOf(servletRequest.getClassName()));
        } else if ("servlet".equals(profileType)) {
            reportLiveModeBTSummary(operationStateMomento, "servlet", String.valueOf(servletRequest.getServletName()));
        }
    }

    private static void reportMap(ServletPayloadProfileTransientOperationStateMomento operationStateMomento, Map<String, String> map) {
        // A null or empty map reports nothing; otherwise each entry is counted once, so a request
        // with two headers raises two counters by one each, and a repeat of the same request
        // raises both to 2.
        if (map != null && map.size() > 0) {
            int i = 0;
            for (Map.Entry<String, String> entry : map.entrySet()
                    ) {
                reportLiveModeBTSummary(operationStateMomento, entry.getKey(), entry.getValue());
            }
        }
    }

    private static void reportLiveModeBTSummary(ServletPayloadProfileTransientOperationStateMomento operationStateMomento, String name, String value) {
        BoundedConcurrentHashMap<ServletPayloadProfileKey, ServletPayloadProfileHolder> servletPayloadProfileMap = operationStateMomento.getUrlsProfileInfoMap();
        ServletPayloadProfileKey key = new ServletPayloadProfileKey(name, value);
        // Looking up first avoids allocating a holder for pairs already seen; putIfAbsent then
        // settles a race where two threads add the same new pair, and the loser adopts the
        // winner's holder so all increments land on one counter.
        ServletPayloadProfileHolder servletPayloadProfileHolder = servletPayloadProfileMap.get(key);
        if (null == servletPayloadProfileHolder) {
            servletPayloadProfileHolder = new ServletPayloadProfileHolder(name, value);
            ServletPayloadProfileHolder old = servletPayloadProfileMap.putIfAbsent(key, servletPayloadProfileHolder);
            if (null != old) {
                servletPayloadProfileHolder = old;
            }
        }
        // The counter is raised before the volatile flag is written, so a sender that reads the
        // flag as true also sees this increment.
        servletPayloadProfileHolder.incrementLoad();
        operationStateMomento.setProfileUpdated(true);
    }

    /**
     * Wraps the full summary in an event addressed with the active operation's session type,
     * session id and operation id, plus this node's id and the live mode session id; each event
     * carries running totals for every key, not the change since the last event.
     */
    private static TransientEventData getProfileSummaryEventData(IConfigurationChannel configurationChannel,
                                                                 ServletPayloadProfileTransientOperationStateMomento operationStateMomento) {
        TransientOperationServletPayLoadProfileData result = getProfileSummayData(operationStateMomento);
        TransientEventData transientEventData = createTransientEventResponseData(
                operationStateMomento.getActiveTransientOperationInfo().getSessionType(),
                operationStateMomento.getActiveTransientOperationInfo().getSessionId(),
                operationStateMomento.getActiveTransientOperationInfo().getOpId());
        transientEventData.setOperation(TransientOperationConstants.OPERATIONS.OPERATION_URL_INTROSPECTION_PROFILING.name());
        transientEventData.setNodeId(configurationChannel.getNodeID());
        transientEventData.setTransientBTSessionId(operationStateMomento.getTransientLiveModeSessionId());
        transientEventData.setTransientBTSessionOperationId(operationStateMomento.getActiveTransientOperationInfo().getOpId());
        transientEventData.setData(new ITransientOperationResult[]{result});
        return transientEventData;
    }

    private static TransientOperationServletPayLoadProfileData getProfileSummayData(ServletPayloadProfileTransientOperationStateMomento operationStateMomento) {

        TransientOperationServletPayLoadProfileData result = new TransientOperationServletPayLoadProfileData();
        // The profile type is always set, so a summary for an empty map still tells the receiver
        // which data it was for, with its item array left unset.
        result.setProfileDataType(operationStateMomento.getProfileType());
        BoundedConcurrentHashMap<ServletPayloadProfileKey, ServletPayloadProfileHolder> urlProfileDataItemsMap = operationStateMomento.getUrlsProfileInfoMap();
        if (null != urlProfileDataItemsMap && urlProfileDataItemsMap.fastApproximateSize() > 0) {
            // A key may be added while values() is iterated, so the items are collected into a
            // list first and the array is sized from what the iteration yielded.
            List<TransientOperationServletPayLoadProfileDataItem> profileDataItems = new ArrayList<TransientOperationServletPayLoadProfileDataItem>();
            for (ServletPayloadProfileHolder profileDataItemHoldfer : urlProfileDataItemsMap.values()
                    ) {
                profileDataItems.add(profileDataItemHoldfer.toDTO());
            }
            result.setServletPayLoadProfileDataItems(profileDataItems.toArray(new TransientOperationServletPayLoadProfileDataItem[profileDataItems.size()]));
        }
        return result;
    }

    /**
     * State for one profiling session: the definition requests are matched against, the profile
     * type, the counters, and a flag that request threads set and the sender clears. The
     * definition and profile type are fixed at construction.
     */
    static class ServletPayloadProfileTransientOperationStateMomento extends ATransientAsyncOperationExecutor.TransientAsyncOperationStateMomento {

        /**
         * Keyed by name and value, with each holder counting matched requests that carried that
         * pair; its size is capped by the monitoring service's introspection profile data limit
         * under a silent-fail bound policy.
         */
        private final BoundedConcurrentHashMap<ServletPayloadProfileKey, ServletPayloadProfileHolder> urlsProfileInfoMap;
        private final CustomMatchPointDefinition currentActiveConfig;
        private final String profileType;
        /**
         * Volatile because request threads set it while the sender thread reads and clears it.
         */
        private volatile boolean profileUpdated = false;

        public ServletPayloadProfileTransientOperationStateMomento(TransactionMonitoringService tms,
                                                                   TransientOperationConstants.SESSION_TYPE sessionType, CustomMatchPointDefinition currentActiveConfig,
                                                                   String transientLiveModeSessionId, ITransientOperationInfo activeTransientOperationInfo,
                                                                   ITransientSessionOperationCallback callback, String profileType) {

            super(activeTransientOperationInfo, callback, transientLiveModeSessionId);
            urlsProfileInfoMap = createServletPayloadProfileMap(tms);
            this.currentActiveConfig = currentActiveConfig;
            this.profileType = profileType;
        }

        private BoundedConcurrentHashMap<ServletPayloadProfileKey, ServletPayloadProfileHolder> createServletPayloadProfileMap(TransactionMonitoringService tms) {
            // The limit is read from the service once per session, when the state is created.
            return new BoundedConcurrentHashMap<ServletPayloadProfileKey, ServletPayloadProfileHolder>(tms.getMaxIntrospectionProfileDataLimit(),
                    BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                    "TransactionMonitoringService", "max-introspection-profile-data-limit");
        }

        public BoundedConcurrentHashMap<ServletPayloadProfileKey, ServletPayloadProfileHolder> getUrlsProfileInfoMap() {
            return urlsProfileInfoMap;
        }

        public CustomMatchPointDefinition getCurrentActiveConfig() {
            return currentActiveConfig;
        }

        public String getProfileType() {
            return profileType;
        }


        public boolean isProfileUpdated() {
            return profileUpdated;
        }

        public void setProfileUpdated(boolean profileUpdated) {
            this.profileUpdated = profileUpdated;
        }
    }

    /**
     * Creates the state and hands it to setActiveAsyncOperationState before returning it; the
     * caller in executeOperationAsynchronously ignores the return value.
     */
    private ServletPayloadProfileTransientOperationStateMomento createServletPayloadProfileTransientOperationStateMomento(TransactionMonitoringService tms, TransientOperationConstants.SESSION_TYPE sessionType, CustomMatchPointDefinition currentActiveConfig, String transientLiveModeSessionId, ITransientOperationInfo activeTransientOperationInfo, ITransientSessionOperationCallback callback, String profileType) {
        ServletPayloadProfileTransientOperationStateMomento momento = new ServletPayloadProfileTransientOperationStateMomento(tms, sessionType, currentActiveConfig, transientLiveModeSessionId, activeTransientOperationInfo, callback, profileType);
        setActiveAsyncOperationState(momento);
        return momento;
    }

    private TransactionMonitoringService getTransactionMonitoringService() {
        return tms.get();
    }
}
