/*
 * Wraps the Apache HttpClient so callers handle clients, requests and responses only as plain
 * Objects, and keeps one client per purpose string in a concurrent map. The usual sequence is
 * getClient, then getRequestObject with optional addHeader calls, then executeCall, then
 * getResponseCode or getResponseBytes, then closeResponse. TLS versions, the reverse-proxy
 * hostname verifier and the truststore choice are read only when a client is built, so they must
 * be set before the first getClient for a purpose. Proxy settings and proxy credentials are
 * instead applied to every request, through shared fields.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.EncodeUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.server.DiagnosticsServer;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/*
 * Provides another speedbump to prevent direct dependencies on the Apache HttpClient packages to provide a clean
 * separation from what is known scope of responsibility API's and the cryptic Apache Client API's.
 */

public class NetworkUtils
{
  private static final String APACHE_LOGGING_PROPERTY = "org.apache.commons.logging.Log";
  /**
   * Value of the commons-logging system property as found before modifyApacheLogging replaced it;
   * null means it was unset.
   */
  private static String existingLogPropertySetting;
  /**
   * Shared by all instances, so the logging change is attempted at most once per class loader.
   */
  private static AtomicBoolean modifiedLogging = new AtomicBoolean();

  /**
   * Kept so that setProxyCredentials can read them, and so that executeCall can tell whether to
   * pass the authenticated context.
   */
  private String proxyUser, proxyPassword;

  private final String[] DEFAULT_TLS_VERSIONS = new String[]{"TLSv1.2"};
  private boolean allowAllTlsVersions = false;
  /**
   * Used only when an SSL client is built; a null assignment is never stored, because
   * setAllowedTlsVersions maps null back to the TLSv1.2 default.
   */
  private String[] allowedTLSVersions = DEFAULT_TLS_VERSIONS;

  private final Logger logger;
  private final Controller controller;
  private final AgentConfiguration agentConfiguration;
  private final EncodeUtils encodeUtils;

  /**
   * Keyed by purpose; an entry stays until clearClientConnectionCache runs, whatever flags later
   * getClient calls pass.
   */
  private final Map<String, CloseableHttpClient> clientConnectionMap = new ConcurrentHashMap<>();

  /**
   * Null until setReverseProxyURL is called; createCertificateClient falls back to the library
   * default verifier while it is null.
   */
  private HostnameVerifier reverseProxyHostnameVerifier;

  public NetworkUtils(Logger logger, Controller controller, AgentConfiguration agentConfiguration, EncodeUtils encodeUtils)
  {
    this.logger   = logger;
    this.controller = controller;
    this.agentConfiguration = agentConfiguration;
    this.encodeUtils = encodeUtils;
  }

  /**
   * Temporarily points commons-logging at NoOpLog, forces one Log lookup, then restores or clears
   * the property and looks up again. If the two Log classes differ, the factory's choice depends
   * on the property at lookup time, and a warning is logged; any Throwable is logged instead of
   * thrown.
   */
  private void modifyApacheLogging()
  {
    try
    {
      // save off existing logging class
      existingLogPropertySetting = System.getProperty(APACHE_LOGGING_PROPERTY);

      // temporarily install the no-op logger
      System.setProperty(APACHE_LOGGING_PROPERTY,
                         "org.apache.commons.logging.impl.NoOpLog");

      // The lookup must happen while the NoOpLog property is in force, because the factory reads
      // the property when it first resolves a Log.
      Log Log1 = LogFactory.getLog("dummyloaded1");
      if (existingLogPropertySetting != null)
      {
        System.setProperty(APACHE_LOGGING_PROPERTY, existingLogPropertySetting);
      }
      else
      {
        System.clearProperty(APACHE_LOGGING_PROPERTY);
      }

      Log Log2 = LogFactory.getLog("dummyloaded2");

      Logger.getLogger().log("Existing Apache Commons Logging Property was set to: " +
                                 (existingLogPropertySetting));

      Logger.getLogger()
            .log("Existing Apache Commons Logging Factory was initialized to: " + LogFactory.getFactory());

      // Warn if the Log class differs between the two lookups
      if (!Log1.getClass().getName().equals(Log2.getClass().getName()))
      {
        Logger.getLogger().logWarning(false,
                          "Problem with existing Apache Commons Logging Log class changed..."
                              + Log1
                              + " and "
                              + Log2);
      }
    }
    catch (Throwable e)
    {
      Logger.getLogger().logWarning(false,
                        "Problem fixing up Logging for the Apache Network Client: " +
                            Logger.getLogger().getStackTrace(e));
    }
  }

  /**
   * Throws if the URL is malformed. Only clients built afterwards use the verifier, so clear the
   * client cache if SSL clients already exist.
   */
  public void setReverseProxyURL(String reverseProxyURL) throws Exception {
    reverseProxyHostnameVerifier = getHostNameVerifierForReverseProxy(new URL(reverseProxyURL).getHost());
  }

  public boolean isAlternativeTrustStoreSetByApplication()
  {
    // An application truststore makes createCertificateClient load the JVM's cacerts file
    // explicitly instead of the default SSL context.
    return (System.getProperty("javax.net.ssl.trustStore") != null);
  }

  /**
   * Both keystore getters reprocess the diagnostics properties file on each call and throw with
   * the collected error text on failure.
   */
  public String getSelfSignedKeystoreFile() throws Exception
  {
    DiagnosticsServer diagnosticsServer = AgentPicoContainer.getInstance(DiagnosticsServer.class);
    StringBuilder errorBuffer = new StringBuilder();
    if (!diagnosticsServer.processDiagnosticsPropertiesFile(errorBuffer))
      throw new Exception(errorBuffer.toString());
    return diagnosticsServer.getCurrentKeystoreFile();
  }

  public String getSelfSignedKeystorePassword() throws Exception
  {
    DiagnosticsServer diagnosticsServer = AgentPicoContainer.getInstance(DiagnosticsServer.class);
    StringBuilder errorBuffer = new StringBuilder();
    if (!diagnosticsServer.processDiagnosticsPropertiesFile(errorBuffer))
      throw new Exception(errorBuffer.toString());
    return diagnosticsServer.getCurrentKeystorePassword();
  }

  /**
   * Later getClient calls build fresh clients, which picks up changed TLS versions, verifier or
   * truststore settings.
   */
  public void clearClientConnectionCache()
  {
    clientConnectionMap.clear();
  }

  /**
   * True takes every protocol the JVM's default SSLContext supports; false restores TLSv1.2. If
   * reading the JVM protocols fails, the flag is still stored, the previous version list stays,
   * and a warning is logged.
   */
  public void setAllowAllTlsVersions(boolean yesNo)
  {
    this.allowAllTlsVersions = yesNo;
    try
    {
      if (yesNo)
      {
        // Let the JVM specify all of its supported protocols ONLY
        setAllowedTlsVersions(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
      }
      else
      {
        setAllowedTlsVersions(null);
      }
    }
    catch (Exception e)
    {
      logger.logWarning(true, "Could not set all allowed protcols, error: " + e);
    }
  }

  public void setDefaultTlsVersions()
  {
    setAllowedTlsVersions(null);
  }

  /**
   * An empty array is stored as is, unlike null, and reaches the socket factory of any SSL client
   * built afterwards.
   */
  public void setEmptyTlsVersions()
  {
    setAllowedTlsVersions(new String[]{});
  }

  public void setAllowedTlsVersions(String[] newAllowedTLSVersions)
  {
    if (newAllowedTLSVersions == null)
    {
      allowedTLSVersions = DEFAULT_TLS_VERSIONS;
    }
    else
    {
      allowedTLSVersions = newAllowedTLSVersions;
    }
  }

  /**
   * Creates and stores a new HTTP/HTTPS client, or returns an existing client.
   *
   * @param isUseSelfSignedCert The connection trusts the self signed cert from the agent's diagnostics keystore.
   * @param purpose   Why the client is being set up, used to reuse an HTTP/HTTPS connection
   * @param isSSL     Whether this is a secure HTTPS connection or not
   * @return An instance of an HTTP/HTTPS implementation of the client
   * @throws Exception Any issues creating the client or connection
   */
  public Object getClient(boolean isUseSelfSignedCert, String purpose, boolean isSSL) throws Exception
  {
    // The flag is set before the call, so a modification that fails is not retried on later calls.
    if (!modifiedLogging.get() && controller.isModifyApacheLogging())
    {
      modifiedLogging.set(true);
      modifyApacheLogging();
    }
    // The cache key is only the purpose. A second call with the same purpose but different isSSL
    // or isUseSelfSignedCert returns the first client unchanged.
    CloseableHttpClient client = clientConnectionMap.get(purpose);
    if (client == null)
    {
      logger.log("Creating network client for " + purpose + ", SSL: " + isSSL + ", NonProd/SelfSigned: " + isUseSelfSignedCert + " , Modify to Default Truststore: " +
                     isAlternativeTrustStoreSetByApplication());

      if (isAlternativeTrustStoreSetByApplication())
      {
        logger.log("Application has set a custom truststore, client will load java default truststore from " + cacertsFile);
      }

      if (isSSL)
      {
        client = isUseSelfSignedCert ? createSelfSignedCertificateClient() : createCertificateClient();
      }
      else
      {
        // Plain HTTP clients ignore the TLS and verifier settings.
        client = HttpClients.createDefault();
      }
      clientConnectionMap.put(purpose, client);
    }

    return client;
  }

  public Object getRequestObject(String method, String target, String contentType, byte[] postContentBytes) throws Exception
  {
    // The match is exact and case-sensitive: "post" or "PUT" yields a GET.
    boolean isPost = method.equals("POST");
    HttpRequestBase request        = (!isPost) ? new HttpGet(target) : new HttpPost(target);
    request.setHeader("Content-Type",contentType);
    // Proxy settings are copied onto the request now, and executeCall sets them again from the
    // current field.
    if (proxyRequestConfig != null)
      request.setConfig(proxyRequestConfig);

    if (isPost && postContentBytes != null)
    {
      // The bytes are decoded with the platform default charset, while the entity built below is
      // encoded as UTF-8.
      String postContent = new String(postContentBytes);
      if (contentType.contains("application/x-www-form-urlencoded"))
        ((HttpPost) request).setEntity(getPostContent(postContent));
      else
        ((HttpPost) request).setEntity(new StringEntity(postContent,"UTF-8"));
    }
    return request;
  }

  public Object executeCall(Object clientObject, Object requestObject) throws Exception
  {
    CloseableHttpResponse response = null;
    CloseableHttpClient client = (CloseableHttpClient)clientObject;
    HttpRequestBase request = (HttpRequestBase)requestObject;

    // Without a proxy, the client works out the target from the request URI itself.
    if (proxyRequestConfig == null)
       response = client.execute(request);
    else
    {
      // Host and port are taken from request URI
      request.setConfig(proxyRequestConfig);
      // The target host is rebuilt from the URI; a URI with no explicit port gives -1 here.
      URI uri = request.getURI();
      // The context exists only after setProxyCredentials has run, and that happens only when a
      // proxy user was given.
      if (proxyUser != null)
        response = client.execute(new HttpHost(uri.getHost(),uri.getPort(),uri.getScheme()),request,context);
      else
        response = client.execute(new HttpHost(uri.getHost(),uri.getPort(),uri.getScheme()),request);
    }
    return response;
  }

  /**
   * A failure while closing is logged, not thrown, so callers can call this from cleanup code.
   */
  public void closeResponse(Object responseObject)
  {
    CloseableHttpResponse response = (CloseableHttpResponse)responseObject;
    try
    {
      response.close();
    }
    catch (Exception e)
    {
      logger.logWarning(false,"Not closing Response correctly, error: " + e);
    }
  }

  public int getResponseCode(Object responseObject)
  {
    CloseableHttpResponse response = (CloseableHttpResponse)responseObject;
    return response.getStatusLine().getStatusCode();
  }

  /**
   * Reads the whole body into memory. Returns null, not an empty array, when the response has no
   * entity.
   */
  public byte[] getResponseBytes(Object responseObject) throws Exception
  {
    CloseableHttpResponse response = (CloseableHttpResponse)responseObject;
    HttpEntity entity = response.getEntity();

    if (entity != null)
    {
      return EntityUtils.toByteArray(entity);
    }
    return null;
  }

  public void addHeader(Object request, String key, String value)
  {
    ((HttpRequestBase)request).setHeader(key,value);
  }
  /**
   * Splits already-encoded form data into pairs, decodes them and re-encodes them as UTF-8. For
   * example "a=1&b=x%20y&c" becomes the pairs (a,"1"), (b,"x y"), (c,""), which are sent as
   * "a=1&b=x+y&c=". The limit of 2 keeps any later "=" inside the value.
   */
  private StringEntity getPostContent(String encodedPost) throws Exception
  {
    // Break out the string into the key value pairs
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    String[] parts = encodedPost.split("&");

    for (String part : parts)
    {
      String[] kvs = part.split("=", 2);
      nvps.add(new BasicNameValuePair(URLDecoder.decode(kvs[0], "UTF-8"), kvs.length > 1 ? URLDecoder.decode(kvs[1], "UTF-8") : ""));
    }

    return new UrlEncodedFormEntity(nvps,"UTF-8");
  }

  private CloseableHttpClient createSelfSignedCertificateClient() throws Exception
  {
    // Trusts only the certificates in the keystore named by the diagnostics properties, resolved
    // relative to the agent home directory.
    SSLContext sslContext =
        SSLContexts.custom()
                   .loadTrustMaterial(new File(Controller.getController().getAgentHome() +
                                                   File.separator +
                                                   getSelfSignedKeystoreFile()),
                                      getSelfSignedKeystorePassword()
                                          .toCharArray())
                   .build();

    // Hostname checking is turned off, so any host presenting a certificate from that keystore is
    // accepted.
    HostnameVerifier allowAllHosts = new NoopHostnameVerifier();

    // A null cipher-suite list leaves the JVM's default suites in place; only the protocol list is
    // restricted.
    SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext,
                                                                                  allowedTLSVersions,
                                                                                  null,
                                                                                  allowAllHosts);

    return HttpClients.custom()
                      .setSSLSocketFactory(connectionFactory)
                      .build();
  }

  private HostnameVerifier getHostNameVerifierForReverseProxy(final String reverseProxyHost) {
    return new HostnameVerifier() {
      @Override
      public boolean verify(String hostName, SSLSession session) {
        // The check compares only the requested host name with the reverse-proxy host, ignoring
        // case; it never looks at the certificate's names in the session.
        return hostName.equalsIgnoreCase(reverseProxyHost);
      }
    };
  }

  /**
   * The JVM's bundled truststore path, computed once when the class loads.
   */
  private static final String cacertsFile = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
  /**
   * Can be overridden through the system property; otherwise the usual JVM cacerts password is
   * used.
   */
  private static final String cacertsDefault = System.getProperty("multi.tenant.agent.cacerts.pass", "changeit");
  private CloseableHttpClient createCertificateClient() throws Exception
  {
    SSLContext sslContext = null;
    // When the application has set its own truststore, the agent loads the JVM's cacerts file, so
    // agent connections do not depend on the application's trust choices.
    if (isAlternativeTrustStoreSetByApplication())
    {
      sslContext =
          SSLContexts.custom().loadTrustMaterial(new File(cacertsFile), cacertsDefault.toCharArray()).build();
    } else {
    	sslContext = SSLContexts.createDefault();
    }
    SSLConnectionSocketFactory sslsf =
        new SSLConnectionSocketFactory(sslContext,
                                       allowedTLSVersions,
                                       null,
                                       reverseProxyHostnameVerifier != null ? reverseProxyHostnameVerifier : SSLConnectionSocketFactory.getDefaultHostnameVerifier());

    return HttpClients.custom().setSSLSocketFactory(sslsf).build();
  }

  public String createBasicAuthenticationHeaderValue(String user, String password)
  {
    // For example, user "a" and password "b" give the bytes of "a:b", encoded with the platform
    // default charset before EncodeUtils encodes them.
    String userPass = user + ":" + password;
    String encoded = encodeUtils.encodeToString(userPass.getBytes());
    return "Basic " + encoded;
  }

  public String createErrorMessage(Exception e, int code, String msg)
  {
    String errorMsg = null;
    // The message starts with the exception class name, so the checks below, which require an
    // index greater than zero, can still find text from the exception message.
    errorMsg = e.getClass().getName()
        + ": " + e.getMessage() + " Response Code: " + code + "\nResponse Msg: " + msg;

    if (errorMsg.contains("java.net.ConnectException"))
    {
      // Connection errors get a hint about the likely cause; all other errors just end with a
      // newline.
      if (errorMsg.indexOf("Connection refused") > 0)
        errorMsg += ", Server is not listening on that port";
      else if (errorMsg.indexOf("Connection timed out") > 0)
        errorMsg += ", Server host is not up";
      else
        errorMsg += ", Miscellaneous Network connection error exists: " + e;
    }
    else
      errorMsg += "\n";

    return errorMsg;
  }

  /**
   * Shared by getRequestObject and executeCall; null means requests go straight to their target.
   */
  private RequestConfig proxyRequestConfig = null;
  /**
   * Public and replaced on each setProxyCredentials call; it is not cleared when the proxy is
   * removed, but executeCall uses it only while proxyUser is non-null.
   */
  public HttpClientContext context;

  public void setHttpProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
                           boolean premptiveAuth)
  {
    // Passing a null host removes the proxy and its credentials from later requests.
    if (proxyHost == null)
    {
      proxyRequestConfig = null;
      this.proxyUser = null;
      this.proxyPassword = null;
    }
    else
    {
      // Always use http for proxy connection to the host
      logger.log("Setting up HTTP Proxy for use in NetworkUtils...");
      // The scheme is always http, even when the target is https.
      HttpHost myProxyHost = new HttpHost(proxyHost, proxyPort, "http");
      proxyRequestConfig = RequestConfig.custom().setProxy(myProxyHost).build();
      // These fields must be set before setProxyCredentials runs, because it reads them rather
      // than its credentials argument.
      this.proxyUser     = proxyUser;
      this.proxyPassword = proxyPassword;
      if (proxyUser != null)
        setProxyCredentials(createBasicAuthenticationHeaderValue(proxyUser, proxyPassword),
                            myProxyHost,
                            premptiveAuth);
    }
  }

  /**
   * The credentials string is not used; the username and password come from the proxyUser and
   * proxyPassword fields. They are scoped to the proxy host only.
   */
  public void setProxyCredentials(String credentials, HttpHost myProxyHost, boolean preemptiveAuth)
  {
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    credentialsProvider.setCredentials(
        new AuthScope(myProxyHost),
        new UsernamePasswordCredentials(proxyUser, proxyPassword));

    // Create AuthCache instance
    AuthCache authCache = new BasicAuthCache();
    // Generate BASIC scheme object and add it to the local auth cache
    if (preemptiveAuth) authCache.put(myProxyHost, new BasicScheme());

    // Add AuthCache to the execution context
    context = HttpClientContext.create();
    context.setCredentialsProvider(credentialsProvider);
    context.setAuthCache(authCache);
  }
}
