/*
 * Decides, for one entry-point call, whether the current request continues a transaction from an
 * upstream tier or starts or joins a locally identified business transaction (BT), and registers
 * the result with the transaction monitor. A request is continued from a correlation header string
 * or from in-process continuation info, through the two processContinuingTransaction overloads.
 * When neither source continues a transaction, the match-point payload goes through custom-rule
 * resolution, exclude rules and naming-scheme discovery into getOrCreateTransaction and the BT
 * registry. Subclasses supply the BT type, the entry-point type string and the rule matcher, and
 * may override the continuation hook. Headers from another application or account never continue
 * locally; instead they may trigger backend resolution, federation metadata registration and a
 * cross-app bread crumb.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.config.BTNameUtils;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For Java Entry Point Transactions - is able to receive transaction information
 * from an upstream agent and create a local agent transaction that will continue
 * the upstream one.
 *
 */
public abstract class ATransactionAcceptor implements ITransactionAcceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ATransactionAcceptor");

    // controller GUIDs for which a foreign GUID event has already been sent
    private static final Collection<String> setOfForeignAcctGUIDs = CollectionHelper.createSynchronizedHashSet(new HashSet<>());

    /**
     * Consulted by readCallerChain, where isDotNet together with new async correlation decides
     * whether the tcop thread chain is parsed and attached to each caller link.
     */
    private final AgentProperties agentProperties;
    /**
     * Decides from a parsed correlation header whether correlation must be disabled for the
     * request. It is set once in the constructor, either from the injector or from a fallback that
     * reads the notxdetect header.
     */
    private final DisableHeaderInt headerReader;
    /**
     * Not final because the constructor substitutes the service-wide monitor when null is passed.
     * Nearly every method dereferences it, so it must be non-null after construction for any
     * identification path to work.
     */
    private ITransactionMonitor transactionMonitor;
    /**
     * Provides the global scheduler on which foreign-GUID warning events are sent by
     * sendWarnEvent.
     */
    private final IAgentSchedulerManager agentSchedulerManager;

    /**
     * Taken from the BT registry in the constructor and left null when no registry is found. The
     * cross-app and federation resolution steps call it directly, so they rely on it being set.
     */
    private ExitCallRegistry exitCallRegistry;
    /**
     * Gives access to the federation metadata registry used when a header arrives from a
     * federation-friend account. It is resolved together with exitCallRegistry from the same
     * registry.
     */
    private FederationMetadataRegistrationDelegate metadataRegistrationDelegate;
    /**
     * Read only by isOpentelemetryTracingEnabled. It stays null when no injector exists, which
     * makes that method report false.
     */
    private AppdOpenTelemetryConfiguration otelConfiguration;

    //Service end point detector
    private IServiceEndpointDetector serviceEndpointDelegate;

    /**
     * Uses the process-wide AgentProperties instance, then chains down to the full constructor
     * with no endpoint detector and the global scheduler manager.
     */
    public ATransactionAcceptor(ITransactionMonitor txMonitor) {
        this(txMonitor, AgentProperties.getInstance());
    }

    /**
     * The cast selects the detector overload rather than the scheduler-manager one, because a bare
     * null would be ambiguous between the two three-argument constructors.
     */
    public ATransactionAcceptor(ITransactionMonitor txMonitor, AgentProperties agentProperties) {
        this(txMonitor, agentProperties, (IServiceEndpointDetector)null);
    }

    /**
     * Leaves the endpoint detector null so that the full constructor takes it from the injector
     * when one exists.
     */
    public ATransactionAcceptor(ITransactionMonitor txMonitor, AgentProperties agentProperties, IAgentSchedulerManager agentSchedulerManager) {
        this(txMonitor, agentProperties, null, agentSchedulerManager);
    }

    /**
     * Pairs an explicit endpoint detector with the global AgentSchedulerManager instance.
     */
    public ATransactionAcceptor(ITransactionMonitor txMonitor, AgentProperties agentProperties, IServiceEndpointDetector sepDelegate) {
        this(txMonitor, agentProperties, sepDelegate, AgentSchedulerManager.getInstance());
    }

    /**
     * Resolves every collaborator once, and later calls share the results. A null monitor is
     * replaced by the service-wide one. The exit-call registry and federation delegate come from
     * the monitor's registry, or from the injector's registry when the monitor has none. The
     * header reader, endpoint detector and OpenTelemetry configuration come from the injector;
     * without an injector, only the header reader gets a local fallback.
     */
    public ATransactionAcceptor(ITransactionMonitor txMonitor, AgentProperties agentProperties, IServiceEndpointDetector sepDelegate, IAgentSchedulerManager agentSchedulerManager) {
        super();
        this.agentSchedulerManager = agentSchedulerManager;
        transactionMonitor = txMonitor;
        this.agentProperties = agentProperties;
        serviceEndpointDelegate = sepDelegate;

        if (transactionMonitor == null) {
            transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        }

        // If no monitor can be found at all, both registry-derived fields stay null.
        if (transactionMonitor != null) {
            IBusinessTransactionRegistry btr = transactionMonitor.getTransactionRegistry();
            // The injector is only a second source for the registry; it is consulted when the
            // monitor itself returns none.
            if (btr == null && LifeCycleManager.getInjector() != null) {
                btr = LifeCycleManager.getInjector().getBusinessTransactionRegistry();
            }

            if (btr != null) {
                exitCallRegistry = btr.getExitCallRegistry();
                metadataRegistrationDelegate = btr.getMetadataRegistrationDelegate();
            }
        }

        if (LifeCycleManager.getInjector() != null) {
            headerReader = LifeCycleManager.getInjector().getDisablingHeaderReader();
            // A detector passed to the constructor wins over the injector's.
            if (serviceEndpointDelegate == null) {
                serviceEndpointDelegate = LifeCycleManager.getInjector().getServiceEndpointDelegate();
            }
            otelConfiguration = LifeCycleManager.getInjector().getAppdOpenTelemetryConfiguration();
        } else {
            // no injector available: read the disabling header directly
            headerReader = new DisableHeaderInt() {
                // A header whose notxdetect entry parses as true disables correlation. A missing
                // entry uses the false default, so correlation proceeds.
                public boolean shouldDisableCorrelation(CorrelationHeader corHeader) {
                    return StringOperations.safeParseBoolean(corHeader.getHeader("notxdetect"), false);
                }
            };
        }
    }

    /**
     * Subclasses return the type passed to the registry and monitor whenever BTs are created,
     * continued, dropped or disabled, and it is also used in log output.
     */
    protected abstract BusinessTransactionType getBusinessTransactionType();

    /**
     * Subclasses return the entry-point type string. Together with the BT name it forms the
     * registry lookup key, it is checked against exclusions, and it is passed along when detection
     * is disabled for a request.
     */
    protected abstract String getTransactionEntryPointType();

    /**
     * Whether the business transaction matched for a payload may be remembered and reused for
     * later payloads of the same kind; acceptors whose naming depends on each request say no.
     */
    public boolean allowBTMatchingCache() {
        return true;
    }

    /**
     * Returns whichever detector the constructor settled on, which is null when none was passed
     * and no injector provided one.
     */
    @Override
    public IServiceEndpointDetector getServiceEndpointDelegate() {
        return serviceEndpointDelegate;
    }

    /**
     * Delegates service-endpoint identification to the detector, adding this acceptor and its rule
     * matcher. The detector is not null-checked here, so it must have come from the constructor or
     * the injector. The transactionMonitor parameter shadows the field, and the parameter is the
     * one forwarded.
     */
    @Override
    public ServiceEndPointADD acceptAndIdentifyServiceEndPoint(IBTContext btContext,
                                                               ICurrentTransactionContext transactionContext,
                                                               Object invokedObject,
                                                               String className,
                                                               String methodName,
                                                               Object[] paramValues,
                                                               int transformationId,
                                                               ITransactionMonitor transactionMonitor,
                                                               IEntryPointDelegate entryPointDelegate,
                                                               IMatchPointPayload payloadForServiceEndpoint) {

        return serviceEndpointDelegate.identifyEntryServiceEndPoint(btContext,
                transactionContext,
                invokedObject,
                className,
                methodName,
                paramValues,
                transformationId,
                transactionMonitor,
                entryPointDelegate,
                this,
                getEntryPointRuleMatcher(),
                payloadForServiceEndpoint);
    }

    /**
     * Returns a transient BT name for the payload without registering a BT. It yields null when
     * the request carries a correlation header, when early exclude rules match, when resolution
     * finds nothing, or when the chosen name is excluded. getMatchedTransientTransactionName
     * decides which name wins.
     */
    @Override
    public String acceptAndIdentifyTransientBT(IMatchPointPayload matchPointPayload,
                                                  int transformationId,
                                                  IConfigHolder configHolder,
                                                  boolean isLiveMode)
    {

        IBTContext btContext = transactionMonitor.getBTContext();
        String correlationHeader = btContext.getCorrelationHeader();
        // A request with a correlation header continues an upstream transaction, so no transient
        // name is produced for it.
        if (null != correlationHeader) {
            return null;
        } else {
            boolean enableBTexcludeRulesEarly = TransactionMonitoringService.checkBTexcludeRulesEarly();
            if (enableBTexcludeRulesEarly) {
                if (isExcludedFromDiscovery(matchPointPayload, configHolder.getTransactionConfig())) {
                    return null;
                }
            }
            // Performs the same resolution as identifyBusinessTransaction, but with the transient
            // flag set.
            ResolvedTransaction resolvedTransaction =
                    identifyTransientBusinessTransaction(matchPointPayload, transformationId, transactionMonitor, configHolder);

            if (null != resolvedTransaction) {
                String transientBTName =
                        getMatchedTransientTransactionName(resolvedTransaction, matchPointPayload, configHolder, isLiveMode, btContext);

                return transientBTName;
            }
        }

        return null;
    }



    /**
     * Identical to acceptAndIdentifyTransaction, except that newly discovered BTs are reported to
     * the registry as pending rather than as discovered.
     */
    @Override
    public boolean acceptAndIdentifyPendingTransaction(IMatchPointPayload matchPointPayLoad, int transformationId,
            IConfigHolder entryPointDelegate, OtelParams otelParams) {
            return _acceptAndIdentifyTransaction(matchPointPayLoad, transformationId, entryPointDelegate, true, otelParams);
    }

    @Override
    public boolean acceptAndIdentifyTransaction(IMatchPointPayload matchPointPayLoad,
                                                int transformationId,
                                                IConfigHolder entryPointDelegate,
                                                OtelParams otelParams) {

        return _acceptAndIdentifyTransaction(matchPointPayLoad, transformationId, entryPointDelegate, false, otelParams);

    }

    /**
     * Returns true when the current request ends up monitored, either as a continuing upstream
     * transaction or as a locally identified BT. The steps run in a fixed order: null check,
     * continuation or disable check, early exclude rules, custom-rule resolution, custom names or
     * discovery, and finally registration with the monitor. Only the first identified BT is added
     * to the monitor; the others only influence the background flag.
     */
    private boolean _acceptAndIdentifyTransaction(IMatchPointPayload matchPointPayLoad,
                                                  int transformationId,
                                                  IConfigHolder entryPointDelegate,
                                                  boolean isPendingBT,
                                                  OtelParams otelParams) {

        if (logger.isDebugEnabled()) {
            logger.debug("Looking for transaction [" + getTransactionEntryPointType() + "] in " + matchPointPayLoad);
        }

        // A null payload cannot be matched or named, so it is rejected before any monitor state is
        // read.
        if (matchPointPayLoad == null) {
            return false;
        }

        // if the transaction is continuing, we're bypassing the transaction config and just continuing this one.
        Boolean isContinuingOrDisabled = isContinuingTransactionOrIsDisabled(matchPointPayLoad, otelParams);
        // Continuation or an explicit disable decides the result before any configuration is
        // consulted; a null result means neither applied.
        if (isContinuingOrDisabled != null) {
            return isContinuingOrDisabled;
        }

        // if we're not a transaction based on our config, we should skip and return false
        boolean enableBTexcludeRulesEarly = TransactionMonitoringService.checkBTexcludeRulesEarly();
        // When early exclusion is on, global exclude rules veto the payload before custom rules
        // are tried. Otherwise discoverTransactionName applies them later, so custom rules can
        // still claim a payload that a global exclude would reject.
        if (enableBTexcludeRulesEarly) {
          if (isExcludedFromDiscovery(matchPointPayLoad, entryPointDelegate.getTransactionConfig())) {
              return false;
          }
        }

        // Resolution reads the custom match-point definitions from the configuration holder's
        // transaction config on every call.
        ResolvedTransaction resolvedTransaction =
                identifyBusinessTransaction(matchPointPayLoad, transformationId, transactionMonitor, entryPointDelegate);

        // The result is null or empty when no custom rule matched and discovery produced nothing
        // usable, or when an upstream party had already set up identification.
        List<AgentBusinessTransaction> identifiedTransactions =
                getMatchedNamesOrDiscoverTransaction(resolvedTransaction, matchPointPayLoad, entryPointDelegate, isPendingBT);

        // we didn't find a transaction
        if (identifiedTransactions == null || identifiedTransactions.isEmpty()) {
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Identified Transaction/s [" + CollectionHelper.collectionToString(identifiedTransactions) + "]");
        }

        // Even with a BT identified, nothing is monitored when downstream detection is off or the
        // agent is not registered and enabled. In that case the else branch turns downstream
        // detection off.
        if (isAgentRegisteredAndEnabledWhileDownstreamEnabled()) {
            transactionMonitor.addTransactionToMonitor(identifiedTransactions.get(0));
            ICurrentTransactionContext ctc = transactionMonitor.getCurrentTransaction();
            // A null current transaction after the add means the monitor did not start one, so the
            // call reports failure and skips trace context and background marking.
            if (ctc == null) {
                return false;
            }

            //set W3C trace context
            setCtcWithW3cTraceContext(ctc);
            // The trace context is attached before the background flag is evaluated; both steps
            // only modify the context that was just created.
            setCtcIfBackgroundTransaction(identifiedTransactions, ctc);
            return true;
        } else {
            transactionMonitor.disableDownstreamTransactionDetection();
            return false;
        }
    }

    /**
     * True only when downstream detection has not been disabled and the config channel reports the
     * agent as registered and enabled.
     */
    private boolean isAgentRegisteredAndEnabledWhileDownstreamEnabled() {
        return !transactionMonitor.isDownstreamTransactionDetectionDisabled()
                && transactionMonitor.getConfigChannel().isRegisteredAndAgentEnabled();
    }

    /**
     * Marks the context as a background task if any identified BT is background according to the
     * monitor, or was marked so by a rule. One match is enough, and later entries cannot clear the
     * flag.
     */
    private void setCtcIfBackgroundTransaction(List<AgentBusinessTransaction> identifiedTransactions, ICurrentTransactionContext ctc) {
        for (AgentBusinessTransaction tx : identifiedTransactions) {
            if (transactionMonitor.isBackgroundTransaction(tx.getId()) || AgentBusinessTransactionUtil.isMarkedBackgroundByRule(tx)) {
                ctc.setBackgroundTask(true);
            }
        }
    }

    /**
     * Copies the BT context's W3C trace context onto the new transaction context; a missing BT
     * context or trace context leaves it untouched.
     */
    private void setCtcWithW3cTraceContext(ICurrentTransactionContext ctc) {
        IBTContext btContext = transactionMonitor.getBTContext();
        if (btContext != null) {
            TraceContext traceContext = btContext.getTraceContext();
            if (null != traceContext) {
                ctc.setTraceContext(traceContext);
            }
        }
    }

    /**
     * Returns one of three results. TRUE means a continuing transaction was set up. FALSE means
     * identification is disabled in the request context. Null lets the caller go on with local
     * identification. With correlation disabled the result is null without any checks.
     */
    private Boolean isContinuingTransactionOrIsDisabled(IMatchPointPayload matchPointPayLoad, OtelParams otelParams) {
        if (transactionMonitor.isTransactionCorrelationEnabled()) {
            boolean continuing = checkForContinuingTransactionInternal(matchPointPayLoad, otelParams);
            if (continuing) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found a continuing transaction [" + getTransactionEntryPointType() + "]");
                }
                return Boolean.valueOf(true);
            } else {
                // not continuing, but is there more?
                ICurrentRequestContext crc = transactionMonitor.getCurrentRequestContext();
                // A disable already recorded in the request context by an earlier step of this
                // request makes the caller return false instead of discovering a local BT.
                if (crc != null && crc.isTransactionIdentificationDisabled()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("In acceptAndIdentifyTransaction: transaction detection disabled, returning false");
                    }
                    return Boolean.valueOf(false);
                }
            }
        }
        return null;
    }

    /**
     * Lets subclasses resolve custom rules with optional early exclusion. When
     * earlyExcludeFromCustom is true and a global exclude matches, null is returned and no custom
     * rule is tried.
     */
    protected ResolvedTransaction resolveTransactionFromCustomMatch(IMatchPointPayload matchPointPayLoad,
                                                                    int transformationId,
                                                                    ITransactionMonitor transactionMonitor,
                                                                    IConfigHolder entryPointDelegate,
                                                                    boolean earlyExcludeFromCustom) {
        if (earlyExcludeFromCustom) {
            if (isExcludedFromDiscovery(matchPointPayLoad, entryPointDelegate.getTransactionConfig())) {
                return null;
            }
        }

        return identifyBusinessTransaction(matchPointPayLoad, transformationId, transactionMonitor, entryPointDelegate);

    }

    /**
     * Subclasses supply the matcher used both for exclude rules and for custom match-point
     * resolution, so it must understand the payloads that subclass produces.
     */
    protected abstract IMatchPointRuleMatcher getEntryPointRuleMatcher();

    /**
     * Checks continuation sources in priority order: a correlation header string, then in-process
     * continuation info, then the subclass hook. The first source present decides the result even
     * when it returns false, so a header that fails does not fall back to in-process info. The BT
     * context is dereferenced here without a null check.
     */
    private boolean checkForContinuingTransactionInternal(IMatchPointPayload payload, OtelParams otelParams) {

        if (logger.isTraceEnabled()) {
            logger.trace("checking for continuing transaction: "
                    + EnumHelper.getName(getBusinessTransactionType(), getBusinessTransactionType()));
        }

        IBTContext btContext = transactionMonitor.getBTContext();
        String correlationHeader = btContext.getCorrelationHeader();
        TraceContext traceContext = btContext.getTraceContext();

        if (correlationHeader != null) {
            return processContinuingTransaction(correlationHeader, traceContext);
        }

        ITransactionContinuationInfo correlationInfo = btContext.getInProcessCorrelationInfo();
        // In-process info is consulted only when no header string was found on the BT context.
        if (correlationInfo != null) {
            return processContinuingTransaction(correlationInfo);
        }

        return checkForContinuingTransaction(payload, btContext, otelParams);
    }

    /**
     * Reads the singularityheader entry from OpenTelemetry baggage. A value v is returned as v
     * followed by '*donotresolve=true', while a missing entry returns null. The baggage itself
     * must be non-null.
     */
    protected String getCorrelationHeaderFromOtelParams(OtelParams otelParams) {
        String correlationHeader = otelParams.getBaggage().getEntryValue("singularityheader");
        if(correlationHeader!=null) {
            // The appended text sits after the tunnelled value, so the header's own entries come
            // first.
            correlationHeader = correlationHeader + "*donotresolve=true";
            logger.debugParams("correlation header tunnelled inside OT baggage read [{}]", new Object[]{correlationHeader});
        }
        return correlationHeader;
    }

    /**
     * Whether OpenTelemetry tracing is enabled in the agent configuration.
     */
    public boolean isOpentelemetryTracingEnabled() {
        return otelConfiguration != null && otelConfiguration.isTracingEnabled();
    }

    /**
     * Default impl to check for if this is a continuing transaction for the current thread/context
     * <p>
     * This looks for a correlation header written by someone upstream.
     *
     * @return false if the transaction is NOT continuing.
     */
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext, OtelParams otelParams) {
        return false;
    }

    /**
     * Returns true at the first exclude rule, in list order, whose matcher result counts as a
     * match under TransactionMatchTypeHelper. No discovery config, no exclude list, or no matching
     * rule all give false.
     */
    protected boolean isExcludedFromDiscovery(IMatchPointPayload matchPointPayload,
                                                TransactionMatchPointConfig matchPointConfig) {
        MatchPointDiscoveryConfig discoveryConfig = matchPointConfig.getDiscoveryConfig();

        if (discoveryConfig == null) {
            // without a discovery config there is nothing to exclude
            return false;
        }

        if (discoveryConfig.getExcludes() != null) {

            for (ExcludeRule exclude : discoveryConfig.getExcludes()) {
                // find out if this exclude matches the payload
                boolean isExcludeRule = true;
                TransactionMatchType matchType =
                        getEntryPointRuleMatcher().matchPayLoad(matchPointPayload, exclude.getMatchPointRule(),
                                exclude.getName(), true);
                if (TransactionMatchTypeHelper.matchRule(matchType)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Matched Global Exclude" + exclude.getName());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves the payload against all custom match-point definitions from the configuration, with
     * both the transient and service-endpoint flags off. The result feeds
     * getMatchedNamesOrDiscoverTransaction.
     */
    protected ResolvedTransaction
            identifyBusinessTransaction(IMatchPointPayload matchPointPayload,
                                        int transformationId,
                                        ITransactionMonitor transactionMonitor,
                                        IConfigHolder entryPointDelegate) {
        final boolean isTransient = false;
        final boolean isServiceEndpoint = false;

        return TransactionResolver.resolveTransaction(
                        entryPointDelegate.getTransactionConfig().getCustomMatchPointDefinitionsAsArrayList(),
                        matchPointPayload,
                        getEntryPointRuleMatcher(),
                        transformationId,
                        transactionMonitor,
                        isTransient,
                        isServiceEndpoint);


    }

    /**
     * Differs from identifyBusinessTransaction only in passing isTransient as true;
     * acceptAndIdentifyTransientBT uses it.
     */
    protected ResolvedTransaction
            identifyTransientBusinessTransaction(IMatchPointPayload matchPointPayload,
                                        int transformationId,
                                        ITransactionMonitor transactionMonitor,
                                        IConfigHolder entryPointDelegate) {
        final boolean isTransient = true;
        final boolean isServiceEndpoint = false;

        return TransactionResolver.resolveTransaction(
                        entryPointDelegate.getTransactionConfig().getCustomMatchPointDefinitionsAsArrayList(),
                        matchPointPayload,
                        getEntryPointRuleMatcher(),
                        transformationId,
                        transactionMonitor,
                        isTransient,
                        isServiceEndpoint);



    }

    /**
     * Picks one transient name. A null rule set means no custom resolution happened, so discovery
     * is tried. It runs only if the BT context is not set up for deferred live-mode or transient
     * identification and discovery is enabled. An empty rule set falls back to the first resolved
     * matching name. Otherwise the first custom rule's BT name is used unless the monitor excludes
     * it. For example, rules {} with names {checkout} gives checkout, and rules null with
     * discovery disabled gives null.
     */
    private String getMatchedTransientTransactionName(ResolvedTransaction resolvedTransaction,
                                                      IMatchPointPayload matchPointPayload,
                                                      IConfigHolder configHolder,
                                                      boolean isLiveMode,
                                                      IBTContext btContext)
    {
        Set<CustomMatchPointDefinition> customMatchingTransactions = resolvedTransaction.getMatchingCustomRules();

        if (customMatchingTransactions == null) {
            // Which deferral flag applies depends on the mode; when identification is deferred, no
            // discovered name is produced here.
            boolean isTxDetectionDeferred = isLiveMode ? btContext.isSetupForLiveModeBTIdentification() : btContext.isSetupForTransientBTIdentification();;
            if (!isTxDetectionDeferred) {
                if (isDiscoveryEnabled(configHolder)) {
                    boolean enableBTexcludeRulesEarly = TransactionMonitoringService.checkBTexcludeRulesEarly();
                    // Passing the early-exclude setting lets discoverTransactionName skip exclude
                    // checks that were already done.
                    return discoverTransactionName(matchPointPayload, configHolder, enableBTexcludeRulesEarly);
                }
            }

            return null;
        }


        if (customMatchingTransactions.size() == 0) {
            Set<String> matchingNames = resolvedTransaction.getMatchingNames();

            if (matchingNames != null && matchingNames.size() > 0) {
                return matchingNames.iterator().next();
            }

            return null;
        }

        // only the first matching custom rule is used for the transient name
        CustomMatchPointDefinition matchPointDefinition = customMatchingTransactions.iterator().next();
        // The set's iteration order decides which rule counts as first when several custom rules
        // match.
        final String name = matchPointDefinition.getBusinessTransactionName();

        if (!transactionMonitor.excludeBT(name, matchPointDefinition.getEntryPointTypeString())) {
           return name;
        }
        return null;
    }

    /**
     * Turns a resolved transaction into registered BTs. A null custom-rule set routes to
     * discovery, unless the request context is already set up for identification or discovery is
     * disabled; both of those yield null. A non-null set, even an empty one, routes to registry
     * lookups: first each custom rule's BT name, then each matching name. The method returns null
     * rather than an empty list when nothing was created.
     */
    private List<AgentBusinessTransaction> getMatchedNamesOrDiscoverTransaction(ResolvedTransaction resolvedTransaction,
                                                                                IMatchPointPayload matchPointPayload,
                                                                                IConfigHolder entryPointDelegate,
                                                                                boolean isPendingBT) {
        List<AgentBusinessTransaction> matchingTransactions = null;
        if (resolvedTransaction.getMatchingCustomRules() == null) {

            ICurrentRequestContext crc = transactionMonitor.getCurrentRequestContext();
            if (crc != null) {
                if (crc.isSetupForIdentification()) {
                    // someone upstream already determined which BTs to classify into, so do not attempt to discover or look for a custom bt
                    return null;
                }
            }
            // Configurations that monitor only custom transactions stop here with null.
            if (!isDiscoveryEnabled(entryPointDelegate)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(getTransactionEntryPointType() + ": Only Custom Transactions are being monitored");
                }
                return matchingTransactions;
            }

            if (logger.isTraceEnabled()) {
                logger.trace("No Custom Transaction resolved, Getting name from enabled Global Naming Scheme");
            }

            // Discovery reports the BT as pending or discovered depending on isPendingBT.
            AgentBusinessTransaction agentBT = discoverTransaction(matchPointPayload, entryPointDelegate, isPendingBT);

            if (agentBT != null) {
                if (matchingTransactions == null) {
                    matchingTransactions = new ArrayList<AgentBusinessTransaction>();
                }
                matchingTransactions.add(agentBT);
            }
        } else {
            // getOrCreateTransaction returns the existing registered BT for a known name, so a BT
            // named both by a rule and by a matching name is looked up twice.
            for (CustomMatchPointDefinition def : resolvedTransaction.getMatchingCustomRules()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(" Matched Custom Transaction Name [" + def.getBusinessTransactionName() + "]");
                }
                AgentBusinessTransaction agentBT =
                        getOrCreateTransaction(def.getBusinessTransactionName(), null, isPendingBT);
                if (agentBT != null) {
                    if (matchingTransactions == null) {
                        matchingTransactions = new ArrayList<AgentBusinessTransaction>();
                    }
                    matchingTransactions.add(agentBT);
                }
            }

            if (resolvedTransaction.getMatchingNames() != null) {
                for (String defName : resolvedTransaction.getMatchingNames()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" Matched Custom Transaction Name [" + defName + "]");
                    }
                    AgentBusinessTransaction agentBT =
                            getOrCreateTransaction(defName, null, isPendingBT);
                    if (agentBT != null) {
                        if (matchingTransactions == null) {
                            matchingTransactions = new ArrayList<AgentBusinessTransaction>();
                        }
                        matchingTransactions.add(agentBT);
                    }
                }
            }
        }

        // BTs without a custom match rule receive the resolution's matched definition. A
        // definition that is local to the agent instead clears the BT's match rule, so nothing
        // from it is attached.
        if (matchingTransactions != null) {
            for (AgentBusinessTransaction tx : matchingTransactions) {
                if (tx.getCustomMatchPointRule() == null &&
                        resolvedTransaction.getMatchedCustomMatchPointDefinition() != null) {
                    CustomMatchPointDefinition definition =
                            resolvedTransaction.getMatchedCustomMatchPointDefinition();

                    if (definition.isLocalToAgent()) {
                        // This rule is local to the agent: clear the match rule instead of
                        // attaching the custom match point rule to the transaction
                        tx.getMatchCriteria().setMatchRule(null);
                    } else {
                        tx.setCustomMatchPointRule(definition);
                    }
                }
            }
        }

        return matchingTransactions;
    }

    /**
     * Dereferences the discovery config without a null check, so callers need a configuration that
     * has one; isExcludedFromDiscovery, by contrast, tolerates its absence.
     */
    protected boolean isDiscoveryEnabled(IConfigHolder configHolder) {
        return configHolder.getTransactionConfig().getDiscoveryConfig().isEnabled();
    }

    public ITransactionMonitor getTransactionMonitor()
    {
        return transactionMonitor;
    }

    /**
     * Discovers the transaction and registers it with the Transaction Registry
     */
    protected AgentBusinessTransaction
        discoverTransaction(IMatchPointPayload matchPointPayload,
                            IConfigHolder entryPointDelegate,
                            boolean isPendingBT) {

        // Naming comes first, then registration. Passing the naming config marks the BT as
        // discovered in getOrCreateTransaction; a null naming config from the configuration would
        // register it as custom instead. A null name produces no BT.
        boolean excludeBtEarly = TransactionMonitoringService.checkBTexcludeRulesEarly();
        String discoveredName = discoverTransactionName(matchPointPayload, entryPointDelegate, excludeBtEarly);
        DiscoveryNamingConfig discoveryNamingConfig =
                entryPointDelegate.getTransactionConfig().getDiscoveryConfig().getNamingConfig();

        AgentBusinessTransaction agentBT = null;

        if (null != discoveredName) {

            agentBT = getOrCreateTransaction(discoveredName, discoveryNamingConfig, isPendingBT);
       }

       return agentBT;
    }

    /**
     * Produces a trimmed discovered name, or null. When exclude rules were not applied early, they
     * are applied here so that discovered names still respect them; when they were applied early
     * they are not repeated. Disabled discovery gives null.
     */
    protected String discoverTransactionName(IMatchPointPayload matchPointPayload,
                                            IConfigHolder configHolder,
                                            boolean earlyExcludeFromCustom) {

        if (!earlyExcludeFromCustom) {
            if (isExcludedFromDiscovery(matchPointPayload, configHolder.getTransactionConfig())) {
                return null;
            }
        }


        if (isDiscoveryEnabled(configHolder)) {
            // in the event that we don't have a custom transaction, we should attempt to get another name from the naming scheme.
            final String discoveredName = getNameFromConfiguredNamingScheme(matchPointPayload, configHolder);
            return BTNameUtils.trimBusinessTransactionName(discoveredName);
        }

        return null;
    }



    /**
     * Given a payload, the naming config set on a transaction config will return a name
     * for a transaction created as a result of the discovery configuration.
     *
     * If no naming scheme is configured, this will return a null.
     *
     * @return TransactionName from configured naming scheme
     */
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload,
                                                    IConfigHolder configHolder) {
        MatchPointDiscoveryConfig matchPointDiscoveryConfig =
            configHolder.getTransactionConfig().getDiscoveryConfig();

        // The stored naming scheme is cast to INamingScheme and evaluated with the discovery
        // config's naming-scheme properties.
        INamingScheme namingScheme = (INamingScheme) matchPointDiscoveryConfig.getNamingScheme();
        if (namingScheme != null){

            return namingScheme.getName(
                matchPointPayload, matchPointDiscoveryConfig.getNamingSchemeProperties());
        }

        return null;
    }


    /**
     * Builds the naming scheme from the discovery config's scheme type through the delegate's
     * parser, then evaluates it for the payload. Configured name-value pairs become the property
     * map; with none, an empty map is passed so the scheme never receives null. An unparsed scheme
     * gives null, and btExcludeEarly does not influence the result.
     */
    public String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload,
                                                    DiscoveryNamingConfig discoveryConfig,
                                                    IEntryPointDelegate entryPointDelegate,
                                                    boolean btExcludeEarly) {

        INamingSchemeParser namingSchemeParser = entryPointDelegate.getNamingSchemeParser();
        INamingScheme namingScheme = namingSchemeParser.parseNamingScheme(discoveryConfig.getNamingSchemeType());
        Map<String, String> namingSchemeProperties = null;
        if (namingScheme != null){
            if(discoveryConfig.getProperties() != null) {
                namingSchemeProperties = NameValuePair.convertNameValuePairsToMap(discoveryConfig.getProperties());
            }

            if (namingSchemeProperties == null){
                namingSchemeProperties = new HashMap<String, String>();
            }
            return namingScheme.getName(matchPointPayload, namingSchemeProperties);
        }

        return null;
    }



    /**
     * Returns the registry's BT for the trimmed name and entry-point type if one exists, before
     * any exclusion or limit check, so known BTs are served even under lockdown. For a new name,
     * an excluded name gives null, and a reached limit or an active lockdown yields an overflow
     * BT. Otherwise the BT is reported as custom when namingConfig is null, else as pending or
     * discovered according to isPendingBT.
     */
    public AgentBusinessTransaction getOrCreateTransaction(String name, DiscoveryNamingConfig namingConfig, boolean isPendingBT) {

        // Trimming happens before the lookup, so the registry key and the reported name are the
        // same string.
        String btname = BTNameUtils.trimBusinessTransactionName(name);

        final String transactionType = getTransactionEntryPointType();

        IBusinessTransactionRegistry btRegistry = transactionMonitor.getTransactionRegistry();
        AgentBusinessTransaction agentBT = btRegistry.getRegisteredTransaction(btname, transactionType , namingConfig);

        if (agentBT != null) {
            return agentBT;
        }

        // Whether a BT counts as custom or discovered is decided only by whether a naming config
        // was passed.
        boolean isCustomBT = namingConfig == null;

        if (transactionMonitor.excludeBT(btname, transactionType)) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("excluding business transaction [%s] for type[%s]",  btname, transactionType));
            }
            return null;
        }

        boolean limitReached = btRegistry.isTransactionLimitReached();
        IBTLogger btLogger = transactionMonitor.getBtLogger();

        // The BT logger records each dropped BT with whether it was custom and whether the limit,
        // rather than lockdown, caused the drop.
        if (limitReached || transactionMonitor.isBTLockdownInEffect()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Dropping Transaction [" + btname + "]");

                if (limitReached) {
                    logger.debug("Maximum Transaction limit of [" + btRegistry.getTransactionLimit() + "] reached,  no more transactions will be identified.");
                } else {
                    logger.debug("BT Lockdown is in effect no more transactions will be identified.");
                }
            }

            btLogger.logDroppedBT(btname, transactionType, isCustomBT, limitReached);

            agentBT = btRegistry.reportOverflowBT(btname, isPendingBT, getBusinessTransactionType());
            // Without an overflow BT the request cannot be monitored, so downstream detection is
            // turned off for it.
            if(agentBT == null) {
                transactionMonitor.disableDownstreamTransactionDetection();
            }

            return agentBT;
        }
        else {
            // Every successful branch reports to the registry with the service's component ID and
            // then logs the BT as identified.
            if (isCustomBT) {
                agentBT = btRegistry.reportCustomTransaction(btname, transactionType, getBusinessTransactionType(), TransactionMonitoringService.getComponentID());
                btLogger.logBtIdentified(btname, transactionType, isCustomBT);
            } else {
                if (isPendingBT) {
                    agentBT = btRegistry.reportPendingDiscoveredTransaction(btname, namingConfig, transactionType, getBusinessTransactionType(), TransactionMonitoringService.getComponentID());
                    btLogger.logBtIdentified(btname, transactionType, isCustomBT);
                } else {
                    agentBT = btRegistry.reportDiscoveredTransaction(btname, namingConfig, transactionType, getBusinessTransactionType(), TransactionMonitoringService.getComponentID());
                    btLogger.logBtIdentified(btname, transactionType, isCustomBT);
                }
            }
        }

        return agentBT;
    }



    /**
     * Continues a transaction from in-process continuation info. It returns false for null info,
     * for a disable in the request context, and for an upstream disable flag, which also records
     * the disable for this request. It also returns false for a caller chain over the limit, or
     * when downstream detection is off or the agent is not enabled. A
     * TransactionIdentificationContext becomes a child segment; any other info becomes a
     * continuing transaction keyed by its single BT ID.
     */
    public boolean processContinuingTransaction(ITransactionContinuationInfo correlationInfo) {
        if(correlationInfo == null) {
            return false;
        }
        logger.debugParams("Correlation header info read guid [{}] correlationInfo [{}]",
                new Object[]{correlationInfo.getRequestGuid(), correlationInfo});
        if (transactionMonitor.getCurrentRequestContext() != null
                && transactionMonitor.getCurrentRequestContext().isTransactionIdentificationDisabled()) {
            logger.debug("Transaction, disabled from the originating tier set in request context");
            return false;
        }

        if (correlationInfo.isDisableDownStreamTxDetection()) {
            logger.debug("Not correlating transaction, disabled from the originating tier, setting request context");
            transactionMonitor.disableTransactionDetectionForCurrentRequest(getTransactionEntryPointType(),
                    getBusinessTransactionType());
            return false;
        }

        // Holds a single entry, the info's BT ID as a string, which is used only in the branch
        // that does not use an identification context.
        List<String> registeredIDs = new ArrayList<String>(1);
        registeredIDs.add(String.valueOf(correlationInfo.getBtID()));

        if (isCallerChainTooLong(correlationInfo.getCallerChain())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Stopping correlation here. Component chaining exceeds metric length limit "
                        + CollectionHelper.collectionToString(correlationInfo.getCallerChain()));
            }
            return false;
        }

        if (transactionMonitor.isDownstreamTransactionDetectionDisabled()
                || !transactionMonitor.getConfigChannel().isRegisteredAndAgentEnabled()) {
            transactionMonitor.disableDownstreamTransactionDetection();
            return false;
        }

        ICurrentTransactionContext context;

        // The identification context is reattached after the add so that the child segment keeps a
        // reference to it.
        if (correlationInfo instanceof TransactionIdentificationContext) {
            TransactionIdentificationContext tic = (TransactionIdentificationContext) correlationInfo;
            context = transactionMonitor.addChildSegmentToMonitor(tic);
            if (context == null) {
                return false;
            }
            context.setTransactionIdentificationContext(tic);
        } else {
            // No names, types, components or match criteria travel with in-process info; the BT is
            // identified by its ID alone.
            context = transactionMonitor.addContinuingTransactionToMonitor(AgentCollectionHelper.emptyList(),
                    AgentCollectionHelper.emptyList(), AgentCollectionHelper.emptyList(),
                    AgentCollectionHelper.emptyList(), AgentCollectionHelper.emptyList(), registeredIDs,
                    getBusinessTransactionType(), correlationInfo.getCallerChain());

            if (context == null) {
                return false;
            }
        }
        // Kept only for the debug output below; the context receives the flag directly from the
        // info.
        boolean snapshotEnabled = correlationInfo.isSnapshotEnabled();

        context.setRequestGUID(correlationInfo.getRequestGuid());

        // Upstream timestamps are only available when the continuation info is a
        // TransactionIdentificationContext; other continuation info carries none.
        TransactionIdentificationContext upstreamTic = correlationInfo instanceof TransactionIdentificationContext
                ? (TransactionIdentificationContext) correlationInfo : null;
        TransactionIdentificationContext currentTic = context.getTransactionIdentificationContext();

        // Async and end-to-end latency timestamps are copied only when both sides have
        // identification contexts and the upstream value is present, so existing values are not
        // overwritten with null.
        if (currentTic != null && upstreamTic != null) {
            AsyncTimestamp asyncTimestamp = upstreamTic.getAsyncTimestamp();
            if (asyncTimestamp != null) {
                currentTic.setAsyncTimestamp(asyncTimestamp);
            }
            ETELatencyTimestamp eteLatencyTimestamp = upstreamTic.getETELatencyTimestamp();
            if (eteLatencyTimestamp != null) {
                currentTic.setETELatencyTimestamp(eteLatencyTimestamp);
            }
        }

        context.setCorrelatedSequenceString(correlationInfo.generateChildSegmentSnapshotSequenceString());

        // adjusted time stamp read from Upstream tier.
        context.setSkewAdjustedBeginTimestamp(correlationInfo.getSkewAdjustedOriginTimeStamp());

        context.setSnapshotEnabled(correlationInfo.isSnapshotEnabled());
        context.setDevModeEnabled(correlationInfo.isDevModeEnabled());
        context.setInProcessSegmentsCounter(correlationInfo.getAsyncSegmentCounter());
        context.setTraceContext(correlationInfo.getTraceContext());
        // Registered as in-flight only after every field above is set, so the monitor sees a fully
        // populated context.
        transactionMonitor.addToInflightTransactions(context);

        if (logger.isDebugEnabled()) {
            logger.debug("Continuing transaction Caller Chain read -"
                    + ComponentLinkHelper.convertToString(correlationInfo.getCallerChain()));
            logger.debug("Request GUID read [" + correlationInfo.getRequestGuid() + "]");
            logger.debug("Snapshot enabled for continuing transaction [" + snapshotEnabled + "]");
        }

        return true;
    }

    /**
     * Empty or null input returns the default. Otherwise Boolean.parseBoolean applies, so TRUE
     * gives true, while yes or 1 give false rather than the default.
     */
    private static boolean safeParseBooleanHeader(String headerName, String str, boolean defaultBool, IADLogger logger) {
        if (StringOperations.isEmpty(str)) {
            return defaultBool;
        }
        try {
            return Boolean.parseBoolean(str);
        } catch (Exception e) {
            logger.warn("Bad non-boolean value for " + headerName + " header = " + str);
            return defaultBool;
        }
    }

    /**
     * Continues a transaction from a correlation header string. Checks run in order: empty header,
     * request-context disable, header disable, foreign account (federation), different application
     * (cross-app), malformed chain, tier reassignment, forced re-resolution, chain length, and
     * agent state. Only a same-account, same-application header with a usable chain creates a
     * continuing context; every other case returns false, some after recording side effects.
     */
    public boolean processContinuingTransaction(String correlationHeader, TraceContext traceContext) {
        logger.debugParams("Processing continuing header read [{}] for Acceptor: {}", new Object[]{correlationHeader,
                EnumHelper.getName(getBusinessTransactionType(), getBusinessTransactionType())});

        if (StringOperations.isEmpty(correlationHeader)) {
            return false;
        }

        IConfigurationChannel configChannel = transactionMonitor.getConfigChannel();

        if (transactionMonitor.getCurrentRequestContext() != null
                && transactionMonitor.getCurrentRequestContext().isTransactionIdentificationDisabled()) {
            logger.debug("Transaction, disabled from the originating tier set in request context");
            return false;
        }

        // The header is parsed once here and reused for every lookup in this method and in the
        // helpers it calls.
        CorrelationHeader corHeader = new CorrelationHeader(correlationHeader);
        boolean disableTxDetectHeaderParsed = headerReader.shouldDisableCorrelation(corHeader);
        if (disableTxDetectHeaderParsed) {
            logger.debug("Not correlating transaction, disabled from the originating tier, setting request context");
            transactionMonitor.disableTransactionDetectionForCurrentRequest(getTransactionEntryPointType(),
                    getBusinessTransactionType());
            return false;
        }

        String upstreamAcctGuid = corHeader.getHeader("acctguid");

        String upstreamAppId = corHeader.getHeader("appId");

        String localAppId = transactionMonitor.getConfigChannel().getApplicationID();

        String registeredIDHeader = corHeader.getHeader("btid");
        List<String> registeredIDs = parseHeader(registeredIDHeader);

        // Built before the account and application checks, because the federation and cross-app
        // branches read its last link.
        List<ComponentLink> componentLinks = readCallerChain(corHeader);

        boolean linkReplaced = false;
        // With response decoration on, a last link pointing at another numeric component is
        // rewritten to point here, and the outcome is stored on the context later.
        if (transactionMonitor.isBackendResponseDecorationEnabled()) {
            linkReplaced = replaceLastLoadBalancedLink(componentLinks);
        }

        // Also read by readCallerChain. Here it decides whether backend self-resolution and
        // cross-app resolution may run.
        boolean doNotResolve = StringOperations.safeParseBoolean(corHeader.getHeader("donotresolve"), false);

        // A non-empty upstream account that differs from ours is handled as a possible federation
        // case and never continues the transaction locally. An empty account GUID skips this
        // branch.
        if (StringOperations.isNotEmpty(upstreamAcctGuid)
                && !StringOperations.eqOrNull(upstreamAcctGuid, configChannel.getAccountGUID())) {
            handleFederationScenarios(corHeader, componentLinks, doNotResolve);
            return false;
        }

        // if we're here, this is coming from our same account GUID... if it is not from our same app ID then we want
        // to be filtering and handling CAC
        if (StringOperations.isEmpty(upstreamAppId)) {
            logger.error("App Id in correlation header is not set, header '" + correlationHeader + "'");
        }

        // Applies only when the local app ID is known; a null local ID lets the header proceed as
        // if it came from the same application.
        if (localAppId != null && !StringOperations.eqOrNull(upstreamAppId, localAppId)) {

            logger.debugParams("Cross-App detected. Local App '{}', Remote App '{}'", new Object[]{localAppId, upstreamAppId});

            // Cross-app handling requires an upstream account GUID and support at service level;
            // otherwise nothing is recorded.
            if (upstreamAcctGuid == null || !TransactionMonitoringService.isSupportCrossAppCorrelation()) {
                // cross app correlation is not supported here
                return false;
            }

            // handle the CAC scenario calling reportDownstreamCACCall
            if (componentLinks.size() > 0) {
                // the last component link in the caller chain is indicating an exit
                ComponentLink lastLink = componentLinks.get(componentLinks.size() - 1);

                String cidTo = lastLink.getToComponentID();

                String applidTo = null;
                // A to-component starting with A names an application rather than a component: the
                // remainder becomes applidTo and cidTo is cleared. For example, A17 gives applidTo
                // 17 and a null cidTo, so the unresolved-marker test then runs against null.
                if (cidTo.startsWith("A")) {
                    applidTo = cidTo.substring("A".length());
                    cidTo = null;
                }

                reportDownstreamCACCall(
                        CrossAppBreadCrumb.CrossAppCorrelationType.INTER_ACCOUNT,
                        upstreamAcctGuid,
                        upstreamAppId, // remote app == upstream app
                        null, // remote component
                        lastLink,
                        corHeader,
                        transactionMonitor,
                        configChannel,
                        doNotResolve);

                TransactionExitPointType lastExitType = lastLink.getExitPointType();
                // Exits over messaging or custom async messaging are not resolved from this side,
                // and neither are donotresolve requests.
                boolean shouldNotResolve = isMessageBased(lastExitType) || AsyncMessagingType.isCustomAsyncMessagingService(lastLink.getExitPointSubType());

                if (!doNotResolve && !shouldNotResolve) {
                    String unresolvedExitId = corHeader.getHeader("unresolvedexitid");
                    // Resolution is attempted when the exit's target is still the unresolved
                    // marker, or when it names an application other than the local one.
                    if (unresolvedExitId != null && (StringOperations.safeContains(cidTo,"{[UNRESOLVED][")
                            || !StringOperations.eqOrNull(applidTo,localAppId))) {
                        ADLong adlUnresolvedExitId = parseExitId(unresolvedExitId);
                        // An unparsable exit ID, an exit already pending self-resolution, or a
                        // refusal from the registry each skip resolution. On success this
                        // component is reported as the forced backend target and the attempt is
                        // marked.
                        if (adlUnresolvedExitId != null
                                && !exitCallRegistry.isAlreadyPendingSelfBackendResolution(adlUnresolvedExitId)) {
                            if (exitCallRegistry.isOkayToResolveBackend(adlUnresolvedExitId)) {
                                logger.info(String.format("Resolving cross-app correlation header.  cidTo = %s.  applidTo = %s." +
                                        " localAppId = %s. unresolvedExitId = %s.", cidTo, applidTo, localAppId, adlUnresolvedExitId));

                                exitCallRegistry.reportSelfAsBackendTargetForced(adlUnresolvedExitId.get());
                                exitCallRegistry.markExitResolveAttempt(adlUnresolvedExitId);
                            }
                        }
                    }
                }
            }

            // The bread crumb, if one exists, also receives the parent GUIDs and the snapshot
            // flag; the request itself is not continued.
            IBTContext btContext = transactionMonitor.getBTContext();
            CrossAppBreadCrumb crumb = btContext.getCrossAppBreadCrumb();
            if (crumb != null) {
                setCrossAppFlags(corHeader, upstreamAppId, crumb);
            }

            return false;
        }

        // Names, entry-point types, originating components and match criteria are parallel lists
        // handed to the monitor. bttypestr is preferred, and bttype is read only when it is empty.
        String transactionNameHeader = corHeader.getHeader("btname");
        String entryPointTypeHeader = corHeader.getHeader("bttypestr");
        if (StringOperations.isEmpty(entryPointTypeHeader)) {
            entryPointTypeHeader = corHeader.getHeader("bttype");
        }

        String btOriginatingComponentHeader = corHeader.getHeader("btcomp");
        String btMatchCriteriaTypeHeader = corHeader.getHeader("mctype");
        String btMatchCriteriaValueHeader = corHeader.getHeader("mcvalue");
        String originNodeId = corHeader.getHeader("nodeid");

        List<String> unregisteredNames = parseHeader(transactionNameHeader);
        List<String> entryPointTypes = parseHeader(entryPointTypeHeader);
        List<String> compList = parseHeader(btOriginatingComponentHeader);
        List<String> matchCriteriaTypeList = parseHeader(btMatchCriteriaTypeHeader);
        List<String> matchCriteriaValueList = parseHeader(btMatchCriteriaValueHeader);

        String inProcThreadAddId = corHeader.getHeader("tcip");
        // A non-empty tcip header marks a continuation within the same process, which may arrive
        // with an empty caller chain.
        boolean inProcess = !StringOperations.isEmpty(inProcThreadAddId);

        // An empty chain that comes from another process cannot be correlated, so identification
        // is disabled for the whole request.
        if (componentLinks.size() == 0 && !inProcess) {
            logger.info("\nCorrelation header not well formed, disabling transaction detection on current thread ["
                    + correlationHeader + "]\n");
            transactionMonitor.disableTransactionDetectionForCurrentRequest(getTransactionEntryPointType(),
                    getBusinessTransactionType());
            return false;
        }

        // If the monitor moves this node to a new tier based on the chain and the origin node,
        // this request is not continued.
        if (transactionMonitor.willReassignSelfServiceNodeToNewTier(componentLinks, originNodeId)) {
            return false;
        }

        // Self-resolution runs only for cross-process calls that allow resolution.
        if (!doNotResolve && !inProcess) {
            transactionMonitor.handleBackendSelfResolution(componentLinks);
        }

        // When decoration is off and the unresolved exit ID triggered a forced re-resolution,
        // correlation stops and identification is disabled for the request.
        if (!transactionMonitor.isBackendResponseDecorationEnabled() && isUnResolvedExitId(corHeader)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Stopping correlation here. Exit id does not correspond to the correct component "
                        + CollectionHelper.collectionToString(componentLinks));
            }
            transactionMonitor.disableTransactionDetectionForCurrentRequest(getTransactionEntryPointType(),
                    getBusinessTransactionType());
            return false;
        }

        // Unlike the earlier stops, an over-long chain returns false without disabling
        // identification for the request.
        if (isCallerChainTooLong(componentLinks)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Stopping correlation here. Component chaining exceeds metric length limit "
                        + CollectionHelper.collectionToString(componentLinks));
            }
            return false;
        }

        // Applied after the length check, so the extra in-process link does not count toward the
        // limit.
        if (inProcess) {
            updateCallerChainWithInProcessThreadChain(componentLinks, inProcThreadAddId);
        }

        // Checked last, after all side effects above, so backend resolution still runs for
        // requests that end up unmonitored.
        if (transactionMonitor.isDownstreamTransactionDetectionDisabled()
                || !transactionMonitor.getConfigChannel().isRegisteredAndAgentEnabled()) {

            transactionMonitor.disableDownstreamTransactionDetection();
            return false;
        }

        // The monitor may decline and return null, in which case none of the fields below are set.
        ICurrentTransactionContext context = transactionMonitor.addContinuingTransactionToMonitor(unregisteredNames,
                entryPointTypes, compList, matchCriteriaTypeList, matchCriteriaValueList, registeredIDs,
                getBusinessTransactionType(), componentLinks);


        if (context == null) {
            return false;
        }

        context.setDoNotResolve(doNotResolve);
        context.setComponentIdCorrected(linkReplaced);

        String async2 = corHeader.getHeader("async");
        if (async2 != null) {
            context.setIsAsync2ContinuingTransaction(StringOperations.safeParseBoolean(async2, false));
        }

        String requestGUID = corHeader.getHeader("guid");

        String snapEnableHeader = corHeader.getHeader("snapenable");
        // Missing or non-true values leave snapshots and dev mode off; this method only ever sets
        // those flags to true, never clears them.
        boolean snapshotEnabled = safeParseBooleanHeader("snapenable", snapEnableHeader, false, logger);

        String devModeEnableHeader = corHeader.getHeader("devmodeenabled");
        boolean devModeEnabled = safeParseBooleanHeader("devmodeenabled", devModeEnableHeader, false, logger);

        // adjusted time stamp read from Upstream tier.
        String skewAdjustedBeginTimeStamp = corHeader.getHeader("ts");
        // Without a ts header the context keeps whatever begin timestamp it already had.
        if (skewAdjustedBeginTimeStamp != null) {
            context.setSkewAdjustedBeginTimestamp(skewAdjustedBeginTimeStamp);
        }

        context.setRequestGUID(requestGUID);

        // The exitguid header becomes the correlated sequence string; cross-app handling reads the
        // same header as the parent exit GUID.
        String snapshotSequenceIdentifier = corHeader.getHeader("exitguid");
        context.setCorrelatedSequenceString(snapshotSequenceIdentifier);

        context.setCorrelationHeader(correlationHeader);
        context.setTraceContext(traceContext);

        // Under new async correlation this request-GUID registration is skipped.
        if (!useNewAsyncCorrelation()) {

            // register the transaction to associate the request guid and start the snapshot
            TransactionMonitoringService.getTransactionIdManager().registerTransaction(context, requestGUID);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Origin timestamp header" + corHeader.getHeader("ts"));
        }

        if (snapshotEnabled) {
            context.setSnapshotEnabled(true);
        }
        if (devModeEnabled) {
            context.setDevModeEnabled(true);
        }

        // Added to the in-flight transactions only after all header data has been copied.
        transactionMonitor.addToInflightTransactions(context);

        if (logger.isDebugEnabled()) {
            logger.debug("Found Continuing transaction [" + transactionNameHeader + "-" + registeredIDHeader + "]");
            logger.debug("Continuing transaction Caller Chain read -"
                    + ComponentLinkHelper.convertToString(componentLinks));
            logger.debug("Request GUID read [" + requestGUID + "]");
            logger.debug("Snapshot enabled for continuing transaction [" + snapshotEnabled + "]");
        }

        return true;
    }

    /**
     * Handles a correlation header from another account, which may be a federation friend.
     */
    private void handleFederationScenarios(CorrelationHeader corHeader, List<ComponentLink> componentLinks,
            boolean doNotResolve) {
        IConfigurationChannel configChannel = transactionMonitor.getConfigChannel();

        String upstreamAcctGuid = corHeader.getHeader("acctguid");
        String configAcctGUID = configChannel.getAccountGUID();
        String upstreamAppId = corHeader.getHeader("appId");
        String upstreamCtrlGuid = corHeader.getHeader("ctrlguid");

        boolean isFederatedFriend = false;
        RegisteredMetadata externalComponentMetadata = null;
        RegisteredMetadata externalApplicationMetadata = null;
        RegisteredMetadata externalAccountMetadata = null;

        // Friendship is decided by the monitor. For a friend, its component, application and
        // account are looked up in the metadata registry, and any entry not yet registered is
        // scheduled for registration instead.
        if (transactionMonitor.isFederationFriend(upstreamAcctGuid)) {
            FederationMetadataRegistry registry = metadataRegistrationDelegate.getMetadataRegistry();
            List<String> fromComponentIDs = parseHeader(corHeader.getHeader("cidfrom"));
            String fromComponent = ""; // to distinguish from null in log file

            // Without cidfrom entries the component metadata stays null, so the upstream cannot
            // count as a federated friend.
            if (fromComponentIDs.size() > 0) {
                fromComponent = fromComponentIDs.get(fromComponentIDs.size() - 1);
                UnregisteredMetadataKey externalComponentMetadataKey = new UnregisteredMetadataKey(upstreamAcctGuid,
                        fromComponent, EntityType.FEDERATED_COMPONENT);
                externalComponentMetadata =
                                registry.getRegisteredMetadataOrScheduleForRegistrationIfNotFound(externalComponentMetadataKey);
            }

            UnregisteredMetadataKey externalApplicationMetadataKey = new UnregisteredMetadataKey(upstreamAcctGuid,
                    upstreamAppId, EntityType.FEDERATED_APPLICATION);
            UnregisteredMetadataKey externalAccountMetadataKey = new UnregisteredMetadataKey(upstreamAcctGuid,
                    upstreamAcctGuid, EntityType.FEDERATED_ACCOUNT);

            externalAccountMetadata =
                            registry.getRegisteredMetadataOrScheduleForRegistrationIfNotFound(externalAccountMetadataKey);
            externalApplicationMetadata =
                            registry.getRegisteredMetadataOrScheduleForRegistrationIfNotFound(externalApplicationMetadataKey);

            // All three entries must already be registered. Until they are, headers from a friend
            // are treated like those from any foreign account.
            isFederatedFriend =
                            externalComponentMetadata != null && externalApplicationMetadata != null
                                    && externalAccountMetadata != null;

            if (!isFederatedFriend && logger.isDebugEnabled()) {
                logger.debug("Discovered federated upstream transaction - Ignoring it untill all external "
                        + " entites are discovered - " + " Federated Account Id: " + upstreamAcctGuid
                        + " Federated Application Id: " + upstreamAppId + " mapped Id: "
                        + (externalApplicationMetadata == null ? "NULL" : Long.toString(externalApplicationMetadata.getRegisteredId()))
                        + " Federated Component Id: " + fromComponent + " mapped Id: "
                        + (externalComponentMetadata == null ? "NULL" : Long.toString(externalComponentMetadata.getRegisteredId())));
            }

        }

        if (!isFederatedFriend) {
            // The warning event is sent only for controller GUIDs not yet recorded in the static
            // set, which sendIncorrectAccountGUIDEvent adds to; the trace line is written every
            // time.
            boolean sendEvent = !setOfForeignAcctGUIDs.contains(upstreamCtrlGuid);
            if (sendEvent) {
                sendIncorrectAccountGUIDEvent(upstreamCtrlGuid, String.format("Not correlating transaction,"
                        +" account ids do not match. Local account Id %s  Remote account Id %s",
                                configChannel.getAccountGUID(), upstreamAcctGuid));
                logger.debugParams("Not correlating tx, controller ids mismatch. Local {}  Remote {}",
                        new Object[]{configChannel.getControllerGUID(), upstreamCtrlGuid});
            }
            logger.traceParams("Not correlating tx, account ids mismatch. Local: {}  Remote: {}",
                    new Object[]{configAcctGUID, upstreamAcctGuid});
            return;
        }

        String localAppId = transactionMonitor.getConfigChannel().getApplicationID();

        if (isFederatedFriend) {
            // For example, local account acct1 and app 5 give acct1:5, the form compared against
            // an Ex-prefixed to-component.
            String localAppAccountIdPair = configAcctGUID + ":" + localAppId;
            if (componentLinks.size() > 0) {
                // the last component link in the caller chain is indicating an exit
                ComponentLink lastLink = componentLinks.get(componentLinks.size() - 1);

                String cidTo = lastLink.getToComponentID();
                String appAccountIdPairTo = null;

                // An Ex prefix carries an account:app pair instead of a component ID; cidTo is
                // cleared so that only the pair comparison can flag the exit as unresolved.
                if (cidTo.startsWith("Ex")) {
                    appAccountIdPairTo  = cidTo.substring("Ex".length());
                    cidTo = null;
                }

                TransactionExitPointType lastExitType = lastLink.getExitPointType();
                boolean shouldNotResolve = isMessageBased(lastExitType) || AsyncMessagingType.isCustomAsyncMessagingService(lastLink.getExitPointSubType());

                // If the exit looks unresolved, a forced federated re-resolution may be reported,
                // and the method returns without creating a bread crumb whether or not resolution
                // ran.
                if (!doNotResolve && !shouldNotResolve) {
                    String unresolvedExitId = corHeader.getHeader("unresolvedexitid");
                    if (unresolvedExitId != null && (StringOperations.safeContains(cidTo,"{[UNRESOLVED][")
                            || !StringOperations.eqOrNull(appAccountIdPairTo, localAppAccountIdPair))) {
                        ADLong unresolvedExitIdAdLong = parseExitId(unresolvedExitId);
                        if (unresolvedExitIdAdLong != null
                                && !exitCallRegistry.isAlreadyPendingSelfFederatedBackendResolution(unresolvedExitIdAdLong, upstreamAcctGuid, upstreamAppId)) {
                            logger.info(String.format("Resolving Federated cross-app correlation header.  cidTo = %s."
                                    +"  applidTo = %s." +" localAppId = %s. unresolvedExitId = %s.", cidTo, appAccountIdPairTo,
                                    localAppAccountIdPair, unresolvedExitIdAdLong));
                            exitCallRegistry.reportSelfAsFederatedBackendTargetForced(
                                    unresolvedExitIdAdLong.get(), upstreamAcctGuid, upstreamAppId);
                        }
                        // don't report downstream for Federated call if the unresolved exit id does not match - this is forced re-resolution.
                        return;
                    }
                }

                // Federated crumbs use the registered IDs mapped for the remote application and
                // component, not the raw IDs from the header.
                reportDownstreamCACCall(
                        CrossAppBreadCrumb.CrossAppCorrelationType.FEDERATED,
                        upstreamAcctGuid,
                        new Long(externalApplicationMetadata.getRegisteredId()).toString(),
                        new Long(externalComponentMetadata.getRegisteredId()).toString(),
                        lastLink,
                        corHeader,
                        transactionMonitor,
                        configChannel,
                        doNotResolve);
            }

            IBTContext btContext = transactionMonitor.getBTContext();
            CrossAppBreadCrumb crumb = btContext.getCrossAppBreadCrumb();
            if (crumb != null) {
                setCrossAppFlags(corHeader, upstreamAppId, crumb);
            }
        }
    }

    /**
     * Copies the upstream request GUID and exit GUID into the crumb when present. It then sets the
     * cross-app snapshot flag from snapenable, which applies to the next BT on this thread.
     */
    private void setCrossAppFlags(CorrelationHeader corHeader, String upstreamAppId, CrossAppBreadCrumb crumb) {
        String reqGUID = corHeader.getHeader("guid");
        if (reqGUID != null) {
            crumb.setParentTranGUID(reqGUID);
            logger.debugParams("Using GUID {} as parent for new BT which originated from app {}",
                    new Object[]{reqGUID, upstreamAppId});
        }
        String exitGUID = corHeader.getHeader("exitguid");
        if (exitGUID != null) {
            crumb.setParentExitGUID(exitGUID);
            logger.debugParams("Using Exit GUID {} or new BT which originated from app {}",
                    new Object[]{exitGUID, upstreamAppId});
        }
        boolean crossAppSnapshot = safeParseBooleanHeader("snapenable", corHeader.getHeader("snapenable"), false, logger);
        crumb.setSnapshotEnabledForCrossAppBT(crossAppSnapshot);
        if (crossAppSnapshot) {
            logger.debug("Snapshot will be collected for the next BT on this thread");
        }
    }

    /**
     * For example, 123 gives an ADLong holding 123, while 12a or null logs at debug level and
     * gives null.
     */
    private static ADLong parseExitId(String exitId) {
        try {
            return new ADLong(Long.parseLong(exitId));
        } catch (NumberFormatException e) {
            logger.debug("Bad non-numeric value for unresolvedexitid header = " + exitId);
            return null;
        }
    }

    /**
     * Counts JMS, DOTNETMessaging, RABBITMQ and MSMQ exits as message-based. Such exits are not
     * resolved, and in readCallerChain they get a trailing link to this component.
     */
    private static boolean isMessageBased(TransactionExitPointType type) {
        return type == TransactionExitPointType.JMS
                || type == TransactionExitPointType.DOTNETMessaging
                || type == TransactionExitPointType.RABBITMQ
                || type == TransactionExitPointType.MSMQ;
    }

    /**
     * Rewrites the last caller link to point at this component when it points at a different
     * numeric component ID. For example, a last link to 57 with local ID 42 is replaced by a link
     * with the same source, thread and exit types to 42, and the method returns true. Empty
     * chains, thread-fork links, targets that parse to -1, and links already pointing here are
     * left alone.
     */
    private boolean replaceLastLoadBalancedLink(List<ComponentLink> componentLinks) {
        int size = componentLinks.size();
        if (size == 0) {
            return false;
        }

        ComponentLink lastLink = componentLinks.get(size - 1);

        if (lastLink.isCapturingThreadFork()) {
            return false;
        }

        long toId = StringOperations.safeParseLong(lastLink.getToComponentID());
        long myComponentId = transactionMonitor.getConfigChannel().getComponentID();

        if (toId == -1 || toId == myComponentId) {
            return false;
        }

        ComponentLink newLink =
                new ComponentLink(lastLink.getFromComponentID(),
                        lastLink.getLatestThreadAddId(),
                        "" + myComponentId,
                        lastLink.getExitPointType(),
                        lastLink.getExitPointSubType());

        // The replacement is appended after the removal, so the chain keeps its length and order.
        CollectionHelper.removeAt(componentLinks, size - 1);
        componentLinks.add(newLink);

        if (logger.isDebugEnabled()) {
            logger.debug("Swapping out last component link with toComponentId [" + toId
                    + "] to one with current component ID [" + myComponentId + "]");
        }

        return true;
    }

    /**
     * Records the received GUID before sending, so the warning is not repeated for that GUID even
     * if sending does not succeed.
     */
    private void sendIncorrectAccountGUIDEvent(String acctGUIDReceived, String message) {
        CollectionHelper.addToCollection(setOfForeignAcctGUIDs, acctGUIDReceived);
        sendWarnEvent(message);
    }

    /**
     * Builds a WARN agent event stamped with the current time and the subtype Foreign GUID
     * received, then hands it to an ErrorSender on the global scheduler.
     */
    private void sendWarnEvent(String message) {
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.WARN,
                EventType.AGENT_EVENT, null, message);
        eventData.setSubType("Foreign GUID received");

        IAgentScheduledExecutorService scheduler = agentSchedulerManager.getAgentGlobalScheduler();
        new ErrorSender(eventData, scheduler).attemptToSend();
    }

    /**
     * Returns true only when an unresolved exit ID is present, donotresolve is not true, and the
     * monitor forced a backend re-resolution for the parsed ID.
     */
    private boolean isUnResolvedExitId(CorrelationHeader corHeader)
    {
        String unResolvedExitIdHeader = corHeader.getHeader("unresolvedexitid");
        String doNotResolveHeader = corHeader.getHeader("donotresolve");
        boolean doNotResolve = StringOperations.safeParseBoolean(doNotResolveHeader, false);
        if (!StringOperations.isEmpty(unResolvedExitIdHeader) && !doNotResolve) {
            long unresolvedBackendId = StringOperations.safeParseLong(unResolvedExitIdHeader);
            boolean didForceReResolution = transactionMonitor.handleBackendForcedReResolution(unresolvedBackendId);
            return didForceReResolution;
        }
        return false;
    }

    /**
     * Adds the in-process thread to the caller chain. An empty chain gets one link from this
     * component with the thread ID and no target or exit type. A last link that captures a thread
     * fork has its thread ID replaced; otherwise such a link is appended. An empty thread ID
     * changes nothing.
     */
    private void updateCallerChainWithInProcessThreadChain(List<ComponentLink> callerComponentList, String threadAddId){
        if(!StringOperations.isEmpty(threadAddId)){
            List<ComponentLink> callerChain = callerComponentList;
            if(callerChain.isEmpty()){
                String toComponent = null;
                TransactionExitPointType exitPointType = null;
                callerChain.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), threadAddId,
                        toComponent, exitPointType));

            }
            else {
                ComponentLink lastCL = callerChain.get(callerChain.size() - 1);
                if (lastCL.isCapturingThreadFork()) {
                    lastCL.setLatestThreadAddId(threadAddId);
                } else {
                    String toComponent = null;
                    TransactionExitPointType exitPointType = null;
                    callerChain.add(new ComponentLink(TransactionMonitoringService.getComponentIDString(), threadAddId,
                            toComponent, exitPointType));
                }
            }
        }
    }

    protected boolean isCallerChainTooLong(List<ComponentLink> componentLinks) {
        return TransactionCorrelator.isCallerChainTooLong(componentLinks);
    }

    /**
     * Builds caller links from the parallel cidfrom, cidto, etypeorder and esubtype lists. It
     * returns an empty chain when the source and target counts differ, or when there are fewer
     * exit types than sources. For example, two sources, two targets and three exit types give two
     * links, each using the exit type at its index; the last exit type decides the trailing link.
     */
    protected List<ComponentLink> readCallerChain(CorrelationHeader corHeader) {

        List<ComponentLink> componentLinks = new ADImmutableObjectList<ComponentLink>();

        List<String> fromComponentIDs = parseHeader(corHeader.getHeader("cidfrom"));
        List<String> exitTypes = parseHeader(corHeader.getHeader("etypeorder"));
        List<String> exitSubtypes = parseHeader(corHeader.getHeader("esubtype"));
        List<String> toComponentIDs = parseHeader(corHeader.getHeader("cidto"));
        Map<Integer, String> exitCallPositionVsLatestThreadAddId = null;

        // Thread-chain data from tcop is parsed only under new async correlation or for .NET
        // agents.
        boolean newAsyncCorrelation = useNewAsyncCorrelation();
        if (newAsyncCorrelation || agentProperties.isDotNet()) {
            exitCallPositionVsLatestThreadAddId = parseThreadChain(corHeader.getHeader("tcop"));
        }

        if (fromComponentIDs.size() != toComponentIDs.size() || exitTypes.size() < fromComponentIDs.size()) {
            logger.warn("Malformed header from : " + StringOperations.toStrArray(fromComponentIDs) + ", to : "
                    + StringOperations.toStrArray(toComponentIDs));
            return componentLinks;
        }

        for (int i = 0; i < fromComponentIDs.size(); i++) {
            String exitTypeString = exitTypes.get(i);
            TransactionExitPointType exitType = EnumHelper.getEnum(TransactionExitPointType.class, exitTypeString);
            String fromComponentID = fromComponentIDs.get(i);
            String toComponentID = toComponentIDs.get(i);
            String exitPointSubtype = getSubTypeIdx(exitSubtypes, i, exitTypeString);

            ComponentLink cl = new ComponentLink(fromComponentID, toComponentID, exitType, exitPointSubtype);

            // Thread-map keys start at 1, so link i takes entry i+1; a missing key leaves the
            // link's thread ID null.
            if ((agentProperties.isDotNet() || newAsyncCorrelation) && exitCallPositionVsLatestThreadAddId != null) {
                cl.setLatestThreadAddId(exitCallPositionVsLatestThreadAddId.get(i + 1)); // Skip
                // top
                // of
                // stack
            }
            componentLinks.add(cl);
        }

        // for messaging or do-not-resolve exits, add a link from the last target to this component

        boolean doNotResolve = StringOperations.safeParseBoolean(corHeader.getHeader("donotresolve"), false);

        // Without exit types or targets there is no last exit to judge, so no trailing link is
        // added.
        if (exitTypes.isEmpty() || toComponentIDs.isEmpty()) {
            return componentLinks;
        }

        String lastExitTypeString = exitTypes.get(exitTypes.size() - 1);
        TransactionExitPointType lastExitType = EnumHelper.getEnum(TransactionExitPointType.class, lastExitTypeString);
        // An empty subtype list makes the index -1, and getSubTypeIdx answers that with the exit
        // type string.
        String lastExitSubTypeString = getSubTypeIdx(exitSubtypes, exitSubtypes.size() - 1, lastExitTypeString);
        boolean shouldNotResolve = isMessageBased(lastExitType)
                                        || AsyncMessagingType.isCustomAsyncMessagingService(lastExitSubTypeString);
        // For donotresolve requests or message-based exits, a link from the last target to this
        // component is appended to the chain.
        if (doNotResolve || shouldNotResolve) {
            String lastComponentId = toComponentIDs.get(toComponentIDs.size() - 1);

            ComponentLink componentLink = new ComponentLink(lastComponentId, getComponentIDString(),
                                                lastExitType, lastExitSubTypeString);
            componentLinks.add(componentLink);
        }

        return componentLinks;
    }

    /**
     * Returns the subtype at idx, or defaultIfEmpty for an empty list or an out-of-range index;
     * callers pass the exit type string as the default. For example, two subtypes and idx 3 give
     * the exit type string.
     */
    private String getSubTypeIdx(List<String> subtypes, int idx, String defaultIfEmpty) {
        if (subtypes.size() == 0 || idx < 0 || idx >= subtypes.size()) {
            return defaultIfEmpty;
        }

        return subtypes.get(idx);
    }

    /**
     * Overridable, so subclasses can supply the ID used as the target of appended links.
     */
    protected String getComponentIDString() {
        return TransactionMonitoringService.getComponentIDString();
    }

    /**
     * Use new asynchronous correlation
     */
    public boolean useNewAsyncCorrelation() {
        return TransactionMonitoringService.useNewAsyncCorrelation;
    }

    /**
     * Shared splitter for every list-valued header. The results are indexed in parallel, so lists
     * from related headers must line up.
     */
    protected static List<String> parseHeader(String header) {
        return StringOperations.parseCommaSeparatedString(header);
    }

    /**
     * Maps exit-call positions to thread IDs; readCallerChain expects the position keys to start
     * at 1.
     */
    private Map<Integer, String> parseThreadChain(String header) {
        return ThreadChainParserUtil.parseThreadChain(header);
    }

    /**
     * Delegates to the registry of the monitor resolved at construction; filterPendingBt does the
     * same.
     */
    @Override
    public void validatePendingBt(BTInfo btInfo)
    {
        transactionMonitor.getTransactionRegistry().validatePendingBt(btInfo);
    }

    @Override
    public void filterPendingBt(BTInfo btInfo)
    {
        transactionMonitor.getTransactionRegistry().filterPendingBt(btInfo);
    }

    /**
     * Returns the last cidto entry, or null when the header has none.
     */
    protected static String getLastToComponent(CorrelationHeader corHeader) {
        List<String> toComponentIDs = parseHeader(corHeader.getHeader("cidto"));
        if (toComponentIDs.size() > 0) {
            return toComponentIDs.get(toComponentIDs.size() - 1);
        }
        return null;
    }

    /**
     * Creates a cross-app bread crumb on the current BT context for a call received from
     * another application or account, unless one is already set.
     */
    public static void reportDownstreamCACCall(
            CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType,
            String remoteAccountGuid,
            String remoteAppId,
            String remoteComponentId,
            ComponentLink lastLink,
            CorrelationHeader corHeader,
            ITransactionMonitor transactionMonitor,
            IConfigurationChannel configChannel,
            boolean doNotResolve) {
        // Only the first call for a BT context creates a crumb; later calls return early and keep
        // the existing one.
        IBTContext btContext = transactionMonitor.getBTContext();
        if (btContext.getCrossAppBreadCrumb() != null) {
            return;
        }

        // Without a cidto entry there is no backend to record, so no crumb is created.
        String lastToCID = getLastToComponent(corHeader);
        if (lastToCID == null) {
            return;
        }

        TransactionExitPointType lastExitType = lastLink.getExitPointType();
        // The call counts as async when the last target is the unresolved marker on a donotresolve
        // request, or when the last exit is JMS, DOTNETMessaging, RABBITMQ or a custom async
        // messaging service.
        boolean isAsync = (doNotResolve && lastToCID.startsWith("{[UNRESOLVED][") && lastToCID.endsWith("]}"))
                || lastExitType == TransactionExitPointType.JMS
                || lastExitType == TransactionExitPointType.DOTNETMessaging
                || lastExitType == TransactionExitPointType.RABBITMQ
                || AsyncMessagingType.isCustomAsyncMessagingService(lastLink.getExitPointSubType());

        List<String> fromComponentIDs = parseHeader(corHeader.getHeader("cidfrom"));
        if (fromComponentIDs.size() > 0) {
            // usually this indicates the last component in the chain prior to exit
            // unless this is an async use case, in which case it indicates the beginning of the chain.
            // FOR FEDERATED, the component id in the header belongs to the other account, so the mapped remote component id is used.
            String fromComponent = CrossAppBreadCrumb.CrossAppCorrelationType.FEDERATED.equals(crossAppCorrelationType)
                                    ? remoteComponentId
                                    : (isAsync ? fromComponentIDs.get(0) : fromComponentIDs.get(fromComponentIDs.size() - 1));
            // A missing btid, or one equal to 0, prevents crumb creation and only logs a warning.
            String btid = corHeader.getHeader("btid");
            if (btid != null && !btid.equals("0")) {
                CrossAppBreadCrumb.CallType callType = isAsync ? CrossAppBreadCrumb.CallType.ASYNC : CrossAppBreadCrumb.CallType.SYNC;
                String backendID;
                // The backend ID is the unresolved marker when the chain still ends in one;
                // otherwise it is the unresolvedexitid header, which may be null.
                if (lastToCID.startsWith("{[UNRESOLVED][") && lastToCID.endsWith("]}")) {
                    backendID = lastToCID;
                } else {
                    backendID = corHeader.getHeader("unresolvedexitid");
                }
                CrossAppBreadCrumb crossAppBreadCrumb = new CrossAppBreadCrumb(
                        crossAppCorrelationType,
                        remoteAccountGuid,
                        remoteAppId,
                        backendID,
                        lastExitType,
                        lastLink.getExitPointSubType(),
                        fromComponent,
                        btid,
                        configChannel.getComponentIDString(),
                        callType);
                // Stored on the BT context, where setCrossAppFlags later adds the parent GUIDs and
                // the snapshot flag.
                btContext.setCrossAppBreadCrumb(crossAppBreadCrumb);

                logger.debugParams(
                        "Created and saved CrossAppBreadCrumb {}", new Object[]{crossAppBreadCrumb});
            }
            else {
                logger.warn("Cannot create cross-app metrics.  Received correlation header with missing or zero BT id");
            }
        }
    }
}
