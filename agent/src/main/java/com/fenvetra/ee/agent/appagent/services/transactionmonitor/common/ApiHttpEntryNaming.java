/*
 * Supplies the servlet-specific parts of API entry-point naming to AApiEntryNaming: the entry type
 * string, a ServletMatcher built with URI and URI-prefix naming schemes, and an extra discovery
 * exclusion by class name. It also wraps an ApiHttpNamingContext into an
 * ApiHttpNamingContextPayload using the two injected reflectors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiHttpNamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URIPrefixNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiHttpEntryNaming extends AApiEntryNaming {

    private final IMatchPointRuleMatcher servletMatcher;
    private final ApiHttpNamingContextReflector apiHttpNamingContextReflector;
    private final ApiHttpResponseReflector apiHttpResponseReflector;

    @Inject
    public ApiHttpEntryNaming (TransactionMonitoringService tms,
                               ApiHttpNamingContextReflector apiHttpNamingContextReflector,
                               ApiHttpResponseReflector apiHttpResponseReflector) {
        super(tms.getTransactionMonitorInstance());
        this.apiHttpNamingContextReflector = apiHttpNamingContextReflector;
        this.apiHttpResponseReflector = apiHttpResponseReflector;
        // The matcher and both naming schemes use the same transaction monitor instance that is
        // passed to super.
        this.servletMatcher = new ServletMatcher(tms.getTransactionMonitorInstance(), new URINamingScheme(tms.getTransactionMonitorInstance()), new URIPrefixNamingScheme(tms.getTransactionMonitorInstance()));
    }

    @Override
    protected boolean isExcludedFromDiscovery(IMatchPointPayload matchPointPayload, TransactionMatchPointConfig matchPointConfig) {
        // The casts require an AgentMatchPointDiscoveryConfig and a ServletRequest payload; any
        // other types throw ClassCastException.
        Set<String> excludedClasses = ((AgentMatchPointDiscoveryConfig)matchPointConfig.getDiscoveryConfig()).getExcludedClasses();
        // A listed class name excludes at once; a null or empty set falls through to the inherited
        // checks.
        if (excludedClasses != null && excludedClasses.size() > 0 && excludedClasses.contains(((ServletRequest) matchPointPayload).getClassName())) return true;
        return super.isExcludedFromDiscovery(matchPointPayload, matchPointConfig);
    }

    @Override
    protected String getTransactionEntryPointType() {
        return "SERVLET";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return servletMatcher;
    }

    /**
     * Wraps the API naming context in a separate payload for HTTP request naming.
     * @param apiNamingContext The context that contains the current payloads.
     * @return a new payload initialized from the context
     */
    public ApiHttpNamingContextPayload getApiHttpRequestPayload(ApiHttpNamingContext apiNamingContext) {
        ApiHttpNamingContextPayload apiHttpNamingContextPayload = new ApiHttpNamingContextPayload();
        // The context fills both of the first two init arguments, and its default name seeds the
        // payload. A new payload is built on each call.
        apiHttpNamingContextPayload.init(apiNamingContext, apiNamingContext, apiNamingContext.getDefaultName(), apiHttpNamingContextReflector, apiHttpResponseReflector);
        return apiHttpNamingContextPayload;
    }
}
