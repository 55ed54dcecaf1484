/*
 * Decides whether a servlet request starts or continues a business transaction, and records
 * deferred identification for servlet entry points. acceptAndIdentifyTransaction first rejects
 * requests handled by the static-content servlet class, then hands the request to the base
 * acceptor, and on acceptance attaches the current request context's servlet request to the new
 * transaction. checkForContinuingTransaction reads W3C trace context headers and a correlation
 * header, falling back to the OpenTelemetry parameters. The static defer methods act only on the
 * transaction monitor's BT context, so an identification step made later in the same request can
 * name the transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URIPrefixNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.Set;

/**
 * Servlet transaction acceptor.
 */
public class ServletTransactionAcceptor extends ATransactionAcceptor
{
    /**
     * The logger uses a fixed category string rather than the class, so log configuration must
     * refer to that exact name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ServletTransactionAcceptor");

    /**
     * Compared by exact string equality with the invoked object's class name, so subclasses of
     * this servlet are not treated as static content.
     */
    private static final String FILE_SERVLET_CLASS = "org.apache.catalina.servlets.DefaultServlet";

    /**
     * Built once in each constructor and shared by every call; getEntryPointRuleMatcher returns
     * this same instance.
     */
    private final IMatchPointRuleMatcher servletMatcher;

    /**
     * May be null, in which case checkForContinuingTransaction skips reading trace context headers
     * entirely.
     */
    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * Lighter constructor: the URI naming scheme is built without agent properties, and the base
     * acceptor gets only the monitor.
     */
    public ServletTransactionAcceptor(ITransactionMonitor transactionMonitor, TraceContextConfiguration traceContextConfiguration)
    {
        super(transactionMonitor);

        URINamingScheme uriNamingScheme = new URINamingScheme(transactionMonitor);

        URIPrefixNamingScheme uriPrefixNamingScheme = new URIPrefixNamingScheme(transactionMonitor);


        servletMatcher = new ServletMatcher(transactionMonitor, uriNamingScheme, uriPrefixNamingScheme);
        this.traceContextConfiguration = traceContextConfiguration;
    }

    /**
     * Full constructor: the agent properties, endpoint detector and scheduler go to the base
     * acceptor, and the agent properties also go to the URI naming scheme.
     */
    public ServletTransactionAcceptor(ITransactionMonitor transactionMonitor, AgentProperties agentProperties,
                                      IServiceEndpointDetector servicePointDetector,
                                      IAgentSchedulerManager agentSchedulerManager,
                                      TraceContextConfiguration traceContextConfiguration)
    {
        super(transactionMonitor, agentProperties, servicePointDetector, agentSchedulerManager);

        URINamingScheme uriNamingScheme = new URINamingScheme(transactionMonitor, agentProperties);

        URIPrefixNamingScheme uriPrefixNamingScheme = new URIPrefixNamingScheme(transactionMonitor);

        servletMatcher = new ServletMatcher(transactionMonitor, uriNamingScheme, uriPrefixNamingScheme);
        this.traceContextConfiguration = traceContextConfiguration;
    }


    /**
     * The payload must be a ServletRequest; the cast below throws ClassCastException for any other
     * payload type.
     */
    @Override
    public boolean acceptAndIdentifyTransaction(IMatchPointPayload matchPointPayLoad, int transformationId, IConfigHolder entryPointDelegate, OtelParams otelParams)
    {
        // ignore static content
        if (isStaticContentRequest((ServletRequest) matchPointPayLoad))
        {
            // Returning before the base acceptor runs means no transaction is identified for
            // static files.
            return false;
        }

        boolean accept = super.acceptAndIdentifyTransaction(matchPointPayLoad, transformationId, entryPointDelegate, otelParams);
        if (accept)
        {
            // The payload comes from the global monitor's current request context, not from the
            // method argument; when no context is set, this step is skipped.
            ICurrentRequestContext requestContext = TransactionMonitoringService.getTransactionMonitor()
                    .getCurrentRequestContext();
            if (requestContext != null)
            {
                TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction()
                        .setPayload(requestContext.getServletRequest());
            }
        }
        return accept;
    }

    /**
     * A null class name yields false, because equals is called on the constant.
     */
    private boolean isStaticContentRequest(ServletRequest matchPointPayLoad)
    {
        String className = matchPointPayLoad.getInvokedObjectClassName();
        return FILE_SERVLET_CLASS.equals(className);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType()
    {
        return BusinessTransactionType.SERVLET;
    }

    @Override
    protected String getTransactionEntryPointType()
    {
        return "SERVLET";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher()
    {
        // The same matcher instance is returned on every call.
        return servletMatcher;
    }

    /**
     * Order matters: trace context is stored on btContext before the correlation lookup, so it is
     * kept even when no correlation header is found and the method returns false.
     */
    @Override
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext, OtelParams otelParams)
    {
        logger.trace("checking for continuing servlet transaction");
        ServletRequest servletRequest = (ServletRequest) payload;
        TraceContext traceContext = null;
        // Trace context is read only when a configuration exists and propagation is enabled;
        // otherwise traceContext stays null and is passed on as null.
        if (traceContextConfiguration != null && traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = servletRequest.getHeader("traceparent");
            // tracestate is read only when traceparent is present, and it may itself be null.
            if (traceparentHeader != null) {
                String tracestateHeader = servletRequest.getHeader("tracestate");

                logger.debugParams("Trace context traceparent read {}, tracestate read {} from servlet headers",
                        new Object[]{traceparentHeader, tracestateHeader});
                traceContext = new TraceContext(traceparentHeader, tracestateHeader);
                btContext.setTraceContext(traceContext);
            }
        }

        // The singularityheader header takes precedence: when it is present, the OpenTelemetry
        // parameters are never consulted.
        String transactionHeader = servletRequest.getHeader("singularityheader");
        if (transactionHeader != null)
        {
            logger.debugParams("servlet header read [{}]", new Object[]{transactionHeader});
            // We found a header. Process it.
            return processContinuingTransaction(transactionHeader, traceContext);
        }

        // Fallback: a correlation value carried in the OpenTelemetry parameters is used only when
        // no servlet header was found.
        transactionHeader = getCorrelationHeaderFromOtelParams(otelParams);
        if (transactionHeader != null) {
            return processContinuingTransaction(transactionHeader, traceContext);
        }
        logger.debug("No servlet correlation header found ");
        // False means the request is not a continuation of an upstream transaction.
        return false;
    }

    /**
     * HTTP Entry points are not considered for discovery if they are part of an exclude list
     * This is computed based on the discoveryConfig property set with the MatchpointConfig
     *
     * @see AgentMatchPointDiscoveryConfig
     */
    @Override
    protected boolean isExcludedFromDiscovery(IMatchPointPayload matchPointPayload, TransactionMatchPointConfig matchPointConfig)
    {

        /**
         * Get excluded classes from the config
         */
        AgentMatchPointDiscoveryConfig agentMatchPoint = (AgentMatchPointDiscoveryConfig) matchPointConfig.getDiscoveryConfig();
        // The exclusion check below compares the payload's getClassName, not its invoked object
        // class name.
        Set<String> excludeClasses = agentMatchPoint.getExcludedClasses();

        /**
         * Go through the list of excluded classes and check if they match
         * the current class being checked
         */
        if (excludeClasses != null && excludeClasses.size() > 0)
        {
            // Membership is an exact string match; a null or empty set skips this check.
            if(excludeClasses.contains(((ServletRequest) matchPointPayload).getClassName()))
            {
                return true;
            }
        }

        // Even when the class is not in the list, the base acceptor can still exclude the entry
        // point.
        return super.isExcludedFromDiscovery(matchPointPayload, matchPointConfig);
    }

    /**
     * Tell the transaction monitor to wait for a servlet identify call.
     *
     * @param txManager
     * @param servletMatchRule
     * @param methodCallSignature
     */
    public static void deferTransactionIdentification(ITransactionMonitor txManager, ServletMatchRule servletMatchRule, String methodCallSignature, boolean requiresServletParams)
    {
        // A null monitor argument falls back to the global transaction monitor.
        if (txManager == null)
        {
            txManager = TransactionMonitoringService.getTransactionMonitor();
        }
        // Set the servlet as the current request context.
        txManager.setCurrentRequestContext("SERVLET", BusinessTransactionType.SERVLET, servletMatchRule,
                methodCallSignature);
        // The request context must be set above before it is read from btContext below, since crc
        // is used without a null check.
        IBTContext btContext = txManager.getBTContext();

        // Defers to a servlet call for details
        btContext.setSubordinateCallCreatesTransaction(true);

        ICurrentRequestContext crc = btContext.getCurrentRequestContext();

        // When servlet params are required, the servlet request call names the transaction.
        crc.setServletRequestCallMustNameTransaction(requiresServletParams);
        // When servlet params are not required, only the flag is cleared and no match rule is
        // recorded.
        if (requiresServletParams)
        {
            crc.setServletMatchRuleRequiringDeferredID(servletMatchRule);
        }

    }

    /**
     * Unlike deferTransactionIdentification, this does not set the request context itself; all the
     * work is delegated to the BT context's transient-BT variant.
     */
    public static void deferTransactionIdentificationForTransientBT(ITransactionMonitor txManager, ServletMatchRule servletMatchRule,
                                                                    String methodCallSignature, boolean requiresServletParams,
                                                                    ServletRequest servletRequest) {
        if (txManager == null)
        {
            txManager = TransactionMonitoringService.getTransactionMonitor();
        }

        IBTContext btContext = txManager.getBTContext();

        btContext.deferTransactionIdentificationForTransientBT(servletMatchRule, methodCallSignature, requiresServletParams, servletRequest);

    }

    /**
     * Same shape as the transient variant, but it delegates to the BT context's live-mode
     * deferral.
     */
    public static void deferTransactionIdentificationForLiveModeBT(ITransactionMonitor txManager, ServletMatchRule servletMatchRule,
                                                                    String methodCallSignature, boolean requiresServletParams,
                                                                    ServletRequest servletRequest) {
        if (txManager == null)
        {
            txManager = TransactionMonitoringService.getTransactionMonitor();
        }

        IBTContext btContext = txManager.getBTContext();

        btContext.deferTransactionIdentificationForLiveModeBT(servletMatchRule, methodCallSignature, requiresServletParams, servletRequest);

    }

}
