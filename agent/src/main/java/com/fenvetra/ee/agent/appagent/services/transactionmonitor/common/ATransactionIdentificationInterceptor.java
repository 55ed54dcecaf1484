/*
 * Names and starts business transactions when an instrumented entry-point method begins or ends.
 * Subclasses choose the timing and whether parameters are needed through three abstract switches,
 * and they supply the naming logic for each rule. The begin and end callbacks call
 * identifyTransaction, which reads the thread's BT context and checks a chain of gates. It then
 * either reports the method's exception or names the transaction through the request's match point
 * rules. The names are resolved against the transaction registry, the first resulting transaction
 * is handed to the monitor, and the same naming path is reused for transient and live mode BTs
 * taken from the servlet request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.ITransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTUtil;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import java.util.ArrayList;
import java.util.List;

/**
 * This  class will be used to identify transactions for a entry points in the
 * Transaction Monitoring Service.
 */
public abstract class ATransactionIdentificationInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * One logger under a fixed category, shared by every subclass.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ATransactionIdentificationInterceptor");


    /**
     * Used for every gate check, registry lookup, error report and start notification; set once at
     * construction.
     */
    private final TransactionMonitor txMonitor;

    /**
     * For callers that already hold a monitor instance.
     */
    public ATransactionIdentificationInterceptor(TransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    /**
     * Resolves the monitor through the service's static accessor once, when the interceptor is
     * built.
     */
    public ATransactionIdentificationInterceptor() {
        this.txMonitor = TransactionMonitoringService
                .getTransactionMonitor();
    }

    /**
     * Parameter passing follows the subclass's needsMethodParams switch, independent of whether
     * identification runs on begin or end.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return needsMethodParams();
    }

    /**
     * The end callback is requested only when the subclass identifies on method end, so exceptions
     * are only seen here in that case or when the framework calls the end callback anyway.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return identifyOnMethodEnd();
    }

    /**
     * Tied to the same switch as shouldCallOnMethodEnd, because the return value is only used as
     * naming input at method end.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return identifyOnMethodEnd();
    }

    /**
     * Returns the boxed result of identifyTransaction, or null when the subclass does not identify
     * on begin; onMethodEndTracked treats its state argument as this Boolean.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {

        if (identifyOnMethodBegin()) {
            return identifyTransaction(invokedObject, className, methodName, paramValues,
                    null, null, transformationId, true);
        }
        return null;
    }

    /**
     * We wish to identify a transaction on method end only
     * in the case that an exception has not occurred.
     */
    public void onMethodEndTracked(Object state, Object invokedObject,
                                   String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue,
                                   int transformationId) {

        // Example: begin identified a BT (state TRUE) and the method then threw, so the error is
        // reported once and no end-time naming runs. With state null or FALSE, the exception falls
        // through to identifyTransaction, which reports it only if a transaction is still waiting
        // to be identified.
        if (thrownException != null && state != null && (Boolean) state) {
            // a BT was identified on method begin; only the error is reported
            reportError(thrownException);
            return;
        }

        if (identifyOnMethodEnd()) {
            identifyTransaction(invokedObject, className, methodName, paramValues, thrownException,
                    returnValue, transformationId, false);
        }
    }


    /**
     * Identifies the business transaction, as well as transient and live mode BTs.
     * An exception thrown by the intercepted method is reported as an error instead.
     *
     * @return true if a business transaction was identified
     */
    protected boolean identifyTransaction(Object invokedObject, String className,
                                          String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                          int transformationId, boolean onBegin) {

        // Fetches the thread's BT context, creating one if absent, so the request context and the
        // current transaction below come from the same holder.
        IBTContext btContext = txMonitor.getThreadLocalManager().<IBTContext>heavyDutyExtractOrCreateBTContext();
        ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
        ICurrentTransactionContext context = btContext.getCurrentTransaction();

        // Becomes true only on the naming path. A failed gate or the early error return leaves it
        // false, which is what onMethodEndTracked later sees as state.
        boolean identifyBT = false;
        if (isTxnToBeIdentified(requestContext, context)) {
            // An exception thrown by the method blocks naming. The error is reported and the
            // method returns at once, so transient and live mode identification are skipped too.
            if (thrownException != null) {
                reportError(thrownException);
                return false;
            } else {
                identifyBT(btContext, requestContext, invokedObject, className, methodName, paramValues, returnValue, transformationId, onBegin);
                identifyBT = true;
            }
        }
        // Transient and live mode identification run whenever the method completed normally, even
        // if the gates rejected regular BT identification. An exception with no pending
        // identification leads to no action at all.
        if (thrownException == null) {
            //identification of transient bt is not dependent on whether or not bt pojos have been disabled
            identifyTransientBT(btContext, invokedObject, className, methodName, paramValues, returnValue, transformationId, onBegin);
            //Live mode
            identifyLiveModeBT(btContext, invokedObject, className, methodName, paramValues, returnValue, transformationId, onBegin);
        }
        return identifyBT;
    }

    /**
     * Names the transaction using the match point rules of the request context
     * and starts monitoring the first transaction found or reported.
     */
    protected void identifyBT(final IBTContext btContext, ICurrentRequestContext requestContext,
                              final Object invokedObject, final String className, final String methodName,
                              final Object[] paramValues, final Object returnValue,
                              final int transformationId, boolean onBegin) {

        try {
            List<String> identifiedTxNames = getIdentifiedTxNames(
                    requestContext.getMatchPointRules(), requestContext.getInitialNames(), invokedObject, className,
                    methodName, paramValues, returnValue, transformationId, requestContext.getEntryPointType(),
                    onBegin, requestContext.getServletRequest());


            // Empty when the request has no rules, or when every rule produced a null or excluded
            // name.
            if(identifiedTxNames.isEmpty()) {
                logger.debug("List of identified transaction names is empty.");
                return;
            }

            // Each name is looked up in the registry and reported as a custom transaction if
            // unknown. Names for which neither step yields a transaction are dropped, so this list
            // can be shorter than the name list.
            List<AgentBusinessTransaction> transactions = findOrReportTransactions(identifiedTxNames, requestContext.getEntryPointType(),
                    requestContext.getBusinessTransactionType());
            if(transactions.isEmpty()) {
                logger.debug("List of agent business transactions after find/report is empty.");
                return;
            }

            //NOTE: only the first transaction is considered for identifying the CTC
            final ICurrentTransactionContext context = txMonitor.addTransactionToMonitor(transactions.get(0));
            // A null context from the monitor means no breadcrumb, no trace context and no start
            // notification for this request.
            if (context != null) {
                // The breadcrumb id and trace context are set on the new context before the
                // identified and start notifications fire.
                setBtIdInCrossAppBreadCrumb(btContext, context);
                setTraceContext(btContext, context);
                context.getDataHandler().notifyTransactionIdentified(toString());
                logger.debugParams("added transaction to monitor [{}] entry point type [{}]",
                        new Object[]{transactions, requestContext.getEntryPointType()});
                // The root node definition passed to the monitor comes from the request context's
                // transaction owner.
                txMonitor.onTransactionStart(context, requestContext,
                        requestContext.getTransactionOwner().getRootNodeDefinition());
            } else {
                logger.debug("returned transaction context is null.");
            }
        } catch (Throwable e) {
            logger.warn("Error identifying transaction", e);
        }
    }

    /**
     * Writes the new transaction's id into the cross-app breadcrumb as a decimal string, so id 42
     * becomes "42". A missing breadcrumb or an id of 0 leaves the breadcrumb unchanged.
     */
    private void setBtIdInCrossAppBreadCrumb(IBTContext btContext, ICurrentTransactionContext transactionContext) {
        CrossAppBreadCrumb breadCrumb = btContext.getCrossAppBreadCrumb();
        if (breadCrumb != null) {
            long btid = transactionContext.getTransaction().getId();
            if (btid != 0) {
                breadCrumb.setDownstreamBTid(Long.toString(btid));
            }
        }
    }

    /**
     * Sets the {@link TraceContext} of the {@link IBTContext}, if there is one, onto the
     * {@link ICurrentTransactionContext} object.
     *
     * @param btContext    {@link IBTContext} object containing the {@link TraceContext}
     * @param transactionContext {@link ICurrentTransactionContext} object onto which the {@link TraceContext}
     *                               will be set
     */
    private void setTraceContext(IBTContext btContext, ICurrentTransactionContext transactionContext) {
        TraceContext traceContext = btContext.getTraceContext();

        if (traceContext == null) {
            return;
        }

        transactionContext.setTraceContext(traceContext);
    }

    /**
     * Gates are checked in a fixed order, and the first one that fails returns false. They require
     * a request context, an enabled agent, a monitor that is not paused, a registered agent, a
     * known entry point type with detection on, correlation not disabled, no current transaction,
     * and a request context set up for identification. Only the paused and unregistered cases also
     * turn off downstream transaction detection.
     */
    protected boolean isTxnToBeIdentified(ICurrentRequestContext requestContext, ICurrentTransactionContext ctc) {

        if (requestContext == null) {
            logger.trace("No requestContext, no transaction will be identified.");
            return false;
        }
        // if config channel is not initialized we won't monitor for transactions.
        if (!TransactionDiscoveryUtils.isAgentEnabled(txMonitor)) {
            logger.trace("Transaction will not be monitored, config channel not initialized");
            return false;
        }
        // if txMonitor is paused, we won't monitor for transactions
        if (txMonitor.isPaused()) {
            txMonitor.disableDownstreamTransactionDetection();
            logger.trace("Transaction monitoring is paused. Will disable all downstream tx detection.");
            return false;
        }
        if (!TransactionDiscoveryUtils.isAgentRegistered(txMonitor)) {
            // disable monitoring for this agent
            txMonitor.disableDownstreamTransactionDetection();
            logger.trace("Agent is not registered, will not monitor tx. " +
                    "Will disable all downstream tx detection.");
            return false;
        }
        String entryPointType = requestContext.getEntryPointType();
        if ((entryPointType == null) || !this.isTransactionDetectionEnabled(entryPointType)) {
            logger.debugParams(
                    "Transaction will not be identified, as entry point of type [{}] is turned off/discovery is off and no custom rules to match",
                    new Object[]{entryPointType});
            return false;
        }

        //check if correlation is disabled for this request
        if (TransactionDiscoveryUtils.isCorrelationDisabled(requestContext)) {
            logger.debug("Transaction will not be monitored, as correlation was disabled for this request");
            return false;
        }

        //if there is a CTC, no new transaction is identified
        if (ctc != null) {
            // A current transaction context already exists on this BT context, so a second
            // transaction is not started for the same request.
            logger.traceParams("BT split not detected due to existing CTC: {}", new Object[]{ctc});
            return false;
        }

        if (!requestContext.isSetupForIdentification()) {
            logger.traceParams("Request context is not set up for identification: {}", new Object[]{requestContext});
            return false;
        }

        return true;
    }

    @VisibleForTesting
    /**
     * Ensures Transaction identification is not performed for disabled entry point types
     */
    protected boolean isTransactionDetectionEnabled(String entryPointType) {
        // Asks the entry-point delegate registered for this type and negates its disabled flag;
        // overriding this method changes only this gate.
        return !TransactionMonitoringService.getEntryPointDelegate(entryPointType).isTransactionDetectionDisabled();
    }

    /**
     * Identifies and reports the transient BT
     */
    protected void identifyTransientBT(final IBTContext btContext, final Object invokedObject, final String className,
                                       final String methodName, final Object[] paramValues, final Object returnValue,
                                       final int transformationId, final boolean onBegin) {
        try {
            // Transient identification needs a transient event manager and a discovery config;
            // without either the method returns quietly each call.
            AgentTransientEventManager agentTransientEventManager = LifeCycleManager.<AgentTransientEventManager>getAgentTransientEventManager();
            if (agentTransientEventManager == null) {
                return;
            }
            ITransientBTDiscoveryOperationsHandler transientBTDiscoveryOperationsHandler = agentTransientEventManager.getTransientBTDiscoveryOperationsHandler();
            //return if no discovery config  present
            if (transientBTDiscoveryOperationsHandler.getTransientBTDiscoveryConfig() == null) {
                return;
            }

            //if bt context is inside transient BT don't identify another transient BT.
            if (btContext.isInsideTransientBT() || !btContext.isSetupForTransientBTIdentification()) {
                logger.debug("BTContext is inside transient BT or is not set up for transient BT identification");
                return;
            }

            //identify the transient BT
            List<String> identifiedTxNames = getIdentifiedTxNames(btContext.getServletMatchRulesForTransientBT(), btContext.getInitialNamesForDeferredTransientBTIdentification(),
                    invokedObject, className,
                    methodName, paramValues, returnValue, transformationId, "SERVLET",
                    onBegin, btContext.getServletRequestForDeferredTransientBTIdentification());

            if (identifiedTxNames.size() > 0) {
                // Only the first surviving name is reported, so rules yielding ["A", "B"] report
                // only "A".
                String transientBTName = identifiedTxNames.get(0);
                // The monitor and the agent properties come from their static accessors here, not
                // from this interceptor's txMonitor field.
                TransientBTUtil.reportTransientBT(transientBTName, logger, "SERVLET", true, btContext.getServletRequestForDeferredTransientBTIdentification(), TransactionMonitoringService.getTransactionMonitor(), AgentProperties.getInstance(), transientBTDiscoveryOperationsHandler);
            }
        } catch (Exception e) {
            logger.warn("Could not identify Transient BT", e);
        }
    }

    /**
     * Identifies Live Mode Transient BT pojo
     */
    protected void identifyLiveModeBT(final IBTContext btContext, final Object invokedObject, final String className,
                                      final String methodName, final Object[] paramValues, final Object returnValue,
                                      final int transformationId, final boolean onBegin) {
        try {
            //return if no servlet request is present
            ServletRequest servletRequest = btContext.getServletRequestForDeferredLiveModeBTIdentification();
            // Live mode naming needs the deferred servlet request and must not nest inside an
            // existing live mode BT or run on a context not set up for it.
            if ((servletRequest == null) || btContext.isInsideLiveModeBT() || !btContext.isSetupForLiveModeBTIdentification()) {
                logger.debug("Servlet request is null or BTContext is inside live mode BT or not set up for live mode BT identification");
                return;
            }

            AgentTransientEventManager agentTransientEventManager = LifeCycleManager.<AgentTransientEventManager>getAgentTransientEventManager();
            // The handler is looked up by the live mode session type, and no handler means no live
            // mode session, so the method returns.
            ITransientSessionOperationsHandler transientSessionOperationsHandler = agentTransientEventManager.getOperationsHandler(TransientOperationConstants.SESSION_TYPE.LIVE_MODE);

            //return if no live mode operations handler is present
            if (transientSessionOperationsHandler == null) {
                return;
            }

            // The cast to the concrete handler type gives access to the deferred introspection
            // call.
            LiveModeOperationsHandler liveModeOperationsHandler = (LiveModeOperationsHandler) transientSessionOperationsHandler;

            //identify the live mode BT
            List<String> identifiedTxNames = getIdentifiedTxNames(btContext.getServletMatchRulesForLiveModeBT(),
                    btContext.getInitialNamesForDeferredLiveModeBTIdentification(), invokedObject, className,
                    methodName, paramValues, returnValue, transformationId, "SERVLET",
                    onBegin, servletRequest);

            // As with transient BTs, only the first name is passed on, together with the same
            // servlet request that the rules were matched against.
            if (identifiedTxNames.size() > 0) {
                String liveModeBTName = identifiedTxNames.get(0);
                liveModeOperationsHandler.handleDeferredIntrospectionEvent("SERVLET", servletRequest, liveModeBTName);
            }
        } catch (Exception e) {
            logger.warn("Could not identify LiveMode Transient BT", e);
        }
    }

    /**
     * Returns list of identified transaction names.
     */
    private List<String> getIdentifiedTxNames(List<IMatchPointRule> matchPointRules, List<String> initialNamesList, final Object invokedObject,
                                              final String className, final String methodName, final Object[] paramValues, final Object returnValue,
                                              final int transformationId, String entryPointType, boolean onBegin, ServletRequest servletRequest) {
        String identifiedTxName;
        List<String> identifiedTxNames = new ArrayList<String>();

        // Logs 0 for a null rule list so the count is always printable.
        logger.debugParams("match point rules size {}", new Object[]{matchPointRules != null ? matchPointRules.size() : 0});
        // A null rule list yields an empty, modifiable list, which callers treat as "nothing
        // identified".
        if (matchPointRules == null) {
            return identifiedTxNames;
        }

        // Each rule is paired with the initial name at the same index, so initialNamesList must
        // hold at least as many entries as matchPointRules. Example: rules yielding "A", null and
        // an excluded "C" return ["A"]. The output keeps rule order, and the same name from two
        // rules appears twice.
        for (int i = 0; i < matchPointRules.size(); i++) {
            identifiedTxName = getNameForIdentifiedTransaction(invokedObject, className,
                    methodName, paramValues, returnValue, transformationId, entryPointType, matchPointRules.get(i),
                    initialNamesList.get(i), onBegin, servletRequest);
            logger.debugParams("Identified transaction name [{}]", new Object[]{identifiedTxName});
            // A null name and a name the monitor excludes for this entry point type are both
            // skipped here.
            if ((identifiedTxName == null) || txMonitor.excludeBT(identifiedTxName, entryPointType)) {
                if (logger.isDebugEnabled()) {
                    logger.debugParams("Identified transaction name is NULL for {}",
                            new Object[]{MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null,
                                    returnValue)});
                }
                continue;
            }
            identifiedTxNames.add(identifiedTxName);
        }

        return identifiedTxNames;
    }


    /**
     * Subclass switch: when true, identification runs in onMethodBeginTracked and its result
     * becomes the end-call state.
     */
    abstract protected boolean identifyOnMethodBegin();

    /**
     * When true, the end callback and the return value are requested and identification runs in
     * onMethodEndTracked.
     */
    abstract protected boolean identifyOnMethodEnd();

    /**
     * Decides whether the begin callback receives parameter values; naming code that reads
     * parameters depends on it.
     */
    abstract protected boolean needsMethodParams();

    /**
     * Computes the name for one match point rule from the call data, the rule's initial name and
     * the request payload. Returning null makes getIdentifiedTxNames skip that rule.
     */
    abstract protected String getNameForIdentifiedTransaction(Object invokedObject, String className, String methodName,
                                                              Object[] paramValues, Object returnValue, int transformationId, String entryPointType,
                                                              IMatchPointRule matchPointRule, String initialName, boolean onBegin, IMatchPointPayload servletRequest);

    /**
     * Wraps the throwable in an error object and sends it to the monitor's error monitor. Used
     * when begin already identified a BT and the method threw, and when an exception arrives while
     * a transaction is still pending.
     */
    @VisibleForTesting
    protected void reportError(Throwable thrownException) {
        // register error
        txMonitor.getErrorMonitor().reportError(
                ErrorObjectFactory.getErrorObject(thrownException, null));
        logger.debugParams("Error in transaction identifier method {}", new Object[]{thrownException});
    }

    /**
     * Finds the agent business transaction with each given name for the given entryPointType in the
     * transaction registry, or reports it as a custom transaction if no such transaction exists
     */
    private List<AgentBusinessTransaction> findOrReportTransactions(List<String> names, String entryPointType,
                                                                    BusinessTransactionType businessTransactionType) {
        List<AgentBusinessTransaction> agentBTList = new ArrayList<AgentBusinessTransaction>();

        for (String name : names) {
            // A fresh, empty naming config is built for every name and passed to the registry
            // lookup.
            DiscoveryNamingConfig customNamingConfig = new DiscoveryNamingConfig();
            IBusinessTransactionRegistry transactionRegistry = txMonitor.getTransactionRegistry();
            AgentBusinessTransaction agentBT = transactionRegistry.getRegisteredTransaction(name, entryPointType, customNamingConfig);

            // Unknown names are reported as custom transactions under the config channel's
            // component id and logged as identified BTs. The result keeps input order, minus names
            // for which the report also returns null.
            if (agentBT == null) {
                logger.debugParams("reporting custom transaction [{}]", new Object[]{name});
                agentBT = transactionRegistry.reportCustomTransaction(name,
                        entryPointType, businessTransactionType, txMonitor.getConfigChannel().getComponentID());
                txMonitor.getBtLogger().logBtIdentified(name, entryPointType, true);
            }
            if (agentBT != null) {
                agentBTList.add(agentBT);
            }

        }

        return agentBTList;
    }

}
