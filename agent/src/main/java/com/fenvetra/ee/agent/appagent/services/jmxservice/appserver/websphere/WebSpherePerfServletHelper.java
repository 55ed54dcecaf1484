/*
 * Holds the PerfServlet connection settings (URL, credentials, node and server) and lazily builds
 * one shared HTTP client for them. The constructor parses the URL, so a malformed address fails
 * right away with MalformedURLException. getHttpClient creates the client on its first call and
 * registers host credentials only if both user name and password are non-empty at that moment.
 * shutdown releases the client only if one was ever built.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.httpclient.IHttpClientWrapper;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.MalformedURLException;
import java.net.URL;

public class WebSpherePerfServletHelper {
	
	//This DTD defines the schema for the PerfServlet xml output.
	static final String performancemonitor_dtd = 
		  "<!--\n"
		+ "     WebSphere 6.x PerfServlet output DTD \n"
		+ "-->\n"
		+ "\n"
		+ "<!-- ========== Level 1 (Root) ======================================== -->\n"
		+ "<!ELEMENT PerformanceMonitor (Node*,Comments?)>\n"
		+ "<!ATTLIST PerformanceMonitor version CDATA #IMPLIED>\n"
		+ "<!ATTLIST PerformanceMonitor responseStatus (success|failure) #REQUIRED>\n"
		+ "\n"
		+ "<!-- ========== Level 2 =============================================== -->\n"
		+ "<!ELEMENT Comments (#PCDATA)>\n"
		+ "\n"
		+ "<!-- ========== Level 2 =============================================== -->\n"
		+ "<!ELEMENT Node (Server*)>\n"
		+ "<!ATTLIST Node name CDATA #IMPLIED>\n"
		+ "\n"
		+ "<!-- ========== Level 3 =============================================== -->\n"
		+ "<!ELEMENT Server (Stat*)>\n"
		+ "<!ATTLIST Server name CDATA #IMPLIED>\n"
		+ "\n"
		+ "<!-- ========== Level 4 =============================================== -->\n"
		+ "<!ELEMENT Stat (AverageStatistic|BoundedRangeStatistic|CountStatistic|DoubleStatistic|RangeStatistic|TimeStatistic|Stat)*>\n"
		+ "<!ATTLIST Stat name CDATA #IMPLIED>\n"
		+ "\n"
		+ "<!-- ========== Level 5 =============================================== -->\n"
		+ "<!ELEMENT AverageStatistic (#PCDATA)>\n"
		+ "<!ATTLIST AverageStatistic name CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic ID CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic count CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic total CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic min CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic max CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic mean CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic sumOfSquares CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic startTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic lastSampleTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST AverageStatistic unit CDATA #IMPLIED>\n"
		+ "\n"
		+ "<!ELEMENT BoundedRangeStatistic (#PCDATA)>\n"
		+ "<!ATTLIST BoundedRangeStatistic name CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic ID CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic value CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic low CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic high CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic lowerBound CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic upperBound CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic integral CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic mean CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic startTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic lastSampleTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST BoundedRangeStatistic unit CDATA #IMPLIED>\n"
		+ "\n"
		+ "<!ELEMENT CountStatistic (#PCDATA)>\n"
		+ "<!ATTLIST CountStatistic name CDATA #IMPLIED>\n"
		+ "<!ATTLIST CountStatistic ID CDATA #IMPLIED>\n"
		+ "<!ATTLIST CountStatistic count CDATA #IMPLIED>\n"
		+ "<!ATTLIST CountStatistic startTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST CountStatistic lastSampleTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST CountStatistic unit CDATA #IMPLIED>\n"
		+ "\n"
		+ "<!ELEMENT DoubleStatistic (#PCDATA)>\n"
		+ "<!ATTLIST DoubleStatistic name CDATA #IMPLIED>\n"
		+ "<!ATTLIST DoubleStatistic ID CDATA #IMPLIED>\n"
		+ "<!ATTLIST DoubleStatistic double CDATA #IMPLIED>\n"
		+ "<!ATTLIST DoubleStatistic startTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST DoubleStatistic lastSampleTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST DoubleStatistic unit CDATA #IMPLIED>\n"
		+ "\n"
		+ "<!ELEMENT RangeStatistic (#PCDATA)>\n"
		+ "<!ATTLIST RangeStatistic name CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic ID CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic low CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic high CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic integral CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic mean CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic value CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic startTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic lastSampleTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST RangeStatistic unit CDATA #IMPLIED>\n"
		+ "\n"
		+ "<!ELEMENT TimeStatistic (#PCDATA)>\n"
		+ "<!ATTLIST TimeStatistic name CDATA #IMPLIED>\n"
		+ "<!ATTLIST TimeStatistic ID CDATA #IMPLIED>\n"
		+ "<!ATTLIST TimeStatistic totalTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST TimeStatistic min CDATA #IMPLIED>\n"
		+ "<!ATTLIST TimeStatistic max CDATA #IMPLIED>\n"
		+ "<!ATTLIST TimeStatistic startTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST TimeStatistic lastSampleTime CDATA #IMPLIED>\n"
		+ "<!ATTLIST TimeStatistic unit CDATA #IMPLIED>";

	private final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.JMX.WebSpherePerfServletHelper");

	/**
	 * Handed to the HTTP client wrapper once, when getHttpClient first builds it.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	
	/**
	 * Null until getHttpClient first runs; shutdown and getHttpClient both test for null to know
	 * whether a client exists.
	 */
	private IHttpClientWrapper httpClient;
	private URL perfServletUrl;
	private String perfServletUrlAsString;
	private String userName;
	private String password;
	private String node;
	private String server;

	public WebSpherePerfServletHelper(final String perfServletUrlAsString,
			final String userName, final String password, final String node,
			final String server) throws MalformedURLException {
		this.perfServletUrl = new URL(perfServletUrlAsString);
		// The string form comes from the parsed URL, so the two always describe the same address;
		// callers append query strings such as "?action=help" to this string.
		this.perfServletUrlAsString = this.perfServletUrl.toString();
		this.userName = userName;
		this.password = password;
		this.node = node;
		this.server = server;
	}

	public URL getPerfServletUrl() {
		return perfServletUrl;
	}

	public String getPerfServletUrlAsString() {
		return perfServletUrlAsString;
	}

	/**
	 * Builds the client on the first call and returns that same instance afterwards, so
	 * setUserName or setPassword called after the first call do not change the credentials already
	 * registered.
	 */
	public IHttpClientWrapper getHttpClient() {
		if (null == this.httpClient) {
			this.httpClient = new SimpleHttpClientWrapper(DEFAULT_CONNECTION_TIMEOUT);
			// Credentials are registered only when both values are non-empty; with either one null
			// or empty the client is used without host authentication.
			if (!StringOperations.isEmpty(this.userName)
					&& !StringOperations.isEmpty(this.password)) {
				// The host and port are taken from the parsed URL, and java.net.URL reports -1 as
				// the port when the address names none.
				this.httpClient.authenticateHost(this.perfServletUrl.getHost(),
						this.perfServletUrl.getPort(), null, this.userName,
						this.password, true, false);
			}
			logger.info("Setting up http client for url [" + perfServletUrl
					+ "]");
		}
		return this.httpClient;
	}

	/**
	 * A no-op when getHttpClient was never called, since no client exists then.
	 */
	public void shutdown() {
		if (null != this.httpClient) {
			this.httpClient.shutdown();
		}
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Affects authentication only if called before getHttpClient first builds the client.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Like setUserName, this only takes effect if the client has not been built yet.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

}
