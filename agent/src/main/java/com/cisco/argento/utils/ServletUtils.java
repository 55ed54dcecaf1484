package com.cisco.argento.utils;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * The Class ServletUtils.
 */
public class ServletUtils {

	/** The mt agent tenant API. */
	@Getter
	private final MTAgentTenantAPI mtAgentTenantAPI;

	/** The event utils. */
	@Getter
	private final EventUtils eventUtils;

	/** The stack trace field. */
	@Getter
	private Field stackTraceField = null;

	/** The max levels. */
	@Getter
	private final int MAX_LEVELS = 5;

	/** The application server profiles. */
	@Getter
	List<ApplicationServerProfile> applicationServerProfiles;

	/** The this application server profile. */
	@Getter
	ApplicationServerProfile thisApplicationServerProfile;

	/** The Constant UNKNOWN_APPLICATION_PROFILE. */
	public static final String UNKNOWN_APPLICATION_PROFILE = "Unknown";

	/** Already reported error getting URL. */
	@Getter
	private boolean alreadyReportedError = false;

	/** The ERROR URL. */
	@Getter
	private String ERROR_URL = "https://unknown:443/argentoErrorGettingURL";

	/** The one time. */
	@Getter
	private boolean oneTime = false;

	/** Security Header Stats. */
	@Getter
	private final Map<String, SecurityHeaderStats> securityHeaderStatsMap = new ConcurrentHashMap();

	/**
	 * Added Security Headers.
	 */
	@Getter
	private long addedSecurityHeaders = 0;

	/** The log bad cookie One Time flag. */
	@Getter
	private boolean logBadCookieOneTime = false;

	/** The eum insecure cookie starts with string. */
	@Getter
	private final String EUM_INSECURE_COOKIE_STARTS_WITH = "ADRUM";

	/** The same site insecure cookie starts with string. */
	@Getter
	private final String SAME_SITE_INSECURE_COOKIE_STARTS_WITH = "SameSite";

	/**
	 * Statistics for added and checked Security Headers.
	 */
	static class SecurityHeaderStats {
		final String name;
		/**
		 * Counters are volatile so readers on other threads see recent values; the increments
		 * themselves are separate read and write steps.
		 */
		volatile long noSecurityHeader;
		volatile long securityHeader;

		SecurityHeaderStats(String name) {
			this.name = name;
		}

		public void update(boolean hasHeader) {
			if (hasHeader) {
				securityHeader++;
			} else {
				noSecurityHeader++;
			}
		}

		public void clear() {
			noSecurityHeader = 0;
			securityHeader = 0;
		}
	}

	/**
	 * The Class ApplicationServerProfile.
	 */
	public static class ApplicationServerProfile {

		/** The name. */
		@Getter
		private String name;

		/** The id. */
		@Getter
		private String id;

		/** The headersOnRequest. */
		@Getter
		private boolean headersOnRequest;

		/** The path. */
		@Getter
		private String path;

		/** The root path. */
		@Getter
		private String rootPath;

		/**
		 * Instantiates a new application server profile.
		 *
		 * @param name            the name
		 * @param id              the id
		 * @param headersOnRequest the headersOnRequest
		 */
		ApplicationServerProfile(String name, String id, boolean headersOnRequest) {
			this.name = name;
			this.id = id;
			this.headersOnRequest = headersOnRequest;
		}

		/**
		 * Returns an HTML summary of this application server profile.
		 *
		 * @return String
		 */
		public String toString() {
			// The output is HTML fragments separated by <br>, matching the other report methods in
			// this class.
			StringBuilder sbuf = new StringBuilder();
			sbuf.append("<br>Server Name: " + name);
			sbuf.append("<br>Id: " + id);
			sbuf.append("<br>Headers on Request: " + headersOnRequest);
			return sbuf.toString();
		}
	}

	/**
	 * Instantiates a new servlet utils.
	 *
	 * @param mtAgentTenantAPI the mt agent tenant API
	 * @param eventUtils       the event utils
	 */
	public ServletUtils(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils) {
		super();
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
	}

	/**
	 * Gets the inserted inst value.
	 *
	 * @param inst       the inst
	 * @param lookingFor the looking for
	 * @return the inserted value
	 */
	public Object getInsertedHeaderOrParameter(Object inst, String lookingFor) {
		if (inst != null && lookingFor != null) {
			// The value is read through a reflective getHeader(String) call, so this works for any
			// object with that method; null target or name short-circuits to null.
			return getMtAgentTenantAPI().getMethodValueNoException("getHeader", inst.getClass(), inst,
					new Class[] { String.class }, new Object[] { lookingFor });
		}
		return null;

	}

	/**
	 * Gets the web app path from servlet.
	 *
	 * @param webappPath the webapp path
	 * @return the web app path from servlet
	 */
	public String getWebAppPathFromServlet(String webappPath) {
		File f = new File(webappPath);
		int levels = 0;
		// The walk toward a "webapps" directory is bounded by MAX_LEVELS (5) checks, and returns
		// the parent of that directory, or null if none is found within the bound.
		while (levels++ < MAX_LEVELS && f != null) {
			if (f.exists()) {
				if (f.getName().equals("webapps")) {
					return f.getParent();
				}
				f = f.getParentFile();
			}
		}
		return null;
	}

	/**
	 * Adds the application server profile.
	 *
	 * @param name             the name
	 * @param id               the id
	 * @param headersOnRequest the headersOnRequest
	 */
	public void addApplicationServerProfile(String name, String id, boolean headersOnRequest) {
		if (applicationServerProfiles == null) {
			applicationServerProfiles = new ArrayList<>();
		}
		applicationServerProfiles.add(new ApplicationServerProfile(name, id, headersOnRequest));
	}

	/**
	 * Gets the application server profile.
	 *
	 * @return the application server profile
	 */
	public ApplicationServerProfile getApplicationServerProfile() {
		if (thisApplicationServerProfile != null) {
			return thisApplicationServerProfile;
		}
		return setApplicationServerProfile();
	}

	/**
	 * Sets the application server profile.
	 *
	 * @return the application server profile
	 */
	public ApplicationServerProfile setApplicationServerProfile() {
		// Profiles are tried in insertion order and the first whose id resolves through a system
		// property or environment variable wins. This throws if no profile was ever added, since
		// the list is created lazily by addApplicationServerProfile.
		for (ApplicationServerProfile applicationServerProfile : applicationServerProfiles) {
			String path = _getAppPathFromPropertyOrVariable(applicationServerProfile.id);
			if (path != null) {
				applicationServerProfile.path = path;
				// rootPath is the parent directory of the resolved path, or null when the path has
				// no parent.
				applicationServerProfile.rootPath = new File(path).getParent();
				// Only a matched profile is cached; the Unknown fallback below is not stored, so
				// every later call repeats the search and logs the error again.
				thisApplicationServerProfile = applicationServerProfile;
				mtAgentTenantAPI.log("Setting the Application Server Profile to: " + thisApplicationServerProfile.id);
				return thisApplicationServerProfile;
			}
		}
		mtAgentTenantAPI.logError("Setting the Application Server Profile to Unknown...do not know this Server...");
		return new ApplicationServerProfile(UNKNOWN_APPLICATION_PROFILE, null, false);
	}

	/**
	 * Gets the application server type
	 *
	 * @return the application server name
	 */
	public String getApplicationServerType() {
		// Uses the same first-match order as setApplicationServerProfile but does not cache the
		// result.
		for (ApplicationServerProfile applicationServerProfile : applicationServerProfiles) {
			String path = _getAppPathFromPropertyOrVariable(applicationServerProfile.id);
			if (path != null) {
				return applicationServerProfile.getName();
			}
		}
		return UNKNOWN_APPLICATION_PROFILE;
	}

	/**
	 * Returns the system property or environment variable.
	 *
	 * @param id the id
	 * @return a String
	 */
	private String _getAppPathFromPropertyOrVariable(String id) {
		return BootUtils.getPropertyOrEnv(id);
	}

	/**
	 * Wether the headers are on the request
	 *
	 * @return a boolean
	 */

	public boolean doSetHeadersOnRequest() {
		// This triggers the profile lookup on first use; with no match the Unknown profile answers
		// false.
		return getApplicationServerProfile().headersOnRequest;
	}

	/**
	 * Gets the servlet context.
	 *
	 * @param requestObject the request object
	 * @return the servlet context
	 */
	public Object getServletContext(Object requestObject) {
		return getMtAgentTenantAPI().getMethodValueNoException("getServletContext", requestObject);
	}

	/**
	 * Gets the servlet context name.
	 *
	 * @param servletContext the servlet context
	 * @return the servlet context name
	 */
	public Object getServletContextName(Object servletContext) {
		if (servletContext == null) {
			return null;
		}
		return getMtAgentTenantAPI().getMethodValueNoException("getServletContextName", servletContext);
	}

	/**
	 * Gets the full URL.
	 *
	 * @param requestObject the request object
	 * @return the full URL
	 */
	public String getFullURL(Object requestObject) {
		try {
			Object requestURL = getMtAgentTenantAPI().getMethodValueNoException("getRequestURL", requestObject);
			Object queryString = getMtAgentTenantAPI().getMethodValueNoException("getQueryString", requestObject);

			// A null requestURL raises a NullPointerException here, which is caught below and
			// turned into ERROR_URL.
			return queryString != null ? requestURL.toString() + "?" + queryString : requestURL.toString();
		} catch (Exception e) {
			// The warning is logged only for the first failure; later failures still return
			// ERROR_URL but leave no trace in the log.
			if (!alreadyReportedError) {
				getMtAgentTenantAPI().logWarning("Error getting request URL information: " + getMtAgentTenantAPI().getStackTrace(e));
				alreadyReportedError = true;
			}
			return ERROR_URL;
		}
	}

	/**
	 * Gets the header names.
	 *
	 * @param requestObject the request object
	 * @return the header names
	 * @throws Exception the exception
	 */
	public Enumeration getHeaderNames(Object requestObject) throws Exception {
		return (Enumeration)getMtAgentTenantAPI().executeMethod("getHeaderNames", requestObject.getClass(),
				requestObject);
	}

	/**
	 * Gets the parameter names.
	 *
	 * @param requestObject the request object
	 * @return the parameter names
	 * @throws Exception the exception
	 */
	public Enumeration getParameterNames(Object requestObject) throws Exception {
		return (Enumeration)getMtAgentTenantAPI().executeMethod("getParameterNames", requestObject.getClass(),
				requestObject);
	}

	/**
	 * Sets the specified header value.
	 *
	 * @param requestObject the request or response object
	 * @param name          the name
	 * @param value         the value
	 */
	public void setHeader(Object requestObject, String name, String value) {
		getMtAgentTenantAPI().getMethodValueNoException("setHeader", requestObject.getClass(), requestObject,
				new Class<?>[] { String.class, String.class }, new Object[] { name, value });
	}

	/**
	 * Gets the response header names.
	 *
	 * @param responseObject the response object
	 * @return the response header names
	 * @throws Exception the exception
	 */
	public Set<String> getResponseHeaderNames(Object responseObject) throws Exception {
		return (Set<String>)getMtAgentTenantAPI().executeMethod("getHeaderNames", responseObject.getClass(),
				responseObject);
	}

	/**
	 * Gets the header.
	 *
	 * @param requestObject the request object
	 * @param name          the name
	 * @return the header
	 */
	public String getHeader(Object requestObject, String name) {
		return (String)getMtAgentTenantAPI().getMethodValueNoException("getHeader", requestObject.getClass(),
				requestObject, new Class<?>[] { String.class }, new Object[] { name });
	}

	/**
	 * Gets the response cookies.
	 *
	 * @param responseObject the response object
	 * @return the response cookies
	 */
	public Collection<String> getResponseCookies(Object responseObject) {
		return getHeaders(responseObject, "Set-Cookie");
	}

	/**
	 * Gets the response headers.
	 *
	 * @param responseObject the response object
	 * @param name           the name
	 * @return the headers
	 */
	public Collection<String> getHeaders(Object responseObject, String name) {
		return (Collection<String>)getMtAgentTenantAPI().getMethodValueNoException("getHeaders",
				responseObject.getClass(), responseObject, new Class<?>[] { String.class }, new Object[] { name });
	}

	/**
	 * Gets the parameter.
	 *
	 * @param requestObject the request object
	 * @param name          the name
	 * @return the parameter
	 */
	public String getParameter(Object requestObject, String name) {
		return (String)getMtAgentTenantAPI().getMethodValueNoException("getParameter", requestObject.getClass(),
				requestObject, new Class<?>[] { String.class }, new Object[] { name });
	}

	/**
	 * Gets the content type.
	 *
	 * @param responseObject the response object
	 * @return the content type
	 */
	public String getContentType(Object responseObject) {
		return (String)getMtAgentTenantAPI().getMethodValueNoException("getContentType",
				responseObject.getClass(), responseObject);
	}

	/**
	 * Gets the host ip.
	 *
	 * @return the host ip
	 */
	public InetAddress getHostIp() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

			while (networkInterfaces.hasMoreElements()) {

				NetworkInterface ni = networkInterfaces.nextElement();

				// Only physical, non point-to-point interfaces that are up are considered, and the
				// first non-loopback, non link-local IPv4 address wins; any failure or no match
				// gives null.
				if (!ni.isVirtual() && !ni.isPointToPoint() && ni.isUp()) {

					Enumeration<InetAddress> nias = ni.getInetAddresses();
					while (nias.hasMoreElements()) {
						InetAddress ia = nias.nextElement();
						if (!ia.isLinkLocalAddress() && !ia.isLoopbackAddress() && ia instanceof Inet4Address) {
							return ia;
						}
					}

				}
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * Gets the X-Forwarded-For header client IP.
	 *
	 * @param header the header
	 * @return the X-Forwarded-For header client IP
	 */
	public String getXForwardedHeaderClientIP(String header) {
		try {
			int index = header.indexOf(",");
			if (index < 0) return header;
			return header.substring(0, index).trim();
		} catch (Exception e) {
			// A failure, such as a null header, is logged once per object; every later failure
			// returns null without logging.
			if (oneTime) return null;
			oneTime = true;
			getMtAgentTenantAPI().logWarning("Bad X-Forwarded-For header: " + header);
			return null;
		}
	}

	/**
	 * Gets the client address using known headers.
	 *
	 * @param requestObject the request object
	 * @return the client address using headers
	 */
	public String getClientAddressUsingHeaders(Object requestObject) {
		// X-Forwarded-For takes precedence over X-Real-IP; when neither header is present an empty
		// string is returned rather than null.
		String remoteAddr = getHeader(requestObject, "X-Forwarded-For");
		if (remoteAddr != null) {
			return getXForwardedHeaderClientIP(remoteAddr);
		} else {
			remoteAddr = getHeader(requestObject, "X-Real-IP");
			return remoteAddr != null ? remoteAddr : "";
		}
	}

	/**
	 * Gets the client address.
	 *
	 * @param requestObject the request object
	 * @return the client address
	 */
	public String getClientAddress(Object requestObject) {
		return (String)getMtAgentTenantAPI().getMethodValueNoException("getRemoteAddr", requestObject);
	}

	/**
	 * Gets the web path.
	 *
	 * @param servletContext the servlet context
	 * @return the web path
	 */
	public String getWebPath(Object servletContext) {
		if (servletContext == null) {
			return null;
		}
		// The real path of the context root is resolved using the platform file separator as the
		// virtual path.
		return (String)getMtAgentTenantAPI().getMethodValueNoException("getRealPath", servletContext.getClass(),
				servletContext, new Class<?>[] { String.class }, new Object[] { File.separator });
	}

	/**
	 * Gets the server name.
	 *
	 * @param servletContext the servlet context
	 * @return the server name
	 */
	public String getServerName(Object servletContext) {
		if (servletContext == null) {
			return null;
		}
		return (String)getMtAgentTenantAPI().getMethodValueNoException("getServerInfo", servletContext);
	}

	/**
	 * Gets the user principal.
	 *
	 * @param requestObject the request object
	 * @return the user principal
	 */
	public Object getUserPrincipal(Object requestObject) {
		return getMtAgentTenantAPI().getMethodValueNoException("getUserPrincipal", requestObject);

	}

	/**
	 * Gets the local Address used in the request.
	 *
	 * @param requestObject the request object
	 * @return the local address
	 */
	public String getLocalAddress(Object requestObject) {
		return (String)getMtAgentTenantAPI().getMethodValueNoException("getLocalAddr", requestObject);
	}

	/**
	 * Gets the auth type if any.
	 *
	 * @param requestObject the request object
	 * @return the auth type
	 */
	public String getAuthType(Object requestObject) {
		Object authType = getMtAgentTenantAPI().getMethodValueNoException("getAuthType", requestObject);
		return authType == null ? null : authType.toString();
	}

	/**
	 * Is user authenticated based on AuthType
	 *
	 * @param requestObject the request object
	 * @return true if no authentication is being used
	 */
	public boolean isUnauthenticatedUser(Object requestObject) {
		// A request counts as unauthenticated only when the container reports no auth type at all.
		return getAuthType(requestObject) == null;
	}

	/**
	 * Gets if connection is secure.
	 *
	 * @param requestObject the request object
	 * @return true if connection is secure
	 */
	public boolean isSecure(Object requestObject) {
		Boolean isSecure = (Boolean)getMtAgentTenantAPI().getMethodValueNoException("isSecure", requestObject);
		// A null result from the reflective call is treated as not secure; isResponseCommitted
		// treats null as not committed in the same way.
		return isSecure != null && isSecure.booleanValue();
	}

	/**
	 * Gets the local port.
	 *
	 * @param requestObject the request object
	 * @return the local port
	 */
	public int getLocalPort(Object requestObject) {
		// The result is unboxed to int, so a null from the reflective call causes a
		// NullPointerException here; the same holds for getRemotePort and isUserInRole.
		return (Integer)getMtAgentTenantAPI().getMethodValueNoException("getLocalPort", requestObject);
	}

	/**
	 * Gets the remote port.
	 *
	 * @param requestObject the request object
	 * @return the remote port
	 */
	public int getRemotePort(Object requestObject) {
		return (Integer)getMtAgentTenantAPI().getMethodValueNoException("getRemotePort", requestObject);
	}

	/**
	 * Gets the session object.
	 *
	 * @param requestObject the request object
	 * @return the session object
	 */
	public Object getSessionObject(Object requestObject) {
		// Passing false asks for the existing session only, so reading it does not create a new
		// session.
		return getMtAgentTenantAPI().getMethodValueNoException("getSession", requestObject.getClass(), requestObject,
				new Class<?>[] { boolean.class }, new Object[] { false });
	}

	/**
	 * Gets if the the user is in role.
	 *
	 * @param requestObject
	 * @param role
	 * @return boolean Indicates if the role is the same as found on the request
	 */
	public boolean isUserInRole(Object requestObject, String role) {
		return (boolean)getMtAgentTenantAPI().getMethodValueNoException("isUserInRole", requestObject.getClass(),
				requestObject, new Class<?>[] { String.class }, new Object[] { role });

	}

	/**
	 * Gets if the the response is committed.
	 *
	 * @param responseObject
	 * @return boolean false if not determined
	 */
	public boolean isResponseCommitted(Object responseObject) {
		Boolean boolObject = (Boolean)getMtAgentTenantAPI().getMethodValueNoException("isCommitted", responseObject);
		return boolObject != null && boolObject.booleanValue();
	}

	/**
	 * Gets the cookie object.
	 *
	 * @param requestObject the request object
	 * @return the cookie object
	 */
	public Object getCookieObject(Object requestObject) {
		return getMtAgentTenantAPI().getMethodValueNoException("getCookies", requestObject.getClass(), requestObject);
	}

	/**
	 * Dump http request object.
	 *
	 * @param requestObject the request object
	 * @return the string
	 */
	public String dumpHttpRequest(Object requestObject) {
		StringBuilder sbuf = new StringBuilder();
		try {
			Object servletContext = getServletContext(requestObject);
			sbuf.append(">>>>>>>>> Inbound HTTP Request " + getFullURL(requestObject) + "\n");
			sbuf.append("Server Name: " + getServerName(servletContext) + "\n");
			sbuf.append("Host IP: " + getHostIp() + "\n");
			sbuf.append("Servlet Context Name: " + getServletContextName(servletContext) + "\n");
			sbuf.append("Web Path: " + getWebPath(servletContext) + "\n");
			sbuf.append("Content: " + getContentType(requestObject) + "\n");
			sbuf.append("User: " + getUserPrincipal(requestObject) + "\n");
			sbuf.append("AuthType: " + getAuthType(requestObject) + "\n");
			sbuf.append("Local Port: " + getLocalPort(requestObject) + "\n");
			sbuf.append("Remote Port: " + getRemotePort(requestObject) + "\n");
			sbuf.append("Local Address: " + getLocalAddress(requestObject) + "\n");
			sbuf.append("Remote Client Address: " + getClientAddressUsingHeaders(requestObject) + "\n");
			sbuf.append("Local Client Address: " + getClientAddress(requestObject) + "\n");
			sbuf.append("Session Object: " + getSessionObject(requestObject) + "\n");

			// Headers and parameters are appended only when detailed logging is allowed; the
			// summary lines above are always included.
			if (getMtAgentTenantAPI().isAllowDetailedLogging()) {

				sbuf.append("\nHeaders===> \n\n");
				Enumeration enumeration = getHeaderNames(requestObject);
				while (enumeration.hasMoreElements()) {
					String param = (String)enumeration.nextElement();
					sbuf.append(param + " : " + getHeader(requestObject, param) + "\n");
				}

				sbuf.append("\nParameters===> \n\n");
				enumeration = getParameterNames(requestObject);
				while (enumeration.hasMoreElements()) {
					String param = (String)enumeration.nextElement();
					sbuf.append(param + " : " + getParameter(requestObject, param) + "\n");
				}
			}
		} catch (Exception e) {
			// Any failure ends the dump at the point reached; the text gathered so far is kept and
			// the exception text is appended.
			sbuf.append(e.toString());
		}
		return sbuf.toString();
	}

	/**
	 * Dump http response object.
	 *
	 * @param requestObject  the request object
	 * @param responseObject the response object
	 * @return the string
	 */
	public String dumpHttpResponse(Object requestObject, Object responseObject) {
		StringBuilder sbuf = new StringBuilder();
		try {
			sbuf.append(">>>>>>>>> Outbound HTTP Response " + getFullURL(requestObject) + "\n");
			sbuf.append("Content: " + getContentType(responseObject) + "\n");
			// Response header names come back as a Set, while request header names come back as an
			// Enumeration, so the two dumps iterate differently.
			Set<String> headerNamesSet = getResponseHeaderNames(responseObject);
			Iterator<String> it = headerNamesSet.iterator();
			while (it.hasNext()) {
				String name = it.next();
				String value = getHeader(responseObject, name);
				sbuf.append("<br>" + name + " : " + value + "\n");
			}
		} catch (Exception e) {
			sbuf.append(e.toString());
		}
		return sbuf.toString();
	}
	
	/**
	 * Check security headers.
	 *
	 * @param responseObject the response object
	 */
	public void checkSecurityHeaders(Object responseObject) {
		// Stats entries are created lazily per header named in the current policy, so headers
		// removed from the policy keep their old entries and counts.
		for (String header : AgentPolicy.getPolicy().getCheckHeaders()) {
			String headerValue = getHeader(responseObject, header);
			SecurityHeaderStats securityHeaderStats = securityHeaderStatsMap.get(header);
			if (securityHeaderStats == null) {
				securityHeaderStats = new SecurityHeaderStats(header);
				securityHeaderStatsMap.put(header, securityHeaderStats);
			}
			// A header counts as present when getHeader returns any non-null value, including an
			// empty string.
			securityHeaderStats.update(headerValue != null);
		}
	}

	/**
	 * Adds the security headers.
	 *
	 * @param responseObject the response object
	 */
	public void addSecurityHeaders(Object responseObject) {
		for (String header : AgentPolicy.getPolicy().getAddHeaderMap().keySet()) {
			// The counter grows once per header per call, so it counts header writes, not
			// responses.
			addedSecurityHeaders++;
			setHeader(responseObject, header, (String) AgentPolicy.getPolicy().getAddHeaderMap().get(header));
		}
	}

	/**
	 * Clears the Security Header Stats.
	 *
	 * @return Message
	 */
	public String clearSecurityHeaderStats() {
		// Counts are reset in place; entries stay in the map so reports keep listing every header
		// seen before.
		for (String header : securityHeaderStatsMap.keySet()) {
			SecurityHeaderStats securityHeaderStats = securityHeaderStatsMap.get(header);
			securityHeaderStats.clear();
		}
		return "Cleared Security Header Stats....";
	}

	/**
	 * Gets the security header stats.
	 *
	 * @return the security header stats
	 */
	public String getSecurityHeaderStats() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("<br>Summary=><br>");
		sbuf.append("<br>Added Headers: " + addedSecurityHeaders);
		sbuf.append("<br><br>These headers added=><br>");
		for (String header : AgentPolicy.getPolicy().getAddHeaderMap().keySet()) {
			sbuf.append("<br>Header " + header + ":" + AgentPolicy.getPolicy().getAddHeaderMap().get(header));
		}
		sbuf.append("<br><br>These headers checked=><br>");
		// Only headers that have been checked at least once appear here; loadSecurityHeaderStats
		// instead lists every header in the current policy, using "0:0" for unseen ones.
		for (String header : securityHeaderStatsMap.keySet()) {
			SecurityHeaderStats securityHeaderStats = securityHeaderStatsMap.get(header);
			sbuf.append("<br>Header " + header + "==>  Found: " + securityHeaderStats.securityHeader + ",  NotFound: "
					+ securityHeaderStats.noSecurityHeader);
		}
		return sbuf.toString();
	}

	/**
	 * Loads the policy and security header stats into a map.
	 *
	 * @param prefix the prefix
	 * @param map    the map
	 */
	public void loadSecurityHeaderStats(String prefix, Map<String, String> map) {
		for (String header : AgentPolicy.getPolicy().getCheckHeaders()) {
			SecurityHeaderStats securityHeaderStats = securityHeaderStatsMap.get(header);
			if (securityHeaderStats != null) {
				// Values are written as "found:notFound". Example: 12 responses with the header
				// and 3 without give "12:3".
				map.put(prefix + header, securityHeaderStats.securityHeader + ":" + securityHeaderStats.noSecurityHeader);
			} else {
				map.put(prefix + header, "0" + ":" + "0");
			}
		}

	}

	/**
	 * Adds the headers to map.
	 *
	 * @param requestObject the request object
	 * @param map           the map
	 * @throws Exception the exception
	 */
	public void addHeadersToMap(Object requestObject, Map<String, String> map) throws Exception {
		Enumeration headerNames = getHeaderNames(requestObject);
		while (headerNames.hasMoreElements()) {
			String headerName = (String)headerNames.nextElement();
			// Values are masked before being size-adjusted, so masking sees the full original
			// value; keys are prefixed with "header." to keep them apart from parameters.
			String headerValue = getEventUtils().maskPIIInKeyValuePairsUsingDefaultMasking(headerName, getHeader(requestObject, headerName));
			map.put("header." + headerName, getEventUtils().checkAndAdjustContentSize(headerValue));
		}

	}

	/**
	 * Adds the parameters to map.
	 *
	 * @param requestObject the request object
	 * @param map           the map
	 * @throws Exception the exception
	 */
	public void addParametersToMap(Object requestObject, Map<String, String> map) throws Exception {
		Enumeration parameterNames = getParameterNames(requestObject);
		while (parameterNames.hasMoreElements()) {
			String parameterName = (String)parameterNames.nextElement();
			// Parameters follow the same mask-then-size order as headers and use a "parameter."
			// key prefix.
			String parameterValue = getEventUtils().maskPIIInKeyValuePairsUsingDefaultMasking(parameterName, getParameter(requestObject, parameterName));
			map.put("parameter." + parameterName,  getEventUtils().checkAndAdjustContentSize(parameterValue));
		}
	}

	/**
	 * Gets the cookie name.
	 *
	 * @param value A cookie header value like "unauthorized=;
	 *              Expires=Wed, 31-Dec-1969 18:00:00 GMT; Max-Age=0; Path=/;
	 *              Secure; HttpOnly; SameSite=Lax"
	 * @return The cookie name as a string
	 */
	@SuppressWarnings("null")
	public String getCookieName(String value) {
		String[] args = null;
		try {
			// A value with no ';' yields null rather than a name, so a bare "name=value" without
			// attributes is not parsed. Example: "sid=abc; Path=/" gives "sid".
			int keyValue = value.indexOf(";");
			if (keyValue < 0) return null;
			// The name is the text before the first '=' in the first segment; for "unauthorized=;
			// Expires=..." this gives "unauthorized". A segment without '=' returns the whole
			// trimmed segment.
			args = value.substring(0, keyValue).trim().split("\\=");
			return args[0];
		} catch (Exception e) {
			// Parse failures, including a null value, are logged only on the first occurrence for
			// the life of this object; later failures return null silently.
			if (!logBadCookieOneTime) {
				logBadCookieOneTime = true;
				getMtAgentTenantAPI().logWarning("Could not parse cookie " + value + " , Error: "
						+ e.toString());
			}
			return null;
		}
	}

	/**
	 * Is unsafe cookie.
	 *
	 * @param setCookie the set cookie
	 * @return true if not containing Secure or HttponLy flag
	 */
	public boolean isUnsafeCookie(String setCookie) {
		// Null, ADRUM-prefixed and SameSite-prefixed values are reported as not unsafe, so they
		// are never flagged regardless of their flags.
		if (setCookie == null)
			return false;
		if (setCookie != null && setCookie.startsWith(EUM_INSECURE_COOKIE_STARTS_WITH))
			return false;
		if (setCookie != null && setCookie.startsWith(SAME_SITE_INSECURE_COOKIE_STARTS_WITH))
			return false;
		// Spaces are removed and the text upper-cased so that "; Secure" and ";secure" both match
		// ";SECURE". A cookie is unsafe when either the Secure or the HttpOnly attribute is
		// absent.
		String cookie = setCookie.replace(" ", "").toUpperCase();
		return !cookie.contains(";SECURE") || !cookie.contains(";HTTPONLY");
	}

	/**
	 * Check if this transaction should be blocked based on inbound socket
	 * connection information.
	 *
	 * @param clientIP the client IP
	 * @return true if transaction should be blocked
	 */
	public boolean blockTransactionBasedOnSocketConnectionOrTalosPolicy(String clientIP) {
		// Unlike isBlockedClientIP, this method increments the socket-connection blocked counter
		// itself and does not throw; the caller decides how to act on the returned flag.
		boolean doBlock = false;
		doBlock = mtAgentTenantAPI.doesMatchObjectWrappers(false, AgentPolicy.getPolicy().getEventBlockClientIPs(),
				clientIP);
		if (!doBlock) {
			// The Talos map is consulted only when no client IP wrapper matched; any non-null
			// value for the key counts as a match.
			doBlock = AgentPolicy.getPolicy().getEventBlockTalosIPsFromPolicyHash().get(clientIP) != null;
		}
		if (doBlock) {
			EventProcessor eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
			eventProcessor.incrementBlockedTransactionBasedOnSocketConnectionPolicy();
		}
		return doBlock;
	}

	/**
	 * Block servlet based on client policy of inbound URLs and client IPs
	 *
	 * @param requestObject
	 * @throws ArgentoSecurityException
	 */
	public void blockServletBasedOnClientPolicy(Object requestObject) throws ArgentoSecurityException {
		MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] eventBlockInboundURLs = AgentPolicy.getPolicy().getEventBlockInboundURLs();
		// The full URL is built only when at least one inbound URL rule exists, so requests pay
		// for the reflective URL lookup only when there is something to match.
		if (eventBlockInboundURLs.length > 0) {
			String request = getFullURL(requestObject);
			if (mtAgentTenantAPI.doesMatchObjectWrappers(false, eventBlockInboundURLs, request)) {
				// This throws when runtime blocking is allowed, so the IP checks below never run
				// for a request already blocked by URL; when blocking is not allowed it returns
				// and the IP checks still run.
				executeBlockingAction();
			}
		}

		// IP address blocking: the connecting peer address is always checked, the
		// forwarded client address from the proxy headers is checked as well when present
		if (AgentPolicy.getPolicy().isBlockIPs()) {
			String headerClientIP = getClientAddressUsingHeaders(requestObject);
			String socketClientIP = getClientAddress(requestObject);

			// The connecting peer address and the header-derived address are checked
			// independently, so a match on either one blocks; an empty or null header result never
			// matches on its own.
			if (isBlockedClientIP(socketClientIP) || isBlockedClientIP(headerClientIP)) {
				executeBlockingAction();
			}
		}
	}

	/**
	 * Checks a client IP against the client IP and Talos block policies.
	 *
	 * @param clientIP the client IP
	 * @return true if the client IP is blocked by policy
	 */
	private boolean isBlockedClientIP(String clientIP) {
		// Null or empty input is treated as not blocked; getClientAddressUsingHeaders returns an
		// empty string when neither proxy header is present, and this check keeps that value out
		// of the policy lookups.
		if (clientIP == null || clientIP.isEmpty()) {
			return false;
		}
		// A client IP is blocked if it matches any client IP wrapper in the policy or has any
		// entry in the Talos IP map; the wrapper match is evaluated first and short-circuits the
		// map lookup.
		return mtAgentTenantAPI.doesMatchObjectWrappers(false, AgentPolicy.getPolicy().getEventBlockClientIPs(),
				clientIP) || AgentPolicy.getPolicy().getEventBlockTalosIPsFromPolicyHash().get(clientIP) != null;
	}

	/**
	 * Execute blocking action by throwing an Exception
	 *
	 * @throws SecurityException
	 */
	public void executeBlockingAction() throws SecurityException {
		// Blocking happens only when the policy allows it at runtime; otherwise this method
		// returns normally and the caller's request continues.
		if (AgentPolicy.getPolicy().isArgentoAllowBlockingRuntime()) {
			EventProcessor eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
			// The blocked-transaction counter is read and then written back through separate
			// calls, so the increment is not a single atomic step.
			eventProcessor
					.setBlockedTransactionsBasedOnCiscoCommand(eventProcessor.getBlockedTransactionsBasedOnCiscoCommand() + 1);
			String blockedReason = "Argento Security Event -- Unauthorized Access Detected - Transaction Blocked - please contact security@vendor.example for assistance";
			// Events are enabled for the current thread before the exception is thrown, because
			// nothing after the throw in this method runs.
			getEventUtils().enableEventsForThread();
			throw new ArgentoSecurityException(blockedReason);
		}
	}

}
