/*
 * Tracks servlet calls as transaction entry points, taking the HTTP request and response from the
 * first two call arguments. When a call begins, the base class gets a ServletRequest payload from
 * initPayLoad, and afterInitPayLoad then attaches it to the thread's current request context,
 * creating that context if none exists. When response decoration is on, the response also gets a
 * header carrying this tier's component ID. When a call ends with a request context but no started
 * transaction, and the context says a parameter call was needed for naming, the call is counted
 * under a default transaction and a warning event is sent, at most a few times per match rule
 * until configuration changes. It also supplies an OpenTelemetry propagator and span attributes
 * built from the request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpServletRequestPropagator;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * There is one shared instance, so the per-rule counter map below is shared by every thread that
 * passes through a servlet entry point.
 */
@Singleton
public class ServletInterceptor extends ATransactionEntryPointInterceptor implements IServiceConfigListener {

    /**
     * The ID is the ordinal of this interceptor's entry in the registry enum, so it changes if
     * that enum's entries are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ServletInterceptor.ordinal();
    /**
     * Caps the warning events per match rule: counts 0 through 4 allow a send, and a stored count
     * of 5 stops further sends until serviceConfigChanged clears the map.
     */
    private static final int MAX_EVENTS_SENT_PER_RULE = 5;

    private static final String NAME = "com.fenvetra.ServletInterceptor";
    private static final String DESCRIPTION = "entry.Servlet";
    /**
     * setHeader is called by reflection with two String parameter types, so whichever response
     * class the container passes is used without a compile-time servlet API type.
     */
    private static final String SET_HEADER_METHOD = "setHeader";
    private static final String[] SET_HEADER_ARG_TYPES = new String[]{
            "java.lang.String",
            "java.lang.String"};
    private static final String TIER_COMPONENT_ID_RESPONSE_HEADER = "appd.tier.component.id";
    public static final String SERVLET_DESC = "Servlet - ";

    /**
     * Maps each match rule to how many warning events were sent for it; sendServletRuleError reads
     * and writes it, and serviceConfigChanged empties it.
     */
    private final AdaptableConcurrentHashMap<ServletMatchRule, Integer> mapOfEventsSentPerRule
            = new AdaptableConcurrentHashMap<ServletMatchRule, Integer>();
    private final TransactionMonitor transactionMonitor;



    /**
     * Registering as a config listener is what lets serviceConfigChanged reset the per-rule event
     * counts.
     */
    @Inject
    public ServletInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        super(args);
        configManager.registerConfigDataChangeListener("ServletInterceptor", this);
        transactionMonitor = args.getTransactionMonitor();
    }

    /**
     * The no-arg constructor fetches the monitor statically and registers for config changes only
     * when an injector is available; without one, the event counts are never reset by
     * configuration updates.
     */
    public ServletInterceptor() {
        super();
        transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if(serviceComponent != null) {
            serviceComponent.getConfigManager().registerConfigDataChangeListener("ServletInterceptor", this);
        }
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // With no invoked object, no payload is built and null is returned.
        if (null != invokedObject)
        {
            Object httpRequest = getHttpRequest(paramValues, invokedObject);
            return initRequestPayload(btContext, httpRequest, invokedObject, className);
        }
        return null;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * super runs first so the transaction context exists before the response is decorated; the
     * header is added only when decoration is enabled, a transaction context exists and its
     * component ID has been corrected.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        Object retVal = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

        if (transactionMonitor.isBackendResponseDecorationEnabled())
        {
            IBTContext btContext = transactionMonitor.getBTContext();
            if (btContext != null)
            {
                ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

                if((ctc != null) && ctc.isComponentIdCorrected())
                {
                    Object response = getHttpResponse(invokedObject, paramValues);

                    // The long ID becomes the header value as decimal text, so component ID 42
                    // sends the value "42".
                    long tierId = transactionMonitor.getConfigChannel().getComponentID();
                    try
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Decorating http response with current tier ID: [" + tierId + "] for request with guid: " + ctc.getRequestGUID());
                        }

                        ReflectionUtility.invokeMethod(response, SET_HEADER_METHOD, SET_HEADER_ARG_TYPES, new String[]{TIER_COMPONENT_ID_RESPONSE_HEADER,
                                (tierId + "")});

                    }
                    catch (ReflectionException e)
                    {
                        // A reflection failure is only logged; the call still returns the base
                        // class state, so transaction tracking carries on without the header.
                        logger.warn("Error decorating response object", e);
                    }
                }
                else if(logger.isDebugEnabled())
                {
                    if(ctc != null)
                    {
                        logger.debug("Not decorating response: component id corrected = [" + ctc.isComponentIdCorrected() + "] for request with guid: " + ctc.getRequestGUID());
                    }
                    else
                    {
                        logger.debug("Not decorating response: ctc is null");
                    }
                }
			}
		}

		return retVal;
	}
    /**
     * The propagator wraps the incoming request so that trace context can be read from its
     * headers.
     */
    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);
        return new HttpServletRequestPropagator(httpServletRequest);
    }

    @Override
    protected List<OtelSpanAttribute> provideSpanAttributes(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        Object httpServletRequest = getHttpRequest(paramValues, invokedObject);

        RequestReflector requestReflector = RequestReflector.getInstance();
        String contextPath = requestReflector.getContextPath(httpServletRequest);
        String servletPath = requestReflector.getServletPath(httpServletRequest);
        String host = requestReflector.getHost(httpServletRequest);
        int port = requestReflector.getPort(httpServletRequest);

        // Create and add span attributes
        attributes.add(otelSdk.createOtelSpanAttribute("servlet.context", contextPath));
        attributes.add(otelSdk.createOtelSpanAttribute("servlet.path", servletPath));
        attributes.add(otelSdk.createOtelSpanAttribute("host", host));
        attributes.add(otelSdk.createOtelSpanAttribute("port", String.valueOf(port)));

        // Return created attributes list
        return attributes;
    }

    /**
     * Links the payload to the thread's request context and records whether this call was the one
     * that set it, which decides later cleanup.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void afterInitPayLoad(IMatchPointPayload matchPointPayload, IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, boolean isServiceEndpoint) {
        ServletRequest servletRequest = (ServletRequest) matchPointPayload;
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        Object httpResponse = getHttpResponse(invokedObject, paramValues);
        boolean isServletRequestSetOnCRC = false;
        ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
        // With no context yet, a new one is set up as a servlet context; if setup returns null,
        // nothing is attached and the flag stays false.
        if(requestContext == null) {
            ICurrentRequestContext currentContext = transactionMonitor.setupServletRequestContext(httpRequest, httpResponse, "SERVLET", BusinessTransactionType.SERVLET);
            if(currentContext != null) {
                currentContext.setServletRequest(servletRequest);
                currentContext.setCreatedByServiceEndpoint(isServiceEndpoint);
                isServletRequestSetOnCRC = true;
            }
        } else {
            // look at existing crc and IGNORE incoming parameters
            if (requestContext.getServletRequest() == null) {
                requestContext.setServletRequest(servletRequest);
                requestContext.setHttpServletResponse(httpRequest);
                requestContext.setHttpServletResponse(httpResponse);
                isServletRequestSetOnCRC = true;
            }
        }

        // The context is read again here so a context just created above is the one passed on,
        // along with whether this call set its request.
        checkIfServletRequestAndCRCShouldBeRemovedOnEnclosingTransactionEnd(isServletRequestSetOnCRC, servletRequest, btContext.getCurrentRequestContext());
    }

    /**
     * The request is assumed to be the first argument and the response the second, so the argument
     * array must hold at least two entries; subclasses can override either method for other
     * signatures.
     */
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        return paramValues[0];
    }

    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        return paramValues[1];
    }

    /**
     * Registers a snapshot display name for the servlet's concrete class, skipping a null invoked
     * object and the plain base HttpServlet class itself.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        ServletRequest servletRequest = (ServletRequest)payload;
        Object invokedObject = servletRequest.getInvokedObject();
        if (invokedObject == null){
          return;
        }
        if(invokedObject.getClass().getName().equals("javax.servlet.http.HttpServlet"))	{
          // not very useful
          return;
        }
        // The display name is the prefix plus the servlet name, for example "Servlet - " followed
        // by the name held in the payload.
        transactionMonitor.getSnapshotService().addClassMapping(invokedObject.getClass().getName(), CallType.SERVLET, getNamePrefix() + servletRequest.getServletName());
        scrubUriAndHandleLog(servletRequest);
      }

    TransactionMonitor getTransactionMonitor() {
      return this.transactionMonitor;
    }

    /**
     * Assumes a current transaction exists, since its snapshot is used without a null check; the
     * request payload is logged only when the "log-request-payload" toggle is enabled.
     */
    void scrubUriAndHandleLog(ServletRequest servletRequest) {
      Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();

      snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
      if(transactionMonitor.getTogglePropertyHandler().isPropertyEnabled("log-request-payload")) {
          ServletPayloadLogger.logRequestPayload(servletRequest, snapshot);
      }
    }

    /**
     * The same "SERVLET" string is passed when a servlet request context is set up in
     * afterInitPayLoad.
     */
    @Override
    public String getEntryPointType(){
        return "SERVLET";
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Subclasses can override the prefix used in snapshot display names.
     */
    protected String getNamePrefix() {
        return SERVLET_DESC;
    }

    /**
     * Reuses the context's cached payload instance instead of allocating one, so the
     * parameters-loaded flag is reset first; otherwise a value left from an earlier request could
     * carry over.
     */
    protected ServletRequest initRequestPayload(IBTContext btContext, Object httpRequest, Object invokedObject, String className) {
        ServletRequest payload = (ServletRequest) btContext.getCachedPayloadInstance(ServletRequest.class);
        payload.setAppHasLoadedParameters(false);
        return payload.init(httpRequest, invokedObject, className);
    }

    /**
     * True only when the request carries a non-empty "singularityheader" header; null arguments, a
     * null request or an empty header value all give false.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        String correlationHeader = null;
        if(paramValues != null) {
            Object httpRequest = getHttpRequest(paramValues, invokedObject);
            if (httpRequest != null) {
                correlationHeader = RequestReflector.getInstance().getHeader(httpRequest, "singularityheader");
            }
        }

        return StringOperations.isNotEmpty(correlationHeader);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                           Throwable thrownException, Object returnValue, int transformationId) {

        // Unlike the begin path, this assumes a BT context is always present and calls it without
        // a null check.
        IBTContext btContext = transactionMonitor.getBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();
    	if (crc != null && ctc == null) // CTC being null means bt was not started.  See if it was due to servlet parameter method never getting called.
    	{
    		if (crc.isServletRequestCallMustNameTransaction())
    		{
                incrementStatsForDefaultTransaction(crc);
                sendServletRuleError(crc);
    		}
    	}

        // The default-transaction stats and warning are handled before super, which may end the
        // transaction and change the context state checked above.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues,
                thrownException, returnValue, transformationId);
    }

    /**
     * Only acts when the context names a rule that needed a deferred ID. A rule with no entry
     * counts as 0, is stored as 1 and sends; once its stored count reaches 5, further calls do
     * nothing.
     */
    private void sendServletRuleError(ICurrentRequestContext crc) {
        ServletMatchRule matchRule = crc.getServletMatchRuleRequiringDeferredID();
        if (matchRule != null)
        {
            Integer  iNumPriorEventsSent = mapOfEventsSentPerRule.get(matchRule);
            int numPriorEventsSent ;
            if (iNumPriorEventsSent == null)
            {
                numPriorEventsSent = 0;
            }
            else
            {
                numPriorEventsSent =iNumPriorEventsSent.intValue();
            }
            if (numPriorEventsSent < MAX_EVENTS_SENT_PER_RULE)
            {

                mapOfEventsSentPerRule.put(matchRule, numPriorEventsSent+1);
                Map<String, String> eventDetails = new HashMap<String,String>();
                eventDetails.put("Servlet Match Rule", matchRule.toString());
                // The URI comes from the request already attached to the context, so a servlet
                // request must have been set on it.
                eventDetails.put("Servlet URI", crc.getServletRequest().getUri());
                AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT, eventDetails, "Application did not call ServletRequest Parameters method");
                eventData.setTriggeredEntity(new EntityDefinition(EntityType.RULE));

                // Sending goes through an ErrorSender on the agent's global scheduler, and the
                // warning is logged each time an event is sent.
                IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        		ErrorSender errorSender = new ErrorSender(eventData, scheduler);
        		errorSender.attemptToSend();
                logger.warn("A Transaction was not created because application did not call ServletRequest Parameters method.  Rule = " + matchRule.toString()+ "  Servlet URI = " + crc.getServletRequest().getUri());
            }
        }
    }

    /**
     * This listener adds nothing to the configuration request.
     */
    @Override
	public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
	}

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {
        // Clear the notifications per match rule table so they will be resent if still a problem.
        mapOfEventsSentPerRule.clear();
    }

    @Override
    public String getLoggerName()
    {
     return "com.fenvetra.tm.ServletInterceptor";
    }

    /**
     * Counts a request that never became a transaction under the default transaction: one call for
     * calls per minute, and elapsed time from the context start to now, so a start of 1000 and a
     * current time of 1250 report 250.
     */
    private void incrementStatsForDefaultTransaction(ICurrentRequestContext crc)
    {
        AgentBusinessTransaction defaultTransaction = getDefaultTransaction();
        if (defaultTransaction != null)
        {
            BTPerformanceDataHolder perfDataHolder = defaultTransaction.getPerformanceDataHolder();
            if (perfDataHolder != null)
            {
                // An empty caller chain means the aggregators are set up as for a call with no
                // upstream components.
                List<ComponentLink> callerChain = AgentCollectionHelper.emptyList();

                perfDataHolder.initAggregators(callerChain);

                IMetricAggregator cpmAggr = perfDataHolder.getCallsPerMinAggregator();
                IMetricAggregator artAggr = perfDataHolder.getResponseTimeAggregator();
                // Each aggregator is checked for null on its own, so calls can be counted even
                // when response time is not, and the other way round.
                if (cpmAggr != null)
                {
                    cpmAggr.report(1L);
                }

                if (artAggr != null)
                {
                    long currentTimeStamp = ClockUtils.getCurrentTime();
                    artAggr.report(currentTimeStamp - crc.getStartTimeStamp());
                }
            }


        }
    }
    /**
     * Looks up the default transaction under the overflow entry point type in three steps: already
     * registered, then known, and only if both miss, reported as newly discovered with the
     * overflow BT type and this tier's component ID; the result may still be null.
     */
    private AgentBusinessTransaction getDefaultTransaction()
    {
         IBusinessTransactionRegistry transactionRegistry = transactionMonitor.getTransactionRegistry();
         String entryPointType = AgentDelegateFactory.getAgentDelegate().getOverflowEntryPointType();
         AgentBusinessTransaction defaultBT = transactionRegistry.getRegisteredTransaction("_APPDYNAMICS_DEFAULT_TX_", entryPointType, null);
         if (defaultBT == null)
         {
             defaultBT = transactionRegistry.findKnownTransaction("_APPDYNAMICS_DEFAULT_TX_", entryPointType, null , null);
             if (defaultBT == null)
             {
                 // Register the default transaction, if it hasn't been already.
                 defaultBT = transactionRegistry.reportDiscoveredTransaction("_APPDYNAMICS_DEFAULT_TX_", null,
                         entryPointType, AgentDelegateFactory.getAgentDelegate().getOverflowBTType(), transactionMonitor.getConfigChannel().getComponentID());
             }
         }
         return defaultBT;
    }
}
