/*
 * Writes end-user-monitoring metadata into an HTTP exchange whose request and response are untyped
 * objects handled only through reflector interfaces. Metadata goes out as numbered response
 * headers for AJAX requests (or always, if configured) and as cookies for other non-mobile
 * requests. Cookie values are first appended per cookie name by addSubCookie, then emitted joined
 * by writeEUMCookie. okayToWriteCookie and isWithinCookieLimits gate cookie writing on
 * configuration, consent, user agent and cookie count. The header counter and sub-cookie builders
 * are per-instance state, cleared by reset so the instance can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class EUMMetadataInjector
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMMetadataInjector");

	/**
	 * Static, so shared by all instances: after the first null-named cookie triggers a warning,
	 * later ones are logged only at debug.
	 */
	private static boolean loggedNullCookieNameOnce = false;

	private final AgentEUMConfiguration agentEUMConfiguration;
	private final ITransactionMonitor transactionMonitor;
	private final Map<String, StringBuilder> subCookieBuilders;
	/**
	 * Suffix of the next header name, giving ADRUM_0, ADRUM_1 and so on; the protected constructor
	 * can start it at another number.
	 */
	private int nAjaxResponseHeadersWritten;
	private boolean injectedHeaderAttribute;

	public EUMMetadataInjector(AgentEUMConfiguration agentEUMConfiguration, ITransactionMonitor transactionMonitor)
	{
		this(agentEUMConfiguration, transactionMonitor, 0);
	}

	protected EUMMetadataInjector(AgentEUMConfiguration agentEUMConfiguration, ITransactionMonitor transactionMonitor, int nAjaxResponseHeadersWritten)
	{
		this.agentEUMConfiguration = agentEUMConfiguration;
		this.transactionMonitor = transactionMonitor;
		this.nAjaxResponseHeadersWritten = nAjaxResponseHeadersWritten;
		this.subCookieBuilders = new HashMap<String, StringBuilder>();
	}

	/**
	 * Also writes the consent flag into the configuration object, which is shared, and leaves the
	 * header counter at zero.
	 */
	protected EUMMetadataInjector(AgentEUMConfiguration agentEUMConfiguration, ITransactionMonitor transactionMonitor, boolean cookieConsentRequired)
	{
		this.agentEUMConfiguration = agentEUMConfiguration;
		this.transactionMonitor = transactionMonitor;
		this.agentEUMConfiguration.setCookieConsentRequired(cookieConsentRequired);
		this.subCookieBuilders = new HashMap<String, StringBuilder>();
	}

	public void tryInjectMetadata_attributeDelegate(String transactionEntryPointType, Object request, String clientRequestGUID, IHttpRequestReflector requestReflector)
	{
		// The footer attribute is set on every qualifying call; the header attribute only while
		// injectedHeaderAttribute is false.
		if (request != null && agentEUMConfiguration.getAttributeInjectionConfig().isEnabledForServlet(transactionEntryPointType))
		{
			if (!injectedHeaderAttribute)
			{
				requestReflector.setAttribute(request, "AppDynamics_JS_HEADER", agentEUMConfiguration.getInjectedJS());
			}
			// The footer is a delegate rather than text, so it is generated only when the
			// attribute is turned into a string, in FooterDelegate.toString.
			FooterDelegate delegate = new FooterDelegate(clientRequestGUID, transactionMonitor);
			requestReflector.setAttribute(request, "AppDynamics_JS_FOOTER", delegate);
		}
	}

	/**
	 * Checks run in order and the first failing one returns false: missing request or reflector,
	 * cookies disabled, consent refused, then user-agent filtering. With filtering on, a whitelist
	 * pattern must appear as a substring of the User-Agent; an empty agent or empty whitelist
	 * gives false. Example: agent "Mozilla/5.0 (X11)" with whitelist ["Mozilla"] gives true.
	 */
	boolean okayToWriteCookie(Object request, IHttpRequestReflector requestReflector)
	{
		if (request == null || requestReflector == null)
		{
			return false;
		}

		if (!agentEUMConfiguration.isCookieEnabled())
		{
			return false;
		}
		boolean isCookieConsentRequired = agentEUMConfiguration.isCookieConsentRequired();
		if (!checkCookieConsent(request, requestReflector, isCookieConsentRequired))
		{
			return false;
		}

		if (!agentEUMConfiguration.isUserAgentFilteringEnabled())
		{
			return true;
		}
		String userAgentString = getUserAgentString(request, requestReflector);
		List<String> whiteList = agentEUMConfiguration.getUserAgentWhiteList();
		if (StringOperations.isNotEmpty(userAgentString))
		{
			for (String pattern : whiteList)
			{
				if (userAgentString.contains(pattern))
				{
					return true;
				}
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug(String.format("Not to send response cookie because none of the pattern in %s is found in the request User-Agent string [%s] ",
					ArrayUtils.arrayFriendlyToString(CollectionHelper.collectionToArray(whiteList, new String[whiteList.size()])), userAgentString));
		}
		return false;
	}

	boolean isWithinCookieLimits(Object response, IHttpResponseReflector responseReflector)
	{
		int limit = agentEUMConfiguration.getMaxNumCookiesInResponse();
		// A limit of zero means no limit; otherwise, with limit 3, two existing EUM cookies pass
		// and three fail.
		if (limit == 0)
		{
			return true;
		}
		int numberOfEumCookies = responseReflector.getNumberOfEumCookies(response);
		if (numberOfEumCookies < limit)
		{
			return true;
		}
		logger.debugParams("Exceeded cookie limit of [{}] as number of AppD cookies on response is {}", new Object[] { limit, numberOfEumCookies });
		return false;
	}

	/**
	 * The first cookie named allow_bt_cookie decides: Boolean.valueOf gives true only for "true"
	 * in any letter case, so "yes" or an empty value refuse. Without that cookie, consent is
	 * assumed unless the configuration requires it.
	 */
	private boolean checkCookieConsent(Object request, IHttpRequestReflector requestReflector, boolean isCookieConsentRequired)
	{
		List<RequestCookie> cookies = requestReflector.getCookies(request);
		if (cookies != null)
		{
			for (RequestCookie cookie : cookies)
			{
				if (cookie != null && "allow_bt_cookie".equals(cookie.getName()))
				{
					return Boolean.valueOf(cookie.getValue());
				}
			}
		}

		return isCookieConsentRequired ? false : true;
	}

	private String getUserAgentString(Object request, IHttpRequestReflector requestReflector)
	{
		String userAgentString = requestReflector.getHeader(request, "User-Agent");
		// Falls back to the lower-case header name when the first lookup gives null or empty.
		return StringOperations.isNotEmpty(userAgentString) ? userAgentString : requestReflector.getHeader(request, "user-agent");
	}

	public void tryInjectMetadata_responseHeader(String value, Object request, Object response, boolean ajaxRequest, boolean useSecureCookies, String cookieName,
			IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector, boolean isMobileRequest, boolean okayToWriteCookie)
	{
		// A missing request or response returns silently; missing reflectors are logged at debug
		// before returning.
		if (request == null || response == null)
		{
			return;
		}
		else if (requestReflector == null || responseReflector == null)
		{
			logger.debugParams("Will not write cookies - request: {}, response: {}, requestReflector: {}, responseReflector: {}",
					new Object[] { request, response, requestReflector, responseReflector });
			return;
		}
		if (alwaysAddXHRHeaders() || ajaxRequest)
		{
			writeEumHttpHeader(value, response, responseReflector);
		}
		// Cookies are written only for non-AJAX, non-mobile requests the caller has cleared, and
		// only while under the configured cookie count.
		if (!ajaxRequest && !isMobileRequest && okayToWriteCookie && isWithinCookieLimits(response, responseReflector))
		{
			addSubCookie(request, value, cookieName, requestReflector);
			writeEUMCookie(response, useSecureCookies, cookieName, responseReflector);
		}
	}

	public void tryInjectSameSiteCookie(Object request, Object response, boolean ajaxRequest, IHttpResponseReflector responseReflector, boolean isMobileRequest,
			boolean okayToWriteCookie)
	{
		if (request == null || response == null)
		{
			return;
		}

		// Adds a SameSite=None cookie, always marked secure, without consulting the cookie count
		// limit.
		if (!ajaxRequest && !isMobileRequest && okayToWriteCookie)
		{
			addCookieToResponse(response, "SameSite", "None", true, responseReflector);
		}
	}

	boolean alwaysAddXHRHeaders()
	{
		return agentEUMConfiguration.alwaysAddXHRHeaders();
	}

	void writeEumHttpHeader(String value, Object response, IHttpResponseReflector responseReflector)
	{
		responseReflector.addHeader(response, "ADRUM_" + nAjaxResponseHeadersWritten, value);
		// Incremented after each write, so every header from this instance gets a distinct name
		// until reset.
		nAjaxResponseHeadersWritten++;
	}

	void addSubCookie(Object request, String value, String cookieName, IHttpRequestReflector requestReflector)
	{
		if (!subCookieBuilders.containsKey(cookieName))
		{
			subCookieBuilders.put(cookieName, new StringBuilder());
		}
		StringBuilder subCookieBuilder = subCookieBuilders.get(cookieName);
		if (subCookieBuilder.length() == 0)
		{
			String referrerHash = hashCookieName(requestReflector.getHeader(request, "Referer"));
			subCookieBuilder.append("R:" + referrerHash + "|");
		}
		subCookieBuilder.append(value + "|");
	}

	void writeEUMCookie(Object response, boolean useSecureCookies, String cookieName, IHttpResponseReflector responseReflector)
	{
		// truncate the cookie value, REMOVING the trailing delimiter '|', before adding to response
		StringBuilder subCookieBuilder = subCookieBuilders.get(cookieName);
		// Requires addSubCookie to have run for this cookie name, or the builder is null; with the
		// example above the cookie value becomes "R:10|x|y".
		String cookieValue = StringOperations.builderSubstr(subCookieBuilder, subCookieBuilder.length() - 1);
		addCookieToResponse(response, cookieName, cookieValue, useSecureCookies, responseReflector);
	}

	public void addCookieToResponse(Object response, String cookieName, String cookieValue, boolean useSecureCookies, IHttpResponseReflector responseReflector)
	{
		RequestCookie cookie = new RequestCookie(cookieName, cookieValue);
		// Every cookie written here gets max age 30, path "/" and the caller's secure flag.
		cookie.setMaxAge(30);
		cookie.setSecure(useSecureCookies);
		cookie.setPath("/");
		responseReflector.addCookie(response, cookie);
	}

	private String hashCookieName(String name)
	{
		return (name != null) ? Integer.toString(name.length()) : "0";
	}

	public Map<String, StringBuilder> getSubCookieBuilders()
	{
		// Returns the live map, so changes made by callers affect later cookie writes.
		return subCookieBuilders;
	}

	/**
	 * Deletes each request cookie whose name matches the regex, first setting path "/" and the
	 * secure flag to match how addCookieToResponse writes cookies. Null cookies or null names are
	 * skipped and logged once after the loop.
	 */
	public void deleteStaleMetadataCookies(Object request, Object response, Matcher cookieRegex, boolean useSecureCookies, IHttpRequestReflector requestReflector,
			IHttpResponseReflector responseReflector)
	{
		boolean hasInvalidCookie = false;
		List<RequestCookie> cookies = requestReflector.getCookies(request);
		if (cookies != null && cookies.size() > 0)
		{
			for (RequestCookie cookie : cookies)
			{
				if (cookie == null || cookie.getName() == null)
				{
					hasInvalidCookie = true;
					continue;
				}

				// reset points the one matcher at each name in turn, and matches() requires the
				// whole name to match.
				if (cookieRegex.reset(cookie.getName()).matches())
				{
					cookie.setPath("/");
					cookie.setSecure(useSecureCookies);
					responseReflector.deleteCookie(response, cookie);
				}
			}
		}

		if (hasInvalidCookie)
		{
			String msg = "Cookie cannot be matched as the name is null";
			// warn only once, log the rest at debug level
			if (loggedNullCookieNameOnce)
			{
				logger.debug(msg);
			}
			else
			{
				logger.warn(msg);
				loggedNullCookieNameOnce = true;
			}
		}
	}

	public void reset()
	{
		// Clears all per-request state: header names restart at ADRUM_0 and accumulated sub-cookie
		// values are dropped.
		this.nAjaxResponseHeadersWritten = 0;
		this.injectedHeaderAttribute = false;
		this.subCookieBuilders.clear();
	}

	/**
	 * Produces the footer lazily in toString, only if the current thread's EUM context still
	 * belongs to the request whose GUID was captured; otherwise it returns a fixed HTML comment.
	 * The captured GUID must be non-null, since equals is called on it.
	 */
	static class FooterDelegate
	{
		private static final String ERROR_FOOTER_MESSAGE = "<!-- AppDynamics EUM footer goes here. Error: No Transaction. -->";
		private final String clientRequestGUID;
		private final ITransactionMonitor transactionMonitor;

		public FooterDelegate(String clientRequestGUID, ITransactionMonitor transactionMonitor)
		{
			this.clientRequestGUID = clientRequestGUID;
			this.transactionMonitor = transactionMonitor;
		}

		@Override
		public String toString()
		{
			IEndUserDataContext eumContext = transactionMonitor.getEUMContext();
			if (this.clientRequestGUID.equals(eumContext.getClientRequestGUID()))
			{
				// The context is notified before the footer is generated from it.
				eumContext.notifyAboutToInjectFooter();
				return eumContext.generateFooter(null).toString();
			}
			else
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("FooterDelegate called in the wrong state: current thread's EUMContext is no longer in the request in which the delegate was created.");
				}
				return ERROR_FOOTER_MESSAGE;
			}
		}
	}
}
