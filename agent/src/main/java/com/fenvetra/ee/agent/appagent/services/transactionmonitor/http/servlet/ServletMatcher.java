/*
 * Decides whether an incoming servlet request satisfies a configured servlet match rule, and
 * supplies a transaction name suffix for requests that do. matchServlet runs a fixed chain of
 * per-criterion checks, each of which may veto the match or record that some criterion was
 * actually tested. A shared mutable flag collects those results. When the chain succeeds, two
 * helpers decide whether naming must wait for later data, a POST parameter or a JSON/XML body. In
 * that case the work is handed to ServletTransactionAcceptor and DEFERRED is returned.
 * getNameForMatchingPayload delegates suffix building to the URI prefix naming scheme, driven by
 * the rule's properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URIPrefixNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISuffixScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISuffixSchemeHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves both matching and naming for servlet rules, so one instance holds the naming schemes and
 * the transaction monitor that both roles need.
 */
public class ServletMatcher implements IMatchPointRuleMatcher, IMatchPointNameResolver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServletMatcher");
    /**
     * These flags are static and shared by all instances; matchServlet refreshes them on every
     * call, so a log level change takes effect on the next match.
     */
    private static boolean isDebug = logger.isDebugEnabled();
    private static boolean isTrace = logger.isTraceEnabled();

    /**
     * Used only for its URI content filter, which runs before any rule criterion is checked.
     */
    private final URINamingScheme uriNamingScheme;
    /**
     * Produces the name suffix in getNameForMatchingPayload from the rule's properties.
     */
    private final URIPrefixNamingScheme uriPrefixNamingScheme;

    /**
     * Not final: if it is null, the deferral helpers replace it with the global monitor from
     * TransactionMonitoringService before reading its flags.
     */
    private ITransactionMonitor txMonitor;

    /**
     * Builds both naming schemes from the given monitor.
     */
    public ServletMatcher(ITransactionMonitor txMonitor)
    {
        this.txMonitor = txMonitor;
        uriNamingScheme = new URINamingScheme(txMonitor);
        uriPrefixNamingScheme = new URIPrefixNamingScheme(txMonitor);
    }

    /**
     * Takes ready-made naming schemes instead of building them, for example to supply alternative
     * implementations.
     */
    public ServletMatcher(ITransactionMonitor txMonitor, URINamingScheme urlNamingScheme, URIPrefixNamingScheme uriPrefixNamingScheme)
    {
        this.txMonitor = txMonitor;
        this.uriNamingScheme = urlNamingScheme;
        this.uriPrefixNamingScheme = uriPrefixNamingScheme;
    }

    /**
     * Casts without checking, so callers must pass a ServletRequest payload and a
     * ServletMatchRule; anything else throws ClassCastException here, outside matchServlet's catch
     * block. The exclude flag is not used by servlet matching.
     */
    @Override
    public TransactionMatchType matchPayLoad(IMatchPointPayload payLoad, IMatchPointRule matchRule, String initialName, boolean isExcludeRule)
    {
        ServletRequest servletRequest = (ServletRequest) payLoad;
        ServletMatchRule servletMatchRule = (ServletMatchRule) matchRule;
        return matchServlet(servletRequest, servletMatchRule, initialName);
    }

    /**
     * Every criterion is optional: a check whose rule field is absent returns true without
     * touching match, and a check that is present and passes sets match to true. So a rule with no
     * criteria at all yields NO_MATCH. A rule with only an HTTP method of GET matches a request
     * whose method is "get", because the request method is uppercased first.
     */
    public TransactionMatchType matchServlet(ServletRequest servletRequest, ServletMatchRule servletMatchRule,
                                             String initialName)
    {
        isDebug = logger.isDebugEnabled();
        isTrace = logger.isTraceEnabled();
        //Make sure there is a match... if the matchType is null.. then check for match based on other attributes
        //If present, then the classname must match

        ADBoolean match = new ADBoolean(false);
        // Any exception thrown by a check or by the deferral hand-off is turned into NO_MATCH, and
        // it is logged only at debug level.
        try
        {
            // A URI that the naming scheme filters out can never match, whatever the rule says.
            if (uriNamingScheme.filterContent(servletRequest.getUri()))
            {
                return TransactionMatchType.NO_MATCH;
            }

            if (!matchClassName(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            //If present, then the servlet name must match
            if (!matchServletName(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            //If present, then the URI must match
            if (!matchURI(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            //If present then the HTTP method must match
            if (!matchHTTPMethod(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            //If present then the host must match
            if (!matchHostName(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            //If present then the port must match
            if (!matchPort(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            //If there are query string parameters, then they all must match
            if (!matchParameters(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            if (!matchCookies(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            if (!matchHeaders(servletRequest, servletMatchRule, match))
            {
                return TransactionMatchType.NO_MATCH;
            }

            //At this point, we must have a match
            if (!match.get())
            {
                return TransactionMatchType.NO_MATCH;
            }

			// Both deferral checks run only after every criterion has passed and at least one
			// criterion was actually tested.
			boolean deferTranIDForServletRequest = determineIfGetParameterSplitSpecified(servletRequest, servletMatchRule);
			boolean deferForPayloadIdentification = determineIfPayloadIdentificationNeeded(servletMatchRule);

            //Defer for a query string parameter split or payload identification
            if (deferTranIDForServletRequest || deferForPayloadIdentification)
            {
            	//For transient rules and live mode BT the request used for the match is passed along
            	if(servletRequest.isTransientBTRequest()){
            		// Transient and live mode requests pass the request object itself, so the
            		// deferred identification can use the same request that matched.
            		ServletTransactionAcceptor.deferTransactionIdentificationForTransientBT(this.txMonitor, servletMatchRule, initialName, deferTranIDForServletRequest, servletRequest);
            	}else if(servletRequest.isLiveModeBTRequest()){
            		ServletTransactionAcceptor.deferTransactionIdentificationForLiveModeBT(this.txMonitor, servletMatchRule, initialName, deferTranIDForServletRequest, servletRequest);
            	}else{
            		// Ordinary requests defer with only the rule, the initial name and the
            		// parameter-split flag.
            		ServletTransactionAcceptor.deferTransactionIdentification(this.txMonitor, servletMatchRule, initialName, deferTranIDForServletRequest);
            	}
                logger.debugParams("Transaction identification is deferred for rule {}, initialName {}", new Object[]{servletMatchRule, initialName});
                if (isDebug)
                {
                    if (servletMatchRule.getXmlJavaBindingConfig() != null)
                        logger.debug("setting up rule for evaluation later - java bindings " + servletMatchRule.getXmlJavaBindingConfig());
                    if (servletMatchRule.getXpathExpressionConfig() != null)
                        logger.debug("setting up rule for evaluation later - XPath " + CollectionHelper.arrayToString(servletMatchRule.getXpathExpressionConfig()));
                    if (servletMatchRule.getMethodSplitConfig() != null)
                        logger.debug("setting up rule for evaluation later - method split config " + servletMatchRule.getMethodSplitConfig());
                }
                // DEFERRED tells the caller that the name will be decided later, not that the
                // match failed.
                return TransactionMatchType.DEFERRED;
            }

        }
        catch (Exception e)
        {
            if (isDebug)
            {
                logger.debug("Error in matching servlet rule", e);
            }
            return TransactionMatchType.NO_MATCH;
        }

        // Reached only when no deferral was needed; match was already checked to be true above, so
        // this yields MATCH.
        return match.get() ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;

    }

    /**
     * Besides matching, a successful class name check registers the request's class in the
     * snapshot service as a servlet call, labelled with "Servlet - " followed by the servlet name.
     */
    private boolean matchClassName(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {
        if (servletMatchRule.getClassName() != null)
        {
            if (!servletMatchRule.getClassName().matchString(servletRequest.getClassName()))
            {
                if (isTrace)
                {
                    logger.trace("Class name" + servletMatchRule.getClassName() + " does not match " + servletRequest.getClassName());
                }
                return false;
            }
            else
            {
                match.set(true);
                if (isTrace)
                    logger.trace("Matches Class Name -" + servletRequest.getClassName());
                // Uses the global transaction monitor from TransactionMonitoringService rather
                // than the txMonitor field.
                TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(servletRequest.getClassName(), CallType.SERVLET, "Servlet - " + servletRequest.getServletName());
            }
        }
        return true;
    }

    /**
     * Compares the request's servlet name using the rule's StringMatch, so the kind of match
     * (exact, pattern and so on) is set by the rule.
     */
    private boolean matchServletName(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {
        if (servletMatchRule.getServletName() != null)
        {

            if (isDebug)
                logger.debug("Matching servlet  Name ->" + servletMatchRule.getServletName().getMatchPattern() +
                        "with " + servletRequest.getServletName());

            if (!servletMatchRule.getServletName().matchString(servletRequest.getServletName()))
            {
                if (isDebug)
                    logger.debug("Does not Match servlet  Name ->" + servletMatchRule.getServletName().getMatchPattern());
                return false;
            }
            else
            {
                match.set(true);
                if (isDebug)
                    logger.debug("Matches Servlet Name -" + servletRequest.getServletName());
            }
        }
        return true;
    }

    /**
     * Matches the request URI with the rule's StringMatch, just as the servlet name is matched.
     */
    private boolean matchURI(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {
        if (servletMatchRule.getUri() != null)
        {

            if (isDebug)
                logger.debug("Matching URI   ->" + servletMatchRule.getUri().getMatchPattern() +
                        "with " + servletRequest.getUri());

            if (!servletMatchRule.getUri().matchString(servletRequest.getUri()))
            {
                if (isDebug)
                    logger.debug("Does not Match URI   ->" + servletMatchRule.getUri().getMatchPattern());
                return false;
            }
            else
            {
                match.set(true);
                if (isDebug)
                    logger.debug("Matches URI -" + servletRequest.getUri());
            }
        }
        return true;
    }

    /**
     * Compares the rule's method enum name with the request method uppercased in the English
     * locale, so "post" and "POST" both match a POST rule.
     */
    private boolean matchHTTPMethod(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {


        if (servletMatchRule.getHttpMethod() != null)
        {
            String httpMethod = StringOperations.toUppercaseEnglishLocale(servletRequest.getHttpMethod());
            if (!servletMatchRule.getHttpMethod().toString().equals(httpMethod))
            {
                if (isDebug)
                    logger.debug("Does not Match HTTP Method -" + httpMethod);
                return false;
            }
            else
            {
                match.set(true);
                if (isDebug)
                    logger.debug("Matches HTTP Method -" + httpMethod);
            }
        }
        return true;
    }

    /**
     * Fails silently when the host does not match; only the attempt is logged.
     */
    private boolean matchHostName(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {
        if (servletMatchRule.getHost() != null)
        {
            if (isDebug)
                logger.debug("Matching Servlet host -" + servletRequest.getHost() + "-" + servletMatchRule.getHost());
            if (!servletMatchRule.getHost().matchString(servletRequest.getHost()))
            {
                return false;
            }
            else
            {
                match.set(true);
            }
        }

        return true;
    }

    /**
     * The numeric port is turned into a string so that the rule's StringMatch can test it, for
     * example port 8080 against a pattern "8080".
     */
    private boolean matchPort(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {
        if (servletMatchRule.getPort() != null)
        {
            if (isDebug)
                logger.debug("Matching Servlet port -" + servletRequest.getPort() + "-" + servletMatchRule.getPort());
            if (!servletMatchRule.getPort().matchString(String.valueOf(servletRequest.getPort())))
            {
                return false;
            }
            else
            {
                match.set(true);
            }
        }

        return true;
    }

    /**
     * Every parameter entry must hold: existence and value entries need the parameter present, and
     * non-existence entries need it absent. The first entry that fails ends the check with false.
     */
    private boolean matchParameters(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {
        if (servletMatchRule.getParameters() != null && servletMatchRule.getParameters().length > 0)
        {
            for (HTTPParameterMatchData parameterMatchData : servletMatchRule.getParameters())
            {
                boolean matchInternal = false;
                if (isDebug)
                    logger.debug("Matching Parameters - Match Type -" + parameterMatchData.getMatchType());
                // The entry's name pattern string is used directly as the parameter name to look
                // up, so the name is matched literally rather than as a pattern.
                String[] values = servletRequest.getParameterValues(parameterMatchData.getName().getMatchPattern());
                ParameterMatchType pmt = parameterMatchData.getMatchType();
                switch (pmt)
                {
                    case CHECK_FOR_EXISTENCE:

                        if (values != null)
                        {
                            if (isDebug)
                            {
                                logger.debug("Matches Parameters existence- -" + parameterMatchData.getName() + "- with " +
                                        parameterMatchData.getName().getMatchPattern());
                            }
                            matchInternal = true;
                        }
                        break;

                    // Here matchInternal records that the unwanted parameter is present, which the
                    // check below turns into a failure.
                    case CHECK_FOR_NON_EXISTENCE:
                        if (values != null)
                        {
                            if (isDebug)
                            {
                                logger.debug("Matches Parameters non existence- -" + parameterMatchData.getName() + "- with " +
                                        parameterMatchData.getName().getMatchPattern());
                            }
                            matchInternal = true;
                        }
                        break;

                    // With several values for one parameter, one matching value is enough; values
                    // {"a","b"} against a pattern that matches "b" pass.
                    case COMPARE_VALUE:
                        if (values != null)
                        {
                            if (matchValue(parameterMatchData.getValue(), values))
                            {
                                //A value to match exists
                                if (isDebug)
                                {
                                    logger.debug("Matches Parameter value compare- -" + parameterMatchData.getName() + " - with " +
                                            parameterMatchData.getName().getMatchPattern() + "-" + parameterMatchData.getValue() + " = " +
                                            "with " + values);
                                }
                                matchInternal = true;
                            }
                        }
                        break;
                }

                // A non-existence entry fails when the parameter was found.
                if (parameterMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && matchInternal)
                {
                    return false;
                }

                // Existence and value entries fail when nothing was found or no value matched.
                if ((parameterMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE || parameterMatchData.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !matchInternal)
                {
                    return false;
                }

            }
            // Set only after all entries have passed, so a parameter list that fails leaves match
            // unchanged.
            match.set(true);

        }
        return true;
    }

    /**
     * Follows the same rules as matchParameters, but each header is read as a single string, so
     * the value comparison uses the single-value matchValue overload.
     */
    private boolean matchHeaders(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {
        if (servletMatchRule.getHeaders() != null && servletMatchRule.getHeaders().length > 0)
        {
            for (HTTPParameterMatchData headerMatchData : servletMatchRule.getHeaders())
            {
                boolean matchInternal = false;
                if (isDebug)
                    logger.debug("Matching Parameters - Match Type -" + headerMatchData.getMatchType());
                // The name pattern string is used literally as the header name.
                String values = servletRequest.getHeader(headerMatchData.getName().getMatchPattern());
                ParameterMatchType pmt = headerMatchData.getMatchType();
                switch (pmt)
                {
                    case CHECK_FOR_EXISTENCE:

                        if (values != null)
                        {
                            if (isDebug)
                            {
                                logger.debug("Matches headers existence- -" + headerMatchData.getName() + "- with " +
                                        headerMatchData.getName().getMatchPattern());
                            }
                            matchInternal = true;
                        }
                        break;

                    case CHECK_FOR_NON_EXISTENCE:
                        if (values != null)
                        {
                            if (isDebug)
                            {
                                logger.debug("Matches headers non existence- -" + headerMatchData.getName() + "- with " +
                                        headerMatchData.getName().getMatchPattern());
                            }
                            matchInternal = true;
                        }
                        break;

                    case COMPARE_VALUE:
                        if (values != null)
                        {
                            if (matchValue(headerMatchData.getValue(), values))
                            {
                                //A value to match exists
                                if (isDebug)
                                {
                                    logger.debug("Matches header value compare- -" + headerMatchData.getName() + " - with " +
                                            headerMatchData.getName().getMatchPattern() + "-" + headerMatchData.getValue() + " = " +
                                            "with " + values);
                                }
                                matchInternal = true;
                            }
                        }
                        break;
                }

                // A non-existence entry fails when the header was found; existence and value
                // entries fail when nothing was found or no value matched.
                if (headerMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && matchInternal)
                {
                    return false;
                }

                if ((headerMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE || headerMatchData.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !matchInternal)
                {
                    return false;
                }

            }
            match.set(true);

        }
        return true;
    }

    /**
     * Public, unlike the other checks. Each cookie entry is tested against every request cookie
     * until one satisfies it, so entries may be satisfied by the same cookie.
     */
    public boolean matchCookies(ServletRequest servletRequest, ServletMatchRule servletMatchRule, ADBoolean match)
    {
        CookieMatchData[] cookieMatches = servletMatchRule.getCookies();

        if (cookieMatches == null || cookieMatches.length <= 0)
            return true; // no cookie to match..just return true
        else
        {
            // A null cookie list is treated as empty, so the size check below and the loops need
            // no null handling.
            List<RequestCookie> requestCookies = servletRequest.getCookies();
            if (requestCookies == null)
                requestCookies = Collections.emptyList();
            int requiredCookies = 0;
            for (CookieMatchData entry : cookieMatches)
                if (entry.getMatchType() != ParameterMatchType.CHECK_FOR_NON_EXISTENCE)
                    requiredCookies++;

            // The request must carry at least as many cookies as the rule has entries that require
            // a cookie; entries requiring a cookie's absence are not counted. For example, a rule
            // with two existence entries fails on a request with one cookie.
            if (requestCookies.size() < requiredCookies)
                return false; // number of cookie mismatch something should match

            for (CookieMatchData cookieMatchData : cookieMatches)
            {
                boolean matchInternal = false;
                // The scan stops at the first cookie that satisfies the entry; for a non-existence
                // entry, this means the first forbidden cookie found.
                Iterator<RequestCookie> it = requestCookies.iterator();

                while (!matchInternal && it.hasNext())
                {
                    RequestCookie cookie = it.next();

                    ParameterMatchType pmt = cookieMatchData.getMatchType();
                    switch (pmt)
                    {
                        case CHECK_FOR_EXISTENCE:
                            // Existence and non-existence entries match the cookie name through
                            // the rule's StringMatch; a null name pattern never matches.
                            if (matchParameter(cookieMatchData.getName(), cookie.getName()))
                                matchInternal = true;
                            break;

                        case CHECK_FOR_NON_EXISTENCE:
                            if (matchParameter(cookieMatchData.getName(), cookie.getName()))
                                matchInternal = true;
                            break;

                        // For value comparison the cookie name must equal the entry's pattern
                        // string exactly, and only the value goes through StringMatch.
                        case COMPARE_VALUE:
                            if (cookieMatchData.getName().getMatchPattern().equals(cookie.getName()) && matchParameter(cookieMatchData.getValue(), cookie.getValue()))
                                matchInternal = true;
                            break;
                    }
                }

                // Existence and value entries need some cookie that satisfied them; a
                // non-existence entry fails if any cookie name matched.
                if (cookieMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE || cookieMatchData.getMatchType() == ParameterMatchType.COMPARE_VALUE)
                {
                    if (!matchInternal)
                        return false; // this cookie not match so return false
                }
                else if (cookieMatchData.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && matchInternal)
                    return false; // this cookie match but it should not so return match fail
            }

            // Set only after every cookie entry has passed.
            match.set(true);
        }

        return true;
    }

    /**
     * A null StringMatch counts as no match rather than throwing, so a rule entry with no name or
     * value pattern can never be satisfied.
     */
    private boolean matchParameter(StringMatch match, String matchString)
    {
        if (match != null)
        {
            if (match.matchString(matchString))
                return true;
        }
        return false;
    }


    /**
     * Returns true on the first value the StringMatch accepts; a null StringMatch always returns
     * false. The caller makes sure values is not null.
     */
    private boolean matchValue(StringMatch match, String[] values)
    {
        if (match == null)
        {
            return false;
        }

        for (String value : values)
        {
            if (match.matchString(value))
            {
                if (isDebug)
                    logger.debug("Matches Value -" + value + "-from" + StringOperations.convertToCommaSeparateString(values));
                return true;
            }
        }

        return false;
    }

    /**
     * Single-value form used for headers; a null StringMatch always returns false.
     */
    private boolean matchValue(StringMatch match, String value)
    {
        if (match == null)
        {
            return false;
        }

        if (match.matchString(value))
        {
            if (isDebug)
                logger.debug("Matches Value -" + value + "-from" + value);
            return true;
        }

        return false;
    }

    /**
     * Returns null when the rule has no properties, leaving naming to other means; otherwise the
     * prefix naming scheme builds the suffix and may set shouldDeferIdentification.
     */
    @Override
    public String getNameForMatchingPayload(IMatchPointPayload payLoad, IMatchPointRule matchRule, String definitionName, ADBoolean shouldDeferIdentification)
    {
        ServletRequest servletRequest = (ServletRequest) payLoad;
        ServletMatchRule servletMatchRule = (ServletMatchRule) matchRule;
        // An empty property array is treated like a missing one.
        if (servletMatchRule.getRuleProperties() != null && servletMatchRule.getRuleProperties().length != 0)
        {
            Map<String, String> properties = NameValuePair.convertNameValuePairsToMap(servletMatchRule.getRuleProperties());
            // The properties are turned into a map so the naming scheme can look up its settings
            // by key.
            return uriPrefixNamingScheme.getSuffix(servletRequest, definitionName, true, properties, shouldDeferIdentification);
        }
        return null;
    }

	/**
	 * Returns true only for a POST request whose rule names the parameter value scheme with a
	 * suffix key, when that key is not in the query string and the application has not yet read
	 * any parameters. In that case the name can only come from the body parameters later.
	 */
	private boolean determineIfGetParameterSplitSpecified(ServletRequest servletRequest, ServletMatchRule servletMatchRule)
	{
        //Under the old split rule the parameters are treated as already loaded by the app
        if (txMonitor == null) txMonitor = TransactionMonitoringService.getTransactionMonitor();

		boolean bReturn = false;
		// Under the old rule nothing is deferred, and the request is marked as having loaded its
		// parameters.
		if (!txMonitor.isUseOldServletSplitOnGetParameterRule()) {
			// Compares the raw request method with "POST" exactly, without uppercasing it.
			if ("POST".equals(servletRequest.getHttpMethod()))
			{
				NameValuePair[] nvPairs = servletMatchRule.getRuleProperties();
				if(nvPairs != null){
					String schemeStr = null;
					String suffixKey = null;
					// fetch the uri suffix scheme and suffix key
					for(NameValuePair nvPair : nvPairs){
						// The two properties may come in either order; the loop keeps the latest
						// value of each.
						if(nvPair.getName().equals("uri-suffix-scheme")){
							schemeStr = nvPair.getValue();
						} else if(nvPair.getName().equals("suffix-key")){
							suffixKey = nvPair.getValue();
						}
						// The decision is made once, as soon as both properties have been seen;
						// properties listed after that point are ignored.
						if(schemeStr != null && suffixKey != null){
							// check the scheme is from GET parameter
							URISuffixScheme scheme = URISuffixSchemeHelper.getEnumValue(schemeStr);
							// Any scheme other than PARAM_VALUE never defers here.
							if(scheme == URISuffixScheme.PARAM_VALUE){
								// defer for specified GET parameter and POST method only when
								// GET parameter has no value and app hasn't yet read any parameter so far
								if(servletRequest.getParameterValuesFromQueryString(suffixKey)==null && !servletRequest.isAppHasLoadedParameters()){
									bReturn = true;
								}
							}
							// Stops scanning once both properties have been found, whether or not
							// deferral was chosen.
							break;
						}
					}
				}
			}
		} else {
			servletRequest.setAppHasLoadedParameters(true);
		}

		return bReturn;
	}

    /**
     * Check if identification comes from payload - JSON or XML
     */
    protected boolean determineIfPayloadIdentificationNeeded(ServletMatchRule servletMatchRule) {

        // Rules without a URI criterion never defer for payload identification, even when they
        // carry JSON or XML settings.
        if(txMonitor == null) txMonitor = TransactionMonitoringService.getTransactionMonitor();

        //defer only if there uri scheme rule
        //if only suffix (servlet name, method name, class name) - no defer
        if(servletMatchRule.getUri() != null){
            //json
            if(servletMatchRule.getMethodSplitConfig() != null){
                MethodTransactionSplitConfig config = servletMatchRule.getMethodSplitConfig();
                // A split on org.json.JSONObject defers only when JSON identification is enabled
                // on the monitor.
                if("org.json.JSONObject".equals(config.getClassName())){
                    return txMonitor.isEnableJsonIdentification();
                }
                // A method split config on any other class always defers.
                return true;
            }
            //xml
            if(servletMatchRule.getXpathExpressionConfig() != null || servletMatchRule.getXmlJavaBindingConfig() != null){
                // XPath or Java binding settings defer only when XML identification is enabled on
                // the monitor; the method split check above takes precedence when both are set.
                return txMonitor.isEnableXmlIdentification();
            }
        }
        return false;
    }

}
