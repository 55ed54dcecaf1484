/*
 * Registers application diagnostic data (ADD) entries with the controller and remembers which keys
 * the controller refused, so they are not sent again. registerWithController is the entry point:
 * it drops blacklisted keys, sends the rest through a registration request built from the
 * configuration channel, and sorts the controller's per-type key-to-id map into confirmed ids and
 * refused keys. Refused keys go through flagMetricAsBlacklisted, which fills a shared set until a
 * size cap is reached. Reaching the cap closes registration entirely and raises a throttled
 * internal event. Only hotDisable clears this state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ADDRegistrationChannel {
    /**
     * Limits the "Unable to get BTRegistrationResponse" warning to the first five consecutive null
     * responses (see the counter at the null-response branch).
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;

    private IConfigurationChannel configChannel;
    private int numBadResponseWarningsIssued = 0;

    private static final int DEFAULT_ADD_BLACKLIST_LIMIT = 500;

    /**
     * Static and not final, so one cap is shared by every instance of this class. It bounds the
     * size of blacklistedADDs, not the number of registrations.
     */
    protected static int addBlacklistLimit = DEFAULT_ADD_BLACKLIST_LIMIT;

    /**
     * Volatile so that once one caller sets it in flagMetricAsBlacklisted, later calls on other
     * threads see it and return early at the top of registerWithController.
     */
    protected volatile boolean blacklistLimitHit = false;

    /**
     * Keys refused or left unconfirmed by the controller. It filters every later request and is
     * emptied only by reset().
     */
    protected ADConcurrentSet<String> blacklistedADDs;

    @Inject
    public ADDRegistrationChannel(IConfigurationChannel configChannel) {
        this.configChannel = configChannel;
        this.blacklistedADDs = new ADConcurrentSet<String>();
    }

    public boolean isInitialized() {
        return configChannel.isInitialized();
    }

    public boolean isControllerCommunicationActive() {
        return configChannel.isControllerCommunicationActive();
    }

    /**
     * Every failure path returns the shared null response rather than throwing, including inactive
     * communication, the cap being hit, an HTTP error, a status failure, a null map or a read
     * exception. Only a successful, parsed reply yields a response holding the confirmed key-to-id
     * map and the controller-limited keys.
     */
    public ADDRegistrationResponse registerWithController(List<ApplicationDiagnosticData> adds, IADLogger logger) {
        if (!configChannel.isControllerCommunicationActive()) {
            logger.debug("Config channel is not initialized");
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }

        // Once the cap has been hit, nothing is sent until reset(). Each such call may fire the
        // throttled event again.
        if (blacklistLimitHit) {
            String message = "ADD blacklist limit reached. No new ADDs will be registered.";
            fireMetricBlacklistCapIfNeeded(message);
            logger.debug(message);
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }

        // Removes keys blacklisted earlier. The second pass below still walks the full adds list,
        // so these keys are flagged again there.
        List<ApplicationDiagnosticData> toRegister = new ArrayList<ApplicationDiagnosticData>();
        for (ApplicationDiagnosticData add : adds) {
            String aDDName = add.getKey();
            if (blacklistedADDs.contains(aDDName)) {
                logger.debug("ADD " + aDDName + " is blacklisted from ADD registration. Will not re-attempt to register");
            } else {
                toRegister.add(add);
            }
        }

        logger.info("Sending ADDs to register " + CollectionHelper.collectionToString(toRegister));
        ILogger registrationLogger = new ChattyLogger(logger);
        IBTRegistrationRequest request = getBtRegistrationRequest(registrationLogger);
        request.setComponentNodeId(configChannel.getNodeIDString());
        request.registerApplicationDiagnosticData(toRegister);
        IHttpExecutionResponse executionResponse = request.sendRequest();
        // A transport exception or a non-OK status ends the call before any response parsing. The
        // blacklist is not touched on this path.
        if (executionResponse.isExceptionHappened() || executionResponse.isStatusNotOk()) {
            logger.error("Failed to register ADD " + executionResponse.getExceptionMessage());
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }

        try {
            IBTRegistrationRequest response = getBtRegistrationResponse(registrationLogger, executionResponse);
            if (AgentDebugEventSender.hasBTChannelListeners) {
                // The debug helper receives the original adds, not the filtered toRegister list.
                BTRegistrationChannelDebugHelper.handleBTRegistrationResponse(request, response, adds);
            }
            if (response != null) {
                // Any parsed response, even a failing one, restarts the bad-response warning
                // count.
                numBadResponseWarningsIssued = 0;
                if (response.isContextualLoggingEnabled()) {
                    AgentRequestLogger.log("ADDRegistration", request, response);
                }
                if (!response.isStatusSuccess()) {
                    logger.error("Controller failed to register errors, reason :" + response.getStatusMessage());
                    return ADDRegistrationResponse.getNullADDRegistrationResponse();
                }

                Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDMap = response.getRegisteredApplicationDiagnosticDataMap();
                if (registeredADDMap == null) {
                    logger.error("Controller response with NULL map for registered errors, payload from controller :" + response.toStringPayload());
                    return ADDRegistrationResponse.getNullADDRegistrationResponse();
                }

                Map<String, Long> verifiedRegisteredADDs = new HashMap<String, Long>();
                List<String> controllerLimitedADDKeyList = new ArrayList<String>();
                for (ApplicationDiagnosticDataType type : registeredADDMap.keySet()) {
                    Map<String, Long> registeredADDs = registeredADDMap.get(type);
                    // A type with no entries is only logged. Its keys stay out of
                    // verifiedRegisteredADDs, so the pass below blacklists them.
                    if (registeredADDs == null || registeredADDs.size() == 0) {
                        logger.error("Controller failed to register adds  type [" + type + "], adds sent for registration " + adds);
                        continue;
                    }

                    for (String key : registeredADDs.keySet()) {
                        Long id = registeredADDs.get(key);
                        // A null id is only warned here, but because it never reaches
                        // verifiedRegisteredADDs it is also blacklisted in the pass below. A
                        // negative id is blacklisted immediately, and -3 additionally puts the key
                        // in the controller-limited list.
                        if (id == null) {
                            logger.warn("Error in registering " + EnumHelper.getNameForEnumConstant(type, type) + " ADD [" + key
                                    + "]. Please verify controller logs for details on failure");
                        } else if (id < 0) {
                            logger.warn("ADD " + key
                                    + " has been flagged for blacklisting. Registration will not be re-attempted until agent reset.");
                            flagMetricAsBlacklisted(key, logger);

                            if (id == -3) {
                                controllerLimitedADDKeyList.add(key);
                            }
                        } else {
                            verifiedRegisteredADDs.put(key, id);
                        }
                    }
                }

                List<String> failedToRegisterADDNameList = null;
                // Any key from adds without a confirmed id is treated as failed and blacklisted.
                // This covers negative or null ids, keys missing from the reply, and keys filtered
                // out before sending.
                for (ApplicationDiagnosticData add : adds) {
                    String key = add.getKey();
                    if (!verifiedRegisteredADDs.containsKey(key)) {
                        if (failedToRegisterADDNameList == null) {
                            failedToRegisterADDNameList = new ArrayList<String>();
                        }
                        logger.warn("ADD " + add.getName() + " failed to register w/ the Controller");
                        failedToRegisterADDNameList.add(add.getName());
                        flagMetricAsBlacklisted(key, logger);
                    }
                }
                return new ADDRegistrationResponse(verifiedRegisteredADDs, controllerLimitedADDKeyList);
            } else {
                // Post-increment compares the old count, so warnings are logged at counts 0
                // through 4 (five times) and then suppressed until a non-null response resets the
                // count.
                if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) {
                    logger.warn("Unable to get BTRegistrationResponse from controller");
                }
            }
        } catch (ResponseReadException e) {
            logger.error("Error in processing response from controller", e);
        }
        return ADDRegistrationResponse.getNullADDRegistrationResponse();
    }

    protected IBTRegistrationRequest getBtRegistrationRequest(ILogger iLogger) {
        return AgentRestRequestFactory.getAgentRESTRequestFactory().getBTRegistrationRequest(configChannel.getControllerHost(),
                configChannel.getControllerPort(), configChannel.getMachineID(), iLogger);
    }

    protected IBTRegistrationRequest getBtRegistrationResponse(ILogger iLogger, IHttpExecutionResponse executionResponse)
            throws ResponseReadException {
        return AgentRestRequestFactory.getAgentRESTRequestFactory().getBTRegistrationResponse(executionResponse, iLogger);
    }

    protected void flagMetricAsBlacklisted(String name, ILogger logger) {
        // The check runs before adding. With the default limit of 500, a set of 499 gives 500 >
        // 500, which is false, so the key is added. At 500 entries, 501 > 500 is true, so the new
        // key is not stored and blacklistLimitHit is set.
        if (blacklistedADDs.size() + 1 > addBlacklistLimit) {
            String message = "ADD registration blacklist limit reached. Future ADDs will not be registered.";
            logger.warn(message);
            fireMetricBlacklistCapIfNeeded(message);
            blacklistLimitHit = true;
        } else {
            blacklistedADDs.add(name);
        }
    }

    protected void fireMetricBlacklistCapIfNeeded(String message) {
        // Reaches the event service through the configuration context each time rather than
        // holding a reference.
        IEventGenerationService egs = configChannel.getConfigurationContext().getLifeCycleManager().getEventHandler().getEventService();
        EventType type = EventType.AGENT_ADD_BLACKLIST_REG_LIMIT_REACHED;
        // Fires only if lastEventTimedOut reports that the previous event of this type is older
        // than 15 * 60 * 1000 (900000), so repeated cap hits do not flood events. The details list
        // every key currently blacklisted.
        if (egs.getInternalEventGenerator().lastEventTimedOut(type, 15 * 60 * 1000)) {
            Map<String, String> details = new HashMap<String, String>();
            details.put("Blacklisted ADDs", StringOperations.convertToCommaSeparateString(blacklistedADDs.getProperSet()));
            egs.getInternalEventGenerator().throwCappedInternalEvent(type, message, details);
        }
    }


    /**
     * Clears both the set and the cap flag together, so registration of previously refused keys
     * resumes.
     */
    private void reset() {
        blacklistedADDs.clear();
        blacklistLimitHit = false;
    }

    public void hotDisable() {
        reset();
    }

    /**
     * Enabling does not restore anything, so after a disable/enable cycle every key gets a fresh
     * registration attempt.
     */
    public void hotEnable() {
        // no-op
    }
        
}
