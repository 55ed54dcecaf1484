/*
 * Sends the agent's HTTP calls through one pooled Apache HttpClient built in the constructor,
 * which fixes the socket factories, the timeouts and the proxy at that point. authenticateHost
 * later adds to the same credentials provider and auth cache, and addDefaultHeader adds to a
 * header map; every executeHttpOperation reads both. Each call builds a GET or POST, applies the
 * default headers and then the per-request ones, and runs with a fresh context that shares the
 * auth cache. Either the reply or the caught exception becomes an HttpExecutionResponse. shutdown
 * sets a flag that makes later calls return an error response, then closes the client and its
 * pool.
 */
package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client wrapper on Apache HttpClient 4.5: pooled connections, optional TLS with the agent's
 * trust store (and client key store), optional proxy, optional host credentials.
 * Every call returns an {@link HttpExecutionResponse}; network failures are caught and reported
 * in it.
 */
public class SimpleHttpClientWrapper implements IHttpClientWrapper {

    /**
     * The socket (read) timeout used by the one-argument constructor: 60000 ms, one minute of
     * silence on an open connection.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 60000;
    /**
     * Used both as the pool total and as the per-route limit, so a single host can take all 20
     * connections; further requests wait up to the connection request timeout for a free one.
     */
    private static final int MAX_CONNECTIONS = 20;

    private final PoolingHttpClientConnectionManager connectionManager;
    private final CloseableHttpClient httpClient;
    /**
     * The client built in the constructor holds this same instance, so credentials added later by
     * authenticateHost apply to the calls that follow, next to the proxy credentials.
     */
    private final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    /**
     * Filled by authenticateHost for preemptive basic auth and attached to the context of every
     * call, so all calls share the cached schemes.
     */
    private final AuthCache authCache = new BasicAuthCache();
    /**
     * Every read and write synchronizes on this map itself, since a LinkedHashMap cannot be
     * iterated while another thread changes it.
     */
    private final Map<String, String> defaultHeaders = new LinkedHashMap<String, String>();
    private final HttpProxyCredential proxy;
    /**
     * Volatile, so a shutdown on one thread is seen by executeHttpOperation on other threads
     * without locking.
     */
    private volatile boolean shutdown;

    /**
     * Plain HTTP (and HTTPS with the JVM's default trust) with the given connect timeout.
     */
    public SimpleHttpClientWrapper(int connectionTimeoutMillis) {
        // With null stores, a null proxy, UNSPECIFIED validation and a null logger,
        // createSslSocketFactory installs no custom trust manager, so TLS uses the JVM's default
        // trust.
        this(connectionTimeoutMillis, DEFAULT_SOCKET_TIMEOUT_MILLIS, null, null, null, null,
                TrustManagerShouldDoDefaultValidation.UNSPECIFIED, null);
    }

    /**
     * @param trustStore          trust store for TLS, or null to accept the server as the trust manager decides
     * @param clientKeyStore      key store holding the client key for mutual TLS, or null
     * @param clientKeyPassword   password of the client key, or null
     * @param proxy               proxy to go through, or null
     * @param validation          whether default certificate validation is forced
     * @param logger              logger for the trust manager, or null
     */
    public SimpleHttpClientWrapper(int connectionTimeoutMillis, int socketTimeoutMillis, KeyStore trustStore,
                                   KeyStore clientKeyStore, char[] clientKeyPassword, HttpProxyCredential proxy,
                                   TrustManagerShouldDoDefaultValidation validation, ILogger logger) {
        this.proxy = proxy;
        // Maps URL schemes to socket factories; only http and https are registered, so a URL with
        // any other scheme comes back as an error response.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", createSslSocketFactory(trustStore, clientKeyStore, clientKeyPassword, validation, logger))
                .build();
        // The pool is built over this registry, so every connection the client opens goes through
        // these two factories.
        this.connectionManager = new PoolingHttpClientConnectionManager(registry);
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

        // The connect timeout also bounds the wait for a pooled connection; with 5000 ms, a call
        // waits at most 5 s for a free connection and then at most 5 s to connect.
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(connectionTimeoutMillis)
                .setConnectionRequestTimeout(connectionTimeoutMillis)
                .setSocketTimeout(socketTimeoutMillis);
        // Cookie management is off, so cookies a server sets are neither stored nor sent on later
        // calls.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultCredentialsProvider(credentialsProvider)
                .disableCookieManagement();
        // A proxy is used only when its host is non-empty and its port is above 0; otherwise calls
        // go straight to the target.
        if (proxy != null && proxy.isProxySpecified()) {
            config.setProxy(new HttpHost(proxy.getProxyHost(), proxy.getProxyPort()));
            if (proxy.hasCredentials()) {
                // Proxy credentials are scoped to the proxy's own host and port, so they answer
                // only the proxy's authentication challenge.
                credentialsProvider.setCredentials(new AuthScope(proxy.getProxyHost(), proxy.getProxyPort()),
                        new UsernamePasswordCredentials(proxy.getProxyUserName(), proxy.getProxyPassword()));
            }
        }
        // The request config is built only after the proxy step, because setProxy changes the
        // builder.
        builder.setDefaultRequestConfig(config.build());
        this.httpClient = builder.build();
    }

    /**
     * Builds the https factory with a key manager only when a client key store is given and a
     * custom trust manager only when a trust store or a logger is given. Any failure falls back to
     * HttpClient's default factory (and is logged when a logger exists), so a bad key store or
     * password does not stop the client from being built.
     */
    private static SSLConnectionSocketFactory createSslSocketFactory(KeyStore trustStore, KeyStore clientKeyStore,
                                                                     char[] clientKeyPassword,
                                                                     TrustManagerShouldDoDefaultValidation validation,
                                                                     ILogger logger) {
        try {
            // Null key manager and trust manager arrays make SSLContext.init use the platform
            // defaults for that side.
            KeyManager[] keyManagers = null;
            if (clientKeyStore != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(clientKeyStore, clientKeyPassword);
                keyManagers = kmf.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (trustStore != null || logger != null) {
                trustManagers = new TrustManager[]{new EasyX509TrustManager(trustStore, logger, false,
                        validation == null ? TrustManagerShouldDoDefaultValidation.UNSPECIFIED : validation)};
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            // Host names are still checked against the server certificate with HttpClient's
            // default verifier, whatever trust manager is in use.
            return new SSLConnectionSocketFactory(context, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (Exception e) {
            if (logger != null) {
                logger.error("Could not set up TLS for the http client, using the JVM defaults", e);
            }
            // This fallback uses the JVM's default trust and sends no client key.
            return SSLConnectionSocketFactory.getSocketFactory();
        }
    }

    /**
     * Adds a header sent with every request of this client (e.g. the agent's credentials).
     */
    public void addDefaultHeader(String name, String value) {
        // Synchronized with the copy loop in executeHttpOperation, so that loop never iterates
        // while a header is being added.
        synchronized (defaultHeaders) {
            defaultHeaders.put(name, value);
        }
    }

    public HttpProxyCredential getProxy() {
        return proxy;
    }

    /**
     * Closes expired and idle connections every minute on the given scheduler.
     */
    public void scheduleConnectionCleaner(IAgentScheduledExecutorService scheduler) {
        if (scheduler != null) {
            // The first run comes after 60 seconds, and each later run 60 seconds after the
            // previous one ends.
            scheduler.scheduleWithFixedDelay(new ConnectionCleanerTask(connectionManager), 60L, 60L, AgentTimeUnit.SECONDS);
        }
    }

    @Override
    public void authenticateHost(String host, int port, String realm, String userName, String password,
                                 boolean preemptive, boolean ntlm) {
        Credentials credentials;
        if (ntlm) {
            String domain = null;
            String user = userName;
            int slash = userName.indexOf('\\');
            if (slash > 0) {
                domain = userName.substring(0, slash);
                user = userName.substring(slash + 1);
            }
            credentials = new NTCredentials(user, password, null, domain);
        } else {
            credentials = new UsernamePasswordCredentials(userName, password);
        }
        // A negative port widens the scope to any port and a null realm to any realm; a later call
        // for the same scope replaces the earlier credentials.
        credentialsProvider.setCredentials(new AuthScope(host, port < 0 ? AuthScope.ANY_PORT : port,
                realm == null ? AuthScope.ANY_REALM : realm), credentials);
        // Preemptive basic auth is cached for both http and https on this host and port, so the
        // Authorization header goes with the first request instead of after a 401 challenge; NTLM
        // credentials are never cached this way.
        if (preemptive && !ntlm) {
            authCache.put(new HttpHost(host, port, "http"), new BasicScheme());
            authCache.put(new HttpHost(host, port, "https"), new BasicScheme());
        }
    }

    @Override
    public HttpExecutionResponse executeHttpOperation(HttpExecutionRequest request, ILogger logger) {
        // After shutdown, calls get an error response instead of reaching the closed client.
        if (shutdown) {
            return new HttpExecutionResponse(new IllegalStateException("http client is shut down"));
        }
        HttpRequestBase method;
        try {
            // Only an exact 'POST' makes a POST; any other method string is sent as a GET.
            if (HttpExecutionRequest.POST.equals(request.getMethod())) {
                HttpPost post = new HttpPost(request.getUrl());
                if (request.getBody() != null) {
                    // Without a content type the body goes as application/octet-stream; a POST
                    // with no body is sent with no entity.
                    ContentType type = request.getContentType() == null ? ContentType.APPLICATION_OCTET_STREAM
                            : ContentType.parse(request.getContentType());
                    post.setEntity(new ByteArrayEntity(request.getBody(), type));
                }
                method = post;
            } else {
                method = new HttpGet(request.getUrl());
            }
        } catch (RuntimeException e) {
            // A malformed URL or content type throws while the request is being built; it comes
            // back as an error response, so the method still does not throw.
            return new HttpExecutionResponse(e);
        }
        // Default headers are set first and the request's own headers after them; setHeader
        // replaces, so a request header of the same name overrides the default.
        synchronized (defaultHeaders) {
            for (Map.Entry<String, String> h : defaultHeaders.entrySet()) {
                method.setHeader(h.getKey(), h.getValue());
            }
        }
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            method.setHeader(h.getKey(), h.getValue());
        }
        // A new context on each call keeps per-call authentication state apart while all calls
        // share the client-wide auth cache.
        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(method, context);
            HttpEntity entity = response.getEntity();
            // Reads the whole entity into memory, which consumes it, so the connection can go back
            // to the pool when the response is closed.
            byte[] bytes = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            // Headers are flattened into a map; when a name repeats, the last value overwrites the
            // earlier ones.
            for (Header h : response.getAllHeaders()) {
                headers.put(h.getName(), h.getValue());
            }
            int status = response.getStatusLine().getStatusCode();
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug(request + " -> " + status + " (" + bytes.length + " bytes)");
            }
            // Every status, 4xx and 5xx included, gives a normal response; callers judge it with
            // isStatusNotOk.
            return new HttpExecutionResponse(status, response.getStatusLine().toString(), bytes, headers);
        } catch (Exception e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Http call " + request + " failed", e);
            }
            // Aborting drops this request's connection instead of leaving it half-read.
            method.abort();
            return new HttpExecutionResponse(e);
        } finally {
            // Runs on both paths, after the body was read, so a connection taken from the pool is
            // released.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ignore) {
                    // the connection goes back to the pool or is dropped either way
                }
            }
        }
    }

    @Override
    public void shutdown() {
        // The flag is set before the client is closed, so calls that start from now on return an
        // error response instead of using the closed client.
        shutdown = true;
        try {
            httpClient.close();
        } catch (Exception ignore) {
            // closing releases the pool; nothing to do if it fails
        }
        // Also shuts down the connection manager shared with the closed client, which closes the
        // connections in its pool.
        connectionManager.shutdown();
    }

    public boolean isShutdown() {
        return shutdown;
    }
}
