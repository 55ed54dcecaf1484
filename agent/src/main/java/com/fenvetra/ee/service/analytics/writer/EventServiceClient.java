/*
 * Wraps an Apache HttpClient configured from SinkParameters for sending requests to the events
 * service. The constructor builds everything once: a TLSv1.2 SSL context from the agent trust
 * store, a socket-factory registry, a connection pool limited to one connection, matching connect
 * and socket timeouts, and optional proxy settings with credentials. Callers then send requests
 * through execute(), which reuses one HttpClientContext for every call, and call close() to
 * release the client and its pool.
 */
package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.writer.security.AlwaysValidateStrategy;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public class EventServiceClient implements Closeable {

    private static final IADLogger LOGGER =
        ADLoggerFactory.getLogger(EventServiceClient.class.getName());

    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String TLS_PROTOCOL = "TLSv1.2";

    private final CloseableHttpClient httpClient;
    /**
     * One context is shared by all calls, so any state the client stores in it, such as
     * authentication details, carries over between requests.
     */
    private final HttpClientContext httpClientContext = HttpClientContext.create();

    EventServiceClient(SinkParameters sinkParameters) {
        this.httpClient = createHttpClient(sinkParameters);
    }

    private CloseableHttpClient createHttpClient(SinkParameters sinkParameters) {
        SSLContext sslContext = buildSSLContext(sinkParameters.getAgentTrustStore(),sinkParameters.isForceSSLCertValidation());
        Registry<ConnectionSocketFactory> registry = buildRegistry(sslContext);
        PoolingHttpClientConnectionManager connectionManager = getConnectionManager(registry);
        RequestConfig requestConfig = getRequestConfig(sinkParameters.getConnectionTimeoutMillis());
        // The same timeout value is used here as the socket read timeout and in the request config
        // as both the connect timeout and the socket timeout.
        SocketConfig socketConfig = SocketConfig.custom().setSoReuseAddress(true)
                .setSoTimeout(sinkParameters.getConnectionTimeoutMillis()).build();
        HttpClientBuilder builder = HttpClients.custom();
        addProxyConfig(sinkParameters, builder);
        // Because a connection manager is supplied explicitly, its registry decides which schemes
        // can connect; retries are disabled so a failed send goes back to the caller instead of
        // being repeated by the client.
        return builder.setSSLContext(sslContext).
                setDefaultSocketConfig(socketConfig).
                setDefaultRequestConfig(requestConfig).
                setConnectionManager(connectionManager).
                disableAutomaticRetries().build();
    }

    private void addProxyConfig(SinkParameters sinkParameters, HttpClientBuilder builder) {
        String proxyHost = sinkParameters.getEventServiceProxyHost();
        int proxyPort = sinkParameters.getEventServiceProxyPort();
        HttpHost proxy = getProxyHost(proxyHost, proxyPort);
        if (proxy != null) {
            builder.setProxy(proxy);
            String proxyUserName = sinkParameters.getEventServiceProxyUser();
            String proxyPassword = sinkParameters.getEventServiceProxyPassword();
            // Proxy authentication is added only when both user name and password are non-empty,
            // and the credentials are scoped to the proxy's host and port.
            if (StringOperations.isNotEmpty(proxyUserName) && StringOperations.isNotEmpty(proxyPassword)) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                Credentials credentials = new UsernamePasswordCredentials(proxyUserName, proxyPassword);
                credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), credentials);
                builder.setDefaultCredentialsProvider(credsProvider);
            }
        }
    }

    private HttpHost getProxyHost(String proxyHost, int proxyPort) {
        HttpHost proxy = null;
        // An empty host means no proxy, and the port is then ignored.
        if (StringOperations.isNotEmpty(proxyHost)) {
            proxy = new HttpHost(proxyHost, proxyPort);
        }
        return proxy;
    }

    private static SSLContext buildSSLContext(KeyStore customTrustStore,boolean forceSSLCertValidation) {
        SSLContext sslContext = null;
        TrustStrategy trustStrategy = null;
        // Without forced validation the strategy stays null, so the builder relies only on the
        // trust managers built from the given trust store.
        if(forceSSLCertValidation){
            trustStrategy = new AlwaysValidateStrategy();
        }
        try {
            sslContext = new SSLContextBuilder().setProtocol(TLS_PROTOCOL)
                    .loadTrustMaterial(customTrustStore, trustStrategy).build();
        } catch (GeneralSecurityException gse) {
            // On failure this returns null, which leaves https unregistered below, so only plain
            // http connections can be made.
            LOGGER.info("Unable to build SSLContext.", gse);
        }
        return sslContext;
    }

    private static Registry<ConnectionSocketFactory> buildRegistry(SSLContext sslContext) {
        RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.create();
        builder.register(HTTP_SCHEME, PlainConnectionSocketFactory.getSocketFactory());
        if (sslContext != null) {
            SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext);
            builder.register(HTTPS_SCHEME, sslConnectionSocketFactory);
        }
        return builder.build();
    }

    private PoolingHttpClientConnectionManager getConnectionManager(Registry<ConnectionSocketFactory> registry) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        // With one connection in total and per route, requests go out one at a time; a second
        // caller waits for the single pooled connection.
        connectionManager.setMaxTotal(1);
        connectionManager.setDefaultMaxPerRoute(1);
        return connectionManager;
    }

    private static RequestConfig getRequestConfig(int connectionTimeoutMillis) {
        return RequestConfig.custom().setSocketTimeout(connectionTimeoutMillis)
                .setConnectTimeout(connectionTimeoutMillis).build();
    }

    /**
     * The caller must close the returned response; with a pool of one, an unclosed response keeps
     * the only connection leased and later requests wait for it.
     */
    public CloseableHttpResponse execute(HttpRequestBase httpMessage) throws IOException {
        CloseableHttpResponse response = httpClient.execute(httpMessage, httpClientContext);
        return response;
    }

    @Override
    public void close() {
        if (httpClient != null) {
            try {
                // Closing the client also shuts down its connection manager; an IOException is
                // logged and not rethrown.
                httpClient.close();
            } catch (IOException e) {
                LOGGER.warn("Error occurred while closing HTTP connection", e);
            }
        }
    }
}
