/*
 * Wraps one Apache HttpClient for fetching instance ids: each call sends a GET, accepts only
 * status 200 and returns the whole response body as a string. The builder applies one timeout
 * value to every phase of a request. The client is shared across resolvers and is closed once,
 * through close, after all requests are done.
 */
package com.fenvetra.ee.agent.cloud;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class HttpInstanceIdClient {

    private final CloseableHttpClient httpClient;

    HttpInstanceIdClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Returns the response body of a GET request to the given url.
     * Throws IOException if the request fails or the status is not 200.
     */
    public String getInstanceId(String url, IADLogger logger, Header[] headers) throws IOException{
        CloseableHttpResponse response = null;
        String awsInstanceId=null;
        HttpGet httpGet = new HttpGet(url);
        // Null means no headers; otherwise the array replaces any headers already set on the
        // request.
        if (headers != null) {
            httpGet.setHeaders(headers);
        }
        try {
            response = httpClient.execute(httpGet);
            // A 404, for example, becomes IOException "Failed : HTTP error code : 404", and the
            // body is never read.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
            }
            // EntityUtils.toString reads the body fully and decodes it with the entity's charset,
            // or ISO-8859-1 when none is given.
            awsInstanceId = EntityUtils.toString(response.getEntity());
        } catch (MalformedURLException e) {
            logger.debug("Malformed url: " + url, e);
            throw e;
        } catch (IOException e) {
            logger.debug("Unable to read from: " + url, e);
            throw e;
        } finally {
            try {
                // The response is null when execute threw. Close errors are only logged so that
                // they cannot replace the result or the original exception.
                if ( response != null ) {
                    response.close();
                }
            } catch (Exception e) {
                logger.debug("Error closing connection: " + url, e);
            }
        }
        return awsInstanceId;
    }


    public void close(IADLogger logger) {
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.warn("Failed to close http instance id client", e);
        }
    }

    public static final class HttpInstanceIdClientBuilder {
        private int timeoutInMilli;

        private HttpInstanceIdClientBuilder() {
        }

        static HttpInstanceIdClientBuilder aHttpInstanceIdClient() {
            return new HttpInstanceIdClientBuilder();
        }

        HttpInstanceIdClientBuilder withTimeoutMills(int timeoutMills) {
            this.timeoutInMilli = timeoutMills;
            return this;
        }

        public HttpInstanceIdClient build() {
            final RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(timeoutInMilli)
                    .setConnectionRequestTimeout(timeoutInMilli)
                    .setSocketTimeout(timeoutInMilli)
                    .build();

            return new HttpInstanceIdClient(HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig)
                    .build());
        }
    }
}
