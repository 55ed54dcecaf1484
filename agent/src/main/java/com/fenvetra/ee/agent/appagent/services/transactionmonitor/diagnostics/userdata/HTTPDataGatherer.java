/*
 * Collects diagnostic data from one HTTP request, as directed by a list of gatherer configs, and
 * fillRsd copies the results into a RequestSegmentData. The data gathered is the URL, session ID,
 * user principal, selected parameters, headers, session keys and cookies. All gathering happens
 * inside the public constructor. gatherData walks the configs, and for each one it first records
 * parameters and collects the names of the cookies, headers and session keys needed, then reads
 * those from the request and scrubs the maps and URL. Headers, session keys and parameters all
 * share the httpParams map and are told apart only by their key prefixes. Configs enabled for
 * analytics are also handed together to the analytics collector when the current business
 * transaction is in the analytics set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.SecurityConfig;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.expression.eval.EvalException;
import com.fenvetra.ee.agent.util.expression.eval.ParsedExpression;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPDataGatherer implements IRequestDataGatherer {

    public static final String LOGGER_CONTEXT = "com.fenvetra.HTTPDataGatherer";

    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_CONTEXT);

    /**
     * This is recognised only as the name of the first requested parameter, where it makes every
     * request parameter be gathered instead of the listed ones.
     */
    public static final String PARAM_WILD_CARD = "*";

    /**
     * Key prefix for headers in httpParams: a header named User-Agent is stored under
     * Header-User-Agent.
     */
    public static final String HEADER_PREFIX = "Header-";
    public static final String HEADER_EMPTY_PREFIX = "";
    /**
     * Key prefix for session values in httpParams: session key cart is stored under
     * SessionKey-cart.
     */
    public static final String SESSION_KEY_PREFIX = "SessionKey-";
    /**
     * The key used for marking a pseudo parameter as asp.net post back data.
     */
    public static final String ASP_DOTNET_POSTBACK_DATA_PARAM = "AD_ASP_DOT_NET_POSTBACK";
    /**
     * Built through the private constructor, so nothing is gathered: both maps are empty, the
     * strings are null and there is no scrubber.
     */
    public static final HTTPDataGatherer EMPTY_HTTP_GATHERER = new HTTPDataGatherer(AgentCollectionHelper.<String,
            String>emptyMap(), AgentCollectionHelper.<String,
            String>emptyMap(), null, null, null);

    /**
     * This is null only for instances made by the private constructor, and in that case
     * gatherAllDataForConfig skips all scrubbing.
     */
    private final SensitiveDataScrubber scrubber;

    /**
     * used to access HTTP requests
     */
    private ServletRequest servletRequest;
    /**
     * Second source of parameters, read only when servletRequest is null; gathering proceeds if at
     * least one of the two sources is present.
     */
    private Map<String, String[]> paramsForStruts;

    private AnalyticsConfigState analyticsConfigState;

    /**
     * All params of interest gathered from the request.
     */
    private Map<String, String> httpParams = new HashMap<String, String>();

    public static final String PARAM_KEY_PREFIX = "Param-";

    public static final String HTTP_KEY_PREFIX = "HTTP-";

    /**
     * All cookies of interest gathered from the request.
     */
    private Map<String, String> cookies = null;

    private String url;

    private String sessionID;

    private String userPrincipal;

    /**
     * Stores the given values as they are, without reading any request and with no scrubber.
     */
    private HTTPDataGatherer(Map<String, String> httpParams, Map<String, String> cookies, String url, String sessionID, String userPrincipal)
    {
        this.httpParams = httpParams;
        this.cookies = cookies;
        this.url = url;
        this.sessionID = sessionID;
        this.userPrincipal = userPrincipal;

        this.scrubber = null;
    }

    /**
     * All gathering runs here. The fields are assigned before gatherData because gathering reads
     * servletRequest, paramsForStruts and scrubber.
     */
    public HTTPDataGatherer(AnalyticsConfigState analyticsConfigState,
                            IAnalyticsCollector analyticsCollector,
                            SensitiveDataScrubber scrubber,
                            ICurrentTransactionContext transactionContext,
                            List<HTTPRequestDataGathererConfig> gathererConfig,
                            ServletRequest servletRequest,
                            Map<String, String[]> paramsForStruts) {
        this.analyticsConfigState = analyticsConfigState;
        this.servletRequest = servletRequest;
        this.paramsForStruts = paramsForStruts;
        this.scrubber = scrubber;

        gatherData(transactionContext, analyticsCollector, gathererConfig);
    }

    /**
     * Only already-gathered values are copied, so this can be called any number of times. cookies
     * may still be null if no config asked for a cookie.
     */
    public void fillRsd(CurrentSegmentData csd, RequestSegmentData rsd) {
        rsd.setURL(url);
        rsd.setSecurityID(userPrincipal);
        rsd.setHttpSessionID(sessionID);
        rsd.setCookies(NameValuePair.convertMap(cookies));
        rsd.setHttpParameters(NameValuePair.convertMap(httpParams));
    }

    /**
     * Collect data from the HTTP Request for the purpose of diagnosing a request
     */
    private void gatherData(ICurrentTransactionContext transactionContext, IAnalyticsCollector analyticsCollector,
                            List<HTTPRequestDataGathererConfig> gatherersConfig) {
        
        // The global switch turns off all gathering, leaving httpParams empty, cookies null and
        // the strings null.
        if (SecurityConfig.getInstance().isHttpDataGathererDisabled()) {
            return;
        }

        // either the servlet request or the struts parameters have to be present to do anything meaningful
        if(servletRequest == null && paramsForStruts == null) 
        {
            logger.debug("Could not find servlet request");
            return;
        }

        // The list is created lazily, so it stays null, and the collector is never called, when no
        // config qualifies for analytics.
        ArrayList<HTTPRequestDataGathererConfig> analyticsGatherers = null;

        // These sets build up across configs, so each config's gathering pass also rereads names
        // requested by earlier configs. For example, if config A wants cookie x and config B wants
        // header h, B's pass reads both cookie x and header h. Duplicate names collapse.
        Set<String> cookiesNeeded = new HashSet<String>();
        Set<String> headersNeeded = new HashSet<String>();
        Set<String> sessionKeysNeeded = new HashSet<String>();
        for (HTTPRequestDataGathererConfig gathererConfig : gatherersConfig) {
            boolean isEnabledForAnalytics = gathererConfig.isEnabledForAnalytics();
            boolean isEnabledForApm = gathererConfig.isEnabledForApm();

            // A config enabled for neither purpose is skipped entirely and adds no names to the
            // sets.
            if(!isEnabledForAnalytics && !isEnabledForApm) {
                logger.debugParams("HTTP data gatherer with id {} neither enabled for analytics nor APM; skipping.", new Object[]{gathererConfig.getId()});
                continue;
            }

            // Names must be added before gatherAllDataForConfig runs so that the current config's
            // own cookies, headers and session keys are read in the same pass.
            populateNeededDataForConfig(gathererConfig, cookiesNeeded, headersNeeded, sessionKeysNeeded);
            
            gatherAllDataForConfig(gathererConfig, cookiesNeeded, headersNeeded, sessionKeysNeeded);

            if (analyticsCollector.isEnabled() && shouldReportToAnalytics(transactionContext) && isEnabledForAnalytics) {
                if (analyticsGatherers == null) {
                    analyticsGatherers = new ArrayList<HTTPRequestDataGathererConfig>();
                }

                analyticsGatherers.add(gathererConfig);
            }
        }
        
        if (analyticsGatherers != null) {
            // All qualifying configs go to the collector in one call after the loop.
            // servletRequest can be null here when only struts parameters were available.
            analyticsCollector.processServletRequest(analyticsGatherers, servletRequest);
        }
    }

    /**
     * Returns true only when the context, its transaction and the analytics set are all non-null
     * and the set contains the transaction's ID.
     */
    private boolean shouldReportToAnalytics(ICurrentTransactionContext transactionContext) {
        if (transactionContext == null) {
            return false;
        }

        AgentBusinessTransaction businessTransaction = transactionContext.getTransaction();
        return businessTransaction != null && analyticsConfigState.getAnalyticsBTs() != null && analyticsConfigState.getAnalyticsBTs()
                .contains(businessTransaction.getId());
    }

    private void populateNeededDataForConfig(HTTPRequestDataGathererConfig gathererConfig,
                                         Set<String> cookiesNeeded, Set<String> headersNeeded, Set<String> sessionKeysNeeded) {
        try {
            HTTPRequestParameter[] paramsToGather = gathererConfig.getRequestParameters();
            // Only index 0 is checked for the wildcard. ["*", "id"] gathers everything, while
            // ["id", "*"] gathers id and then looks up a parameter literally named *.
            if (paramsToGather.length > 0 && paramsToGather[0].getName().equals(PARAM_WILD_CARD)) {
                gatherAllHttpParameters();
            } else {
                for (HTTPRequestParameter paramToGather : paramsToGather) {
                    gatherHttpRequestData(paramToGather);
                }
            }

            // Gather list of all cookies/headers/sessionkeys we are interested in. We do not
            // gather the data here itself; all cookies, headers and session keys are
            // gathered later in one shot
            CollectionHelper.addAll(cookiesNeeded, gathererConfig.getCookieNames());
            CollectionHelper.addAll(headersNeeded, gathererConfig.getHeaders());
            CollectionHelper.addAll(sessionKeysNeeded, gathererConfig.getSessionKeys());

            // The principal is resolved once: after it becomes non-empty, later configs leave it
            // as is. The eval expression is tried first, and the servlet API value is used if the
            // expression gives nothing.
            if (gathererConfig.isGatherUserPrincipal() && StringOperations.isEmpty(userPrincipal) && servletRequest != null && servletRequest.getRequest() != null) {
                // set the principal using the eval expression, if available else, use servlet api equivalent
                parseUserPricipalEvalExpr(gathererConfig.getUserPrincipalEvalExpression());
                if(StringOperations.isEmpty(userPrincipal)) {
                    userPrincipal = servletRequest.getUserPrincipal();
                }
            }
        } catch (Throwable t) {
            logger.error("Error obtaining data for data gatherer", t);
        }
    }

    /**
     * An empty expression, or an EvalException, leaves userPrincipal unchanged. A null result sets
     * it to null, so the caller falls back to the servlet API. Repeating eval exceptions are
     * logged only at debug level.
     */
    private void parseUserPricipalEvalExpr(String userPrincipalEvalExpr) {
        if(StringOperations.isEmpty(userPrincipalEvalExpr)) return;
        try {
            ParsedExpression pe = ParsedExpression.getParsedExpression(userPrincipalEvalExpr);
            Object principalValue = pe.evaluate(servletRequest.getRequest());
            userPrincipal = principalValue == null ? null : principalValue.toString();
        } catch (EvalException e) {
            if(!e.isRepeatingException()) {
                logger.error("EvalException caught trying to evaluate user principal custom expression", e);
            } else if (logger.isDebugEnabled()) {
                logger.debug("EvalException caught trying to evaluate user principal custom expression", e);
            }
        }
    }

    /**
     * Runs once per enabled config. Each config that enables URL or session gathering overwrites
     * the earlier values, and scrubbing repeats after every pass.
     */
    private void gatherAllDataForConfig(HTTPRequestDataGathererConfig gathererConfig, Set<String> cookiesNeeded, Set<String> headersNeeded, Set<String> sessionKeysNeeded) {
        // This stays null when the current config does not gather the URL, yet it is still passed
        // to scrubURI together with any url kept from an earlier config.
        String realUrl = null;
        if (servletRequest != null) {
            if (gathererConfig.isGatherURL()) {
                url = servletRequest.getUri();
                realUrl = servletRequest.getUrl();
            }
            if (gathererConfig.isGatherSessionId()) {
                sessionID = servletRequest.getSessionID();
            }
        }
        if (servletRequest != null && cookiesNeeded.size() > 0) {
            // we need to process the cookies only when we actually need to gather 1 or more cookies
            if(cookies == null) {
                // The cookie map is created lazily, so cookies stays null for the whole request
                // when no config names a cookie.
                cookies = new HashMap<String, String>();
            }
            gatherCookiesFromServletRequest(cookiesNeeded);
        }

        if (servletRequest != null && headersNeeded.size() > 0) {
            gatherHeadersFromServletRequest(headersNeeded);
        }

        if (servletRequest != null && sessionKeysNeeded.size() > 0) {
            gatherSessionKeysFromServletRequest(sessionKeysNeeded);
        }

        // cookies can be null here when no cookie was requested. Scrubbing happens after each
        // config's pass, so values added by later configs are scrubbed too.
        if(scrubber != null) {
            scrubber.scrubDataMap(cookies, SensitiveDataConfig.Type.HTTP_COOKIES);
            // Since headers, session keys and request params are all being stored in the same map,
            // it is scrubbed as data of the HTTP_HEADERS type
            scrubber.scrubDataMap(httpParams, SensitiveDataConfig.Type.HTTP_HEADERS);
            // Scrub the URI and full URL only if required
            url = scrubber.scrubURI(realUrl, url);
        }
    }

    /**
     * Gathers all HTTP parameters from the request object.
     */
    private void gatherAllHttpParameters()
    {
        // Both parameter sources are passed along, and the helper fills httpParams in place.
        HTTPDataGathererUtil.gatherAllHTTPParameters (
                httpParams,
                paramsForStruts,
                servletRequest,
                AgentProperties.getInstance(),
                logger);
    }

    /**
     * Collects the value of the specific request parameter in question.
     * 
     * @param paramToGather
     * 			The request parameter of interest.
     */
    private void gatherHttpRequestData(HTTPRequestParameter paramToGather)
    {
    	// The postback pseudo-parameter is checked before the servletRequest null check, so the
    	// helper is called even when only struts parameters exist.
    	if(ASP_DOTNET_POSTBACK_DATA_PARAM.equals(paramToGather.getName())){
    		//Collect asp.net post back data.
    		HTTPDataGathererUtil.addPostBackData(servletRequest, httpParams, AgentProperties.getInstance());
    	}
    	else if (servletRequest != null) {
            // All values of a multi-valued parameter are joined into one string and stored under
            // the display name, not the request name.
            String[] vals = servletRequest.getParameterValues(paramToGather.getName());
            if (vals != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("adding parameter name [" + paramToGather.getDisplayName() + "] value [" + 
                                StringOperations.convertToCommaSeparateString(vals) + "]");
                }
                httpParams.put(paramToGather.getDisplayName(), StringOperations.convertToCommaSeparateString(vals));
            }
        } else if (paramsForStruts != null) {
            String[] vals = paramsForStruts.get(paramToGather.getName());
            if (vals != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("adding parameter name [" + paramToGather.getDisplayName() + "] value [" + CollectionHelper.arrayToString(vals) + "]");
                }
                httpParams.put(paramToGather.getDisplayName(), CollectionHelper.arrayToString(vals));
            }
        }
    }

    /**
     * The helper writes into the cookies map, which gatherAllDataForConfig has created before
     * calling this.
     */
    private void gatherCookiesFromServletRequest(Set<String> cookiesNeeded) {
        HTTPDataGathererUtil.gatherAllCookies(cookies, cookiesNeeded, servletRequest, logger);
    }
    
    private void gatherHeadersFromServletRequest(Set<String> headersNeeded) {
        if (logger.isDebugEnabled()) {
            logger.debug("collecting headers" + headersNeeded);
        }

        for (String headerNeeded : headersNeeded) {
            String headerValue = servletRequest.getHeader(headerNeeded);
            
            if (logger.isDebugEnabled()) {
                logger.debug("adding header name [" + HEADER_PREFIX + headerNeeded + "] value [" + headerValue + "]");
            }
            // A missing header is skipped so that httpParams never holds a null value for it.
            if (headerValue == null)
                continue; // nothing to do if the header is not found
            else
                httpParams.put(HEADER_PREFIX + headerNeeded, headerValue);
        }
    }

    private void gatherSessionKeysFromServletRequest(Set<String> sessionKeysNeeded) {
        if (logger.isDebugEnabled()) {
            logger.debug("collecting session keys" + sessionKeysNeeded);
        }

        for (String sessionKeyNeeded : sessionKeysNeeded) {
            // Session values come back as strings from ServletRequest, and only those that are
            // found are stored under SESSION_KEY_PREFIX.
            String sessionKeyValue = servletRequest.getSessionObject(sessionKeyNeeded);

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("adding session keys [%s%s] value [%s]",
                		SESSION_KEY_PREFIX,
                		sessionKeyNeeded,
                		sessionKeyValue));
            }
            if (sessionKeyValue == null)
                continue; // nothing to do if the session key is not found
            else
                httpParams.put(SESSION_KEY_PREFIX + sessionKeyNeeded, sessionKeyValue);
        }
    }

    @VisibleForTesting
    protected Map<String, String> getHTTPParams() {
        return httpParams;
    }

    @VisibleForTesting
    protected Map<String, String> getCookies() {
        return cookies;
    }

    @VisibleForTesting
    protected String getURL() {
        return url;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUserPrincipal() {
        return userPrincipal;
    }

    /**
     * Dumps every field and every map entry, with one key line and one value line per entry. The
     * values shown are the scrubbed ones only when a scrubber was present.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(2048);
        str.append("Is scrubber null? ").
        append(scrubber == null);

        str.append("Is servletRequest null? ").
        append(servletRequest == null);

        str.append("url="+this.url).append("\n");
        str.append("sessionID=").append(this.sessionID).append("\n");
        str.append("userPrincipal=").append(this.userPrincipal).append("\n");
        str.append("analyticsConfigState=").append(this.analyticsConfigState).
        append("\n");

        // paramsForStruts printing
        str.append("paramsForStruts is null? ").append(this.paramsForStruts == null).append("\n");
        if(this.paramsForStruts != null) {
            for(String key: this.paramsForStruts.keySet()) {
                String[] values = this.paramsForStruts.get(key);
                str.append("   key=").append(key).append("\n");
                str.append("   value=").append(Arrays.toString(values)).append("\n");
            }
        }

        str.append("httpParams is null? ").append(this.httpParams == null).append("\n");
        if(this.httpParams != null) {
            for(String key: this.httpParams.keySet()) {
                String value = this.httpParams.get(key);
                str.append("   key=").append(key).append("\n");
                str.append("   value=").append(value).append("\n");
            }
        }

        str.append("cookies is null? ").append(this.cookies == null).append("\n");
        if(this.cookies != null) {
            for(String key: this.cookies.keySet()) {
                String value = this.cookies.get(key);
                str.append("   key=").append(key).append("\n");
                str.append("   value=").append(value).append("\n");
            }
        }
        return str.toString();
    }

}
