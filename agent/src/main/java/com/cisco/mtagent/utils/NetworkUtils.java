/*
 * Builds and runs HTTP and HTTPS calls over the Apache HttpClient library behind Object-typed
 * methods, so callers never handle its types directly. getClient lazily creates one client per
 * purpose string (plain, trusting the self-signed keystore, or trusting a certificate store) and
 * caches it in two maps: by purpose for reuse, and by client object so executeCall can update that
 * client's request and error counters. A typical order is getClient, getRequestObject, optional
 * addHeader, executeCall, then getResponseCode or getResponseBytes and closeResponse. Proxy,
 * timeout, TLS protocol and trust settings are instance state read when requests or clients are
 * made, and getStats reports the counters as HTML.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.EncodeUtils;
import com.cisco.mtagent.boot.utils.EncryptUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.server.DiagnosticsServer;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Takes a bunch of parameters in, and constructs the various types of http requests or connections.  
 * 
 * @noinspection ALL
 */
public class NetworkUtils {
	private static final String APACHE_LOGGING_PROPERTY = "org.apache.commons.logging.Log";
	/**
	 * Static, so the saved value and the once-only flag below are shared by every instance in the
	 * JVM.
	 */
	private static String existingLogPropertySetting;
	/**
	 * Set the first time getClient runs with the controller asking for it, so modifyApacheLogging
	 * runs at most once per JVM rather than once per client.
	 */
	private static AtomicBoolean modifiedLogging = new AtomicBoolean();
	
    /**
     * Used whenever the allowed list is reset with null.
     */
    private final String[] DEFAULT_TLS_VERSIONS = {"TLSv1.2"};

    private boolean allowAllTlsVersions = false;
    /**
     * Handed to every SSLConnectionSocketFactory built after it is set, so a change here only
     * reaches clients created later.
     */
    private String[] allowedTLSVersions = DEFAULT_TLS_VERSIONS;

    private final Logger logger;
    private final Controller controller;
    private final AgentConfiguration agentConfiguration;
    private final EncodeUtils encodeUtils;
    private final EncryptUtils encryptUtils;

    // A cache of connections, one for each purpose.
    private final Map<String, ClientConnectionClass> clientConnectionClassPurposeMap = new ConcurrentHashMap<String, ClientConnectionClass>();
    /**
     * Keyed by the client object itself so executeCall and _executeCall can find the statistics of
     * whichever client the caller passes back; clearing the purpose map leaves these entries in
     * place.
     */
    private final Map<CloseableHttpClient, ClientConnectionClass> clientConnectionClassObjectMap = new ConcurrentHashMap<CloseableHttpClient, ClientConnectionClass>();
    /**
     * Null until setReverseProxyURL is called; createCertificateClient then uses it instead of the
     * library's default verifier.
     */
    private HostnameVerifier reverseProxyHostnameVerifier;
      
    public NetworkUtils(Logger logger,
    					Controller controller,
    					AgentConfiguration agentConfiguration, 
    					EncodeUtils encodeUtils,
    					EncryptUtils encryptUtils) {
        this.logger = logger;
        this.controller = controller;
        this.agentConfiguration = agentConfiguration;
        this.encodeUtils = encodeUtils;
        this.encryptUtils = encryptUtils;
    }

	/**
	 * Briefly points the commons-logging Log property at the no-op implementation and fetches a
	 * log, so LogFactory can settle on that choice, then restores or clears the property. A second
	 * log fetched after the restore is compared by class name, and a warning is logged when the
	 * two differ.
	 */
	private void modifyApacheLogging() {		
		try {
			// Saved first so the exact previous value, including its absence, can be put back
			// after the lookup.
			existingLogPropertySetting = System.getProperty(APACHE_LOGGING_PROPERTY);
			System.setProperty(APACHE_LOGGING_PROPERTY, "org.apache.commons.logging.impl.NoOpLog");
			Log log1 = LogFactory.getLog("dummyloaded1");
			
			// A null saved value means the property was unset, so it is cleared rather than set to
			// the string "null".
			if (existingLogPropertySetting != null)
				System.setProperty(APACHE_LOGGING_PROPERTY, existingLogPropertySetting);
			else
				System.clearProperty(APACHE_LOGGING_PROPERTY);
			
			Log log2 = LogFactory.getLog("dummyloaded2");

	    	Logger.getLogger().log("Existing Apache Commons Logging Property was set to: " + existingLogPropertySetting);
	    	Logger.getLogger().log("Existing Apache Commons Logging Factory was initialized to: " + LogFactory.getFactory());
	    	
	    	if (!log1.getClass().getName().equals(log2.getClass().getName()))
	    		Logger.getLogger().logWarning(false, "Problem with existing Apache Commons Logging Log class changed..." + log1 + " and " + log2); 		
		}
		catch (Throwable t) {
			// Any failure, including an Error, is only logged so that client creation goes on.
			Logger.getLogger().logWarning(false, "Problem fixing up Logging for the Apache Network Client: " + Logger.getLogger().getStackTrace(t));
		}
	}
    /**
     * Sets up a hostname verifier that accepts only the host of the given reverse proxy URL.
     */
    public void setReverseProxyURL(String reverseProxyURL) throws Exception {
    	// Only the host is kept, so the port and path of the URL do not matter; a malformed URL
    	// throws. Cached clients keep their old verifier until clearClientConnectionCache forces
    	// new ones.
    	reverseProxyHostnameVerifier = getHostNameVerifierForReverseProxy(new URL(reverseProxyURL).getHost());
    }
    private KeyStore customTruststore;
    /**
     * Zero means no connect timeout is added to requests; see getRequestObject and _executeCall.
     */
    private int defaultConnectTimeoutMs;

    public boolean isProxy() {
        // True from a setHttpProxy call with a host until one with a null host.
        return proxyRequestConfig != null;
    }

    /**
     * Trust material for SSL clients made from now on (clients already made keep theirs).
     */
    public void setAppdCustomTruststore(KeyStore truststore) {
        customTruststore = truststore;
    }

    public void setDefaultConnectTimeout(int defaultTimeoutSec) {
        // Converts seconds to milliseconds, e.g. 30 becomes 30000; zero or less turns the timeout
        // off.
        defaultConnectTimeoutMs = defaultTimeoutSec * 1000;
    }

    /**
     * True when the application has set its own truststore through the system property.
     */
    public boolean isAlternativeTrustStoreSetByApplication() {
        // When set, createCertificateClient loads the JVM's own cacerts file instead of the
        // default SSL context, which would follow the application's store.
        return System.getProperty("javax.net.ssl.trustStore") != null;
    }
        
    /**
     * Get the current self signed keystore file.
     */
    public String getSelfSignedKeystoreFile() throws Exception {
    	// The keystore name comes from the diagnostics server; if it is not known yet, its
    	// properties file is processed once and the lookup is retried.
    	DiagnosticsServer diagnosticsServer = AgentPicoContainer.getInstance(DiagnosticsServer.class);
    	String keyStoreFile = diagnosticsServer.getCurrentKeystoreFile();
    	if (keyStoreFile != null)
    		return keyStoreFile;

    	StringBuilder errorBuffer = new StringBuilder();
    	// On failure the messages gathered in errorBuffer become the exception text.
    	if (!diagnosticsServer.processDiagnosticsPropertiesFile(errorBuffer))
    		throw new Exception(errorBuffer.toString());
    	
    	return diagnosticsServer.getCurrentKeystoreFile(); 
    }
    /**
     * Get the current self signed keystore password.
     */
    public String getSelfSignedKeystorePassword() throws Exception {
    	// Same lazy lookup as getSelfSignedKeystoreFile, but for the password.
    	DiagnosticsServer diagnosticsServer = AgentPicoContainer.getInstance(DiagnosticsServer.class);
    	String keyStorePassword = diagnosticsServer.getCurrentKeystorePassword();
    	if (keyStorePassword != null)
    		return keyStorePassword;

    	StringBuilder errorBuffer = new StringBuilder();
    	if (!diagnosticsServer.processDiagnosticsPropertiesFile(errorBuffer))
    		throw new Exception(errorBuffer.toString()); 	
    	
    	return diagnosticsServer.getCurrentKeystorePassword(); 
    }
    
    /**
     * Clears the cache of connections by purpose, so fresh ones get created.
     */
    public void clearClientConnectionCache() {
    	// Only the purpose map is cleared: the next getClient per purpose builds a new client with
    	// current settings, while executeCall can still find the old clients through the object
    	// map.
    	clientConnectionClassPurposeMap.clear();
    }
    	
    /**
     * Allows all supported TLS protocols, or switches back to the default ones.
     */
    public void setAllowAllTlsVersions(boolean yesNo) {
    	allowAllTlsVersions = yesNo;
    	try {
    		// With true, every protocol the default JVM SSL context supports becomes allowed; with
    		// false, the list goes back to the default. Failures are logged and the list is left
    		// unchanged.
    		if (yesNo)
    			setAllowedTlsVersions(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
    		else
    			setAllowedTlsVersions(null);
    	}
    	catch (Exception e) {
    		logger.logWarning(true, "Could not set all allowed protcols, error: " + e);
    	}
    }
    /**
     * This switches the protocols back to default
     */
    public void setDefaultTlsVersions() {
    	setAllowedTlsVersions(null);
    }
    /**
     * This resets protocols to no protocols
     */
    public void setEmptyTlsVersions() {
    	// An empty array, unlike null, is kept as it is.
    	setAllowedTlsVersions(new String[0]);
    }
    /**
     * When using custom TLS protocols, set them.
     */
    public void setAllowedTlsVersions(String [] newAllowedTLSVersions) {
    	// Null restores the default list; any other array is stored by reference.
    	if (newAllowedTLSVersions == null)
    		allowedTLSVersions = DEFAULT_TLS_VERSIONS;
    	else
    		allowedTLSVersions = newAllowedTLSVersions;
    }
 
    /**
     * Returns the cached client for the purpose when one exists, so the gzip, SSL, self-signed and
     * target arguments of later calls with that purpose have no effect.
     */
    public Object getClient(boolean isSendUsingGzip, boolean isUseSelfSignedCert, String purpose, boolean isSSL, String target) throws Exception {
    	if (!modifiedLogging.get() && controller.isModifyApacheLogging()) {
    		modifiedLogging.set(true);
    		modifyApacheLogging();
    	}
    	
        CloseableHttpClient httpClient = null;
        ClientConnectionClass clientConnectionClass = clientConnectionClassPurposeMap.get(purpose);
        if (clientConnectionClass == null) {  
        	// Logged only when a new client is built.
        	logger.log("Creating network client for " + purpose + ", SSL: " + isSSL + ", NonProd/SelfSigned: " + isUseSelfSignedCert + " , Modify to Default Truststore: " + isAlternativeTrustStoreSetByApplication());
	        if (isAlternativeTrustStoreSetByApplication())
	        	logger.log("Application has set a custom truststore, client will load java default truststore from " + cacertsFile);

	        // Plain HTTP uses the library default client, which carries no gzip header; the SSL
	        // choices add it through getDefaultHeaders.
	        if (isSSL)
		        httpClient = isUseSelfSignedCert? createSelfSignedCertificateClient(isSendUsingGzip) : createCertificateClient(isSendUsingGzip);
	        else
	            httpClient = HttpClients.createDefault();
	
	        clientConnectionClass = new ClientConnectionClass(isSendUsingGzip, purpose, httpClient, target);
	        clientConnectionClassPurposeMap.put(purpose, clientConnectionClass);
	        // The client is registered in both maps so later calls can reach its statistics from
	        // either the purpose or the client object.
	        clientConnectionClassObjectMap.put(httpClient, clientConnectionClass);
        }

        return clientConnectionClass.httpClient;
    }
	/**
	 * Later headers with the same name overwrite earlier ones in the map, so only the last value
	 * per name is returned.
	 */
	public Map<String, String> getHeaders(Object requestObject) {
		Map<String, String> headerMap = new HashMap<String, String>();
	    Header[] headers = ((HttpRequestBase)requestObject).getAllHeaders();
	    for(Header header : headers)
	    	headerMap.put(header.getName(), header.getValue());
	        
	    return headerMap; 
	}
    /**
     * Any method other than exactly "POST" becomes a GET. The body is only used for a POST with
     * non-null bytes: form content without gzip is re-encoded as form pairs, gzip content is
     * compressed as bytes, and anything else is sent as a UTF-8 string.
     */
    public Object getRequestObject(boolean isUsingGzip, String method, String target, String contentType, byte [] postContentBytes) throws Exception {
        boolean isPost = method.equals("POST");
        Object o = !isPost? new HttpGet(target) : new HttpPost(target);
        
        // If we have a proxy as well, then we have to set it in the request config for that call.
        if (proxyRequestConfig != null)
        	((HttpRequestBase)o).setConfig(proxyRequestConfig);
        // This replaces the config set just above, but it copies the proxy config first, so the
        // proxy survives and only the connect timeout is added.
        if (defaultConnectTimeoutMs > 0)
        	((HttpRequestBase)o).setConfig(RequestConfig.copy(proxyRequestConfig != null ? proxyRequestConfig : RequestConfig.DEFAULT).setConnectTimeout(defaultConnectTimeoutMs).build());
        ((HttpRequestBase)o).addHeader("Content-Type", contentType);
        if (isPost && postContentBytes != null) {
	        // Decoded as UTF-8 for the form and string cases; the gzip case compresses the
	        // original bytes instead.
	        String postContent = new String(postContentBytes, "UTF-8");
	        if (!isUsingGzip && contentType.contains("application/x-www-form-urlencoded"))
	        	((HttpPost)o).setEntity(getPostContent(postContent));
	        else {
		        // An empty body is rejected only on these paths; empty form content goes through
		        // getPostContent instead.
		        if (postContent== null || postContent.length() == 0)
		            throw new IllegalArgumentException("Post Content invalid or illegal...");
		        
		        if (isUsingGzip) {
		        	// The entity carries the compressed size, which is what _executeCall records
		        	// as the request length.
		        	ByteArrayEntity byteArrayEntity = new ByteArrayEntity(encryptUtils.compress(postContentBytes));
		            ((HttpPost)o).setEntity(byteArrayEntity);
		        }
		        else
		            ((HttpPost)o).setEntity(new StringEntity(postContent, "UTF-8"));
	        }
        }
        
        return o;
    }
    /**
     * Returns the response even for an unsuccessful code, so the caller must still close it. Only
     * 200 and 201 count as success: a 204 or 404 is recorded as an error on the client's
     * statistics, and any exception is recorded and then rethrown.
     */
    public Object executeCall(Object clientObject, Object requestObject) throws Exception {
    	try {
    		CloseableHttpResponse response = (CloseableHttpResponse)_executeCall(clientObject, requestObject);
    		int code = response.getStatusLine().getStatusCode();
    		boolean isGood = code == HttpStatus.SC_CREATED || code == HttpStatus.SC_OK; 
    		if (!isGood) {
    			clientConnectionClassObjectMap.get(clientObject).updateErrors("NON successful HTTP code: " + code);
    		}
    		
    		return response;
    	}
    	catch (Exception e) {
    		clientConnectionClassObjectMap.get(clientObject).updateErrors(e.getMessage());
    		throw e;
    	}
    }

    /**
     * Counts the request before sending, so calls that fail are still included in the totals. A
     * GET is recorded with length 0.
     */
    private Object _executeCall(Object clientObject, Object requestObject) throws Exception {
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = (CloseableHttpClient)clientObject;
        HttpRequestBase request = (HttpRequestBase)requestObject;
        
        HttpEntity requestEntity = (requestObject) instanceof HttpPost? ((HttpEntityEnclosingRequestBase)request).getEntity() : null;
        long length = requestEntity != null? requestEntity.getContentLength() : 0;
        clientConnectionClassObjectMap.get(clientObject).updateRequests(length);
         
        if (proxyRequestConfig == null)
        	response = httpClient.execute(request);
        else {
        	// The proxy config is set again at send time, with the connect timeout added when one
        	// is configured, overwriting whatever the request carried.
        	request.setConfig(defaultConnectTimeoutMs > 0 ? RequestConfig.copy(proxyRequestConfig).setConnectTimeout(defaultConnectTimeoutMs).build() : proxyRequestConfig);
        	// With a proxy, the target host is passed explicitly.
        	URI uri = request.getURI();
            // With a proxy user, the shared context supplies the credentials and auth cache built
            // by setProxyCredentials.
            if (proxyUser != null)
            	response = httpClient.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), request, context);
            else
            	response = httpClient.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), request);
        }
        return response;
    }
    /**
     * Close failures are only logged, so callers can call this in cleanup without handling
     * exceptions.
     */
    public void closeResponse(Object responseObject) {
        CloseableHttpResponse response = (CloseableHttpResponse)responseObject;
    	try {
			response.close();
		} catch (Exception e) {
			logger.logWarning(false, "Not closing Response correctly, error: " + e);
		}
    }
    public int getResponseCode(Object responseObject) {
        CloseableHttpResponse response = (CloseableHttpResponse)responseObject;
        return response.getStatusLine().getStatusCode();
    }
    public byte [] getResponseBytes(Object responseObject) throws Exception {
        CloseableHttpResponse response = (CloseableHttpResponse)responseObject;
    	HttpEntity entity = response.getEntity();
        if (entity != null) {
            // Reads the whole entity into memory; null is returned when the response has no
            // entity.
            return EntityUtils.toByteArray(entity);
        }
        
        return null;
    }
    /**
     * Uses setHeader, so an existing header with the same name, such as the Content-Type added by
     * getRequestObject, is replaced rather than duplicated.
     */
    public void addHeader(Object request, String key, String value) {
        ((HttpRequestBase)request).setHeader(key, value);
    }
    
    /**
     * This creates a list of parameters to send for a standard form POST
     * @param encodedPost
     * @return StringEntity
     * @throws Exception
     */
    private StringEntity getPostContent(String encodedPost) throws Exception {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Splits the already encoded body into pairs, decodes each side and lets
        // UrlEncodedFormEntity encode them again, so the body is re-encoded as UTF-8. For example
        // "a=1&b" gives the pairs (a, "1") and (b, "").
        String [] parts = encodedPost.split("&");
        for (String part : parts) {
            // The limit of 2 keeps any further '=' inside the value, e.g. "k=x=y" gives key k and
            // value "x=y".
            String [] kvs = part.split("=", 2);
            nvps.add(new BasicNameValuePair(URLDecoder.decode(kvs[0], "UTF-8"), kvs.length > 1 ? URLDecoder.decode(kvs[1], "UTF-8") : ""));
        }
        
        return new UrlEncodedFormEntity(nvps, "UTF-8");
    }

    /**
     * Path to the cacerts file under the running JVM's home directory.
     */
    private static final String cacertsFile = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
    /**
     * Password for that file, taken from the system property with a built-in fallback.
     */
    private static final String cacertsDefault = System.getProperty("multi.tenant.agent.cacerts.pass", "changeit");
    
    /**
     * Used to verify self signed certificates.
     * @return CloseableHttpClient
     */
    @SuppressWarnings("deprecation")
	private CloseableHttpClient createSelfSignedCertificateClient(boolean isSendUsingGzip) throws Exception {    	
    	// Trusts only the certificates in the keystore named by the diagnostics server, resolved
    	// relative to the agent home directory.
    	SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(new File(Controller.getController().getAgentHome() + File.separator + getSelfSignedKeystoreFile()), getSelfSignedKeystorePassword().toCharArray()).build();
        // Hostname checks are turned off, so any host presenting a certificate that chains to that
        // store is accepted.
        HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
        SSLConnectionSocketFactory connectionFactory =  new SSLConnectionSocketFactory(sslContext, allowedTLSVersions, null, allowAllHosts);
        List<Header> headerList = getDefaultHeaders(isSendUsingGzip);
        return HttpClients.custom().setSSLSocketFactory(connectionFactory).setDefaultHeaders(headerList).build();
    }
    /**
     * This hostname verifier accepts only the reverse proxy's host name.
     */
    private HostnameVerifier getHostNameVerifierForReverseProxy(final String reverseProxyHost) {        
        return new HostnameVerifier() {
			@Override
            public boolean verify(String hostName, SSLSession session) {
                // Case-insensitive exact match on the host name; any other host fails the
                // handshake.
                return hostName.equalsIgnoreCase(reverseProxyHost);
			}
        };
	}
    
    /**
     * If there is a trust store set by the application, then we build up a client from the java default truststore,
     * otherwise we use the default SSL context.
     */
    @SuppressWarnings("deprecation")
	private CloseableHttpClient createCertificateClient(boolean isSendUsingGzip) throws Exception {
		SSLContext sslContext = null;
        // Order of choice: a truststore given through setAppdCustomTruststore, then the JVM
        // cacerts file when the application has set its own store, then the library default
        // context.
        if (customTruststore != null)
        	sslContext = SSLContexts.custom().loadTrustMaterial(customTruststore, null).build();
        else if (isAlternativeTrustStoreSetByApplication())
        	sslContext = SSLContexts.custom().loadTrustMaterial(new File(cacertsFile), cacertsDefault.toCharArray()).build();
        else
        	sslContext = SSLContexts.createDefault();
        
        List<Header> headerList = getDefaultHeaders(isSendUsingGzip);                
        // Uses the reverse proxy verifier when one was set before this client was created,
        // otherwise the library's standard hostname check.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, allowedTLSVersions, null, 
        		reverseProxyHostnameVerifier != null? reverseProxyHostnameVerifier : SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        
        return HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultHeaders(headerList).build();
    }

    /**
     * Adds the gzip content encoding header when sending with gzip.
     */
    private List<Header> getDefaultHeaders(boolean isSendUsingGzip) {
    	List<Header> headerList = new ArrayList<Header>();
        // Without gzip the list is empty, so no default headers are added.
        if (isSendUsingGzip)
            headerList.add(new BasicHeader("Content-Encoding", "gzip"));    
        return headerList;
    }
    
    /**
     * This introduces an authorization string that the server can authorize.
     * 
     * @param user
     * @param password
     * @return String
     */
    public String createBasicAuthenticationHeaderValue(String user, String password) {
        // For user "u" and password "p" this encodes "u:p" and prefixes "Basic ". The bytes use
        // the platform default charset, and a null user or password becomes the text "null".
        String userPass = user + ":" + password;
        String encoded = encodeUtils.encodeToString(userPass.getBytes());
        return "Basic " + encoded;
    }
    
    /**
     * If an exception occurs, print out the message and add a little bit of more information to the error
     * to explain what happened.
     * @param e
     * @param code
     * @param msg
     * @return String
     */
    public String createErrorMessage(Exception e, int code, String msg) {
        // Appends a hint only for ConnectException text; any other error just gets a trailing
        // newline.
        String errorMsg = null;
		errorMsg = e.getClass().getName() + ": " + e.getMessage() + " Response Code: " + code + "\nResponse Msg: " + msg;
        if (errorMsg.contains("java.net.ConnectException")) {
        	// The index is compared with zero, which holds here because the text always starts
        	// with the exception class name, e.g. "java.net.ConnectException: Connection refused
        	// ..." gets the not-listening hint.
        	if (errorMsg.indexOf("Connection refused") > 0)
                errorMsg = errorMsg + ", Server is not listening on that port";
        	else if (errorMsg.indexOf("Connection timed out") > 0)
                errorMsg = errorMsg + ", Server host is not up";
        	else
                errorMsg = errorMsg + ", Miscellaneous Network connection error exists: " + e;

        } else
        	errorMsg = errorMsg + "\n";
        
        return errorMsg;
    }
    
    private String proxyUser;
    private String proxyPassword;
    private RequestConfig proxyRequestConfig = null;
    /**
     * Holds the proxy credentials and auth cache; replaced on every setProxyCredentials call and
     * only used by _executeCall when a proxy user is set.
     */
    public HttpClientContext context;
    
    /**
     * Sets up a per request proxy instead of a system wide one. While it is set, each request is proxied,
     * and authenticated when a proxy user is given; when it is unset, the proxy is not used in any subsequent request.
     */
    public void setHttpProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPassword, boolean premptiveAuth) {
    	// A null host turns the proxy off and drops the user and password; the context is left as
    	// it is but is not used without a proxy user.
    	if (proxyHost == null) {
    		proxyRequestConfig = null;
    		this.proxyUser = null;
    		this.proxyPassword = null;
    	}
    	else {
    		logger.log("Setting up HTTP Proxy for use in NetworkUtils...");        		
    		
    		// The proxy itself is always reached over plain http; the target scheme comes from
    		// each request's URI.
    		HttpHost myProxyHost = new HttpHost(proxyHost, proxyPort, "http");
        	proxyRequestConfig = RequestConfig.custom().setProxy(myProxyHost).build();
        	// The fields are set before setProxyCredentials is called, because it builds the
        	// credentials from these fields.
        	this.proxyUser = proxyUser;
        	this.proxyPassword = proxyPassword;
        	if (proxyUser != null)
        		setProxyCredentials(createBasicAuthenticationHeaderValue(proxyUser, proxyPassword), myProxyHost, premptiveAuth);
    	}
    }
    /**
     * We need an authentication credential from http credentials provider to properly validate with our proxy.
     * @param credentials
     * @param myProxyHost
     * @param preemptiveAuth
     */
	public void setProxyCredentials(String credentials, HttpHost myProxyHost, boolean preemptiveAuth) {
		  // The credentials are scoped to the proxy host and port only.
		  CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		  credentialsProvider.setCredentials(new AuthScope(myProxyHost),  new UsernamePasswordCredentials(proxyUser, proxyPassword));

		  AuthCache authCache = new BasicAuthCache();
		  // With preemptive auth, a Basic scheme is cached for the proxy so the credentials are
		  // sent on the first request instead of after a 407 challenge.
		  if (preemptiveAuth)
		    authCache.put(myProxyHost, new BasicScheme());
		  
		  context = HttpClientContext.create();
		  context.setCredentialsProvider(credentialsProvider);
		  context.setAuthCache(authCache);
	}
    
	/**
	 * Holds the connection for one purpose together with its request and error statistics.
	 */
	class ClientConnectionClass {
		String purpose;
		/**
		 * Sum of the recorded request entity lengths, which are compressed sizes for gzip bodies.
		 */
		long totalBytes;
		long totalRequests;
		long maxBytes;
		boolean isGzip;
		/**
		 * Set once from the call that created the client; later targets are not recorded.
		 */
		String lastTarget;
		CloseableHttpClient httpClient;
		long totalErrors;
		String lastError;
		
		ClientConnectionClass(boolean isGzip, String purpose, CloseableHttpClient httpClient, String target) {
			this.purpose = purpose;
			this.httpClient = httpClient;
			this.isGzip = isGzip;
			this.lastTarget = target;
		}
		/**
		 * For example lengths 100, 300 and 0 give totalBytes 400, totalRequests 3 and maxBytes
		 * 300.
		 */
		void updateRequests(long byteSize) {
			totalBytes += byteSize;
			totalRequests++;
			if (byteSize > maxBytes)
				maxBytes = byteSize;
		}
		/**
		 * Only the latest message is kept, while the count keeps rising.
		 */
		void updateErrors(String errorMsg) {
			lastError = errorMsg;
			totalErrors++;
		}
	}
	/**
	 * Reports the statistics of each connection and their totals as HTML.
	 * @return String
	 */
	public String getStats() {
		// Walks only the purpose map, so clients dropped by clearClientConnectionCache no longer
		// show up or count toward the totals.
		StringBuilder sbuf = new StringBuilder();
		long totalRequests = 0, totalBytes = 0, totalErrors = 0;
		long maxBytes = 0;
		for (ClientConnectionClass clientConnectionClass : clientConnectionClassPurposeMap.values()) {
			sbuf.append("<br><br>>>>> Purpose: " + clientConnectionClass.purpose);
			sbuf.append("<br>isGzip request: " + clientConnectionClass.isGzip);
			sbuf.append("<br>Requests: " + clientConnectionClass.totalRequests);
			sbuf.append("<br>Errors: " + clientConnectionClass.totalErrors);
			sbuf.append("<br>Last Error: " + clientConnectionClass.lastError);
			sbuf.append("<br>Last Target: " + clientConnectionClass.lastTarget);
			totalRequests += clientConnectionClass.totalRequests;
			totalErrors += clientConnectionClass.totalErrors;
			sbuf.append("<br>Byte Size: " + clientConnectionClass.totalBytes);
			totalBytes += clientConnectionClass.totalBytes;
			// The overall largest size is the biggest per-purpose maximum, not a sum.
			if (clientConnectionClass.maxBytes > maxBytes)
				maxBytes = clientConnectionClass.maxBytes;
			sbuf.append("<br>Largest Size: " + clientConnectionClass.maxBytes);
			// Guards against division by zero; the average is integer division, e.g. 1005 bytes
			// over 10 requests shows 100.
			if (clientConnectionClass.totalRequests > 0)
				sbuf.append("<br>Avg Bytes Per Request: " + clientConnectionClass.totalBytes/clientConnectionClass.totalRequests);	
		}
		
		sbuf.append("<br><br>>>>> Totals");
		sbuf.append("<br>Requests: " + totalRequests);
		sbuf.append("<br>Errors: " + totalErrors);
		sbuf.append("<br>Byte Size: " + totalBytes);
		sbuf.append("<br>Largest Size: " + maxBytes);
			
		return sbuf.toString();
	}
}
