/*
 * Sends the agent's HTTP and UDP traffic and keeps running counters plus per-purpose activity
 * records for that traffic. The genericHTTPRequest overloads all lead to the eleven-argument
 * version. It builds a request through the tenant API, adds identity, authorization and policy
 * headers, runs the call and treats only status 200 or 201 as success. Failures go through
 * createError, which fills the caller's error buffer and records the call. Activity records are
 * kept in networkActivityMap keyed by purpose, filled only while a diagnostics server is active,
 * and rendered as HTML by showNetworkActivity. A host:port table built at construction decides
 * which targets get a self signed certificate client.
 */
package com.cisco.argento.transport;

import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

public class NetworkUtilities {

    private final String SINGULARITY_USER = "singularity-agent";

    /**
     * Caps the request bytes quoted in a failure message, so a 2000 byte body contributes only its
     * first 500 bytes.
     */
    private static final int MAX_PAYLOAD_ON_ERROR = 500;
    /**
     * Request and response text kept per activity record is cut to this many characters, followed
     * by the TRUNCATED marker.
     */
    private static final int MAX_ACTIVITY_PAYLOAD_CAPTURE_SIZE = 10000;
    /**
     * A request longer than this only triggers a warning; it is still sent and recorded.
     */
    private static final int MAX_ACTIVITY_PAYLOAD_SENT_SIZE = 1000000;
    private static final String TRUNCATED = "----TRUNCATED-----";
    /**
     * A 200 or 201 response whose body contains this text is still counted as an error and
     * recorded under the code below.
     */
    private static final String INVALID_TOKEN = "Invalid Token";
    private static final int INVALID_TOKEN_ERROR_CODE = 401;

    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final HandlerUtils handlerUtils;
    private final AuthUtilities authUtilities;

    /**
     * Raw map used as a set of "host:port" keys; every value stored is an empty string, so only
     * the presence of a key matters.
     */
    private ConcurrentHashMap appDynamicsTestHostHash;

    /**
     * One record per purpose string; later calls with the same purpose reuse it and keep the url
     * and content type of the first call.
     */
    private final Map<String, NetworkActivity> networkActivityMap = new ConcurrentHashMap<String, NetworkActivity>();

    /**
     * Incremented before the call runs, so calls that later fail are included; calls blocked under
     * unit testing are not.
     */
    @Getter
    private long httpRequests;

    @Getter
    private long httpErrors;

    @Getter
    private String lastHttpError;

    @Getter
    private long httpRequestBytes;

    /**
     * Largest single request body length seen so far, in bytes.
     */
    @Getter
    private long httpRequestBytesMax;

    @Getter
    private long httpResponseBytes;

    public NetworkUtilities(EventUtils eventUtils, MTAgentTenantAPI mtAgentTenantAPI, HandlerUtils handlerUtils, AuthUtilities authUtilities) {
        this.eventUtils = eventUtils;
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.handlerUtils = handlerUtils;
        this.authUtilities = authUtilities;
        // The table must exist before any request looks up its target in it.
        setAppDynamicsTestHosts();
    }

    /**
     * Builds a new table; in production mode it stays empty unless addAppDynamicsTestURL is called
     * later. Blank policy entries are skipped.
     */
    private void setAppDynamicsTestHosts() {
        appDynamicsTestHostHash = new ConcurrentHashMap();
        // Test hosts (self signed certificates) are only registered outside production mode
        if (!mtAgentTenantAPI.enabledForProductionMode()) {
            addAppDynamicsTestURL("localhost:9000");
            addAppDynamicsTestURL("localhost:8090");
            for (String host : AgentPolicy.getAdditionalAppdynamicsTestHosts()) {
                if (host.trim().length() > 0) {
                    addAppDynamicsTestURL(host);
                }
            }
        }
    }

    /**
     * Normalizes a URL to the "host:port" key form; with no explicit port, a protocol starting
     * with "https" gets 443 and any other gets 80, so an https URL for host h becomes "h:443".
     */
    public String getFromURL(URL url) {
        int port = url.getPort();
        if (port < 0) {
            port = url.getProtocol().startsWith("https") ? 443 : 80;
        }
        return url.getHost() + ":" + Integer.toString(port);
    }

    public void addAppDynamicsTestURL(URL url) {
        addAppDynamicsTestURL(getFromURL(url));
    }

    /**
     * The string is stored as given, so it must match the getFromURL form to be found; adding the
     * same key again just overwrites it.
     */
    public void addAppDynamicsTestURL(String hostPort) {
        mtAgentTenantAPI.log("Any network calls to " + hostPort + " will use a self signed certificate...");
        appDynamicsTestHostHash.put(hostPort, "");
    }

    public boolean isAppDynamicsTestURL(URL url) {
        return isAppDynamicsTestURL(getFromURL(url));
    }

    /**
     * Exact string match, so "localhost:9000" does not match the same port written under another
     * host name.
     */
    public boolean isAppDynamicsTestURL(String hostPort) {
        return appDynamicsTestHostHash.get(hostPort) != null;
    }

    /**
     * Records one call's outcome; both payload strings are read with length() and so must be
     * non-null.
     */
    private void updateNetworkActivity(String purpose, String contentType, String url, long latency, boolean isError, int errorCode, String requestPayload, String responsePayload) {
        if (!mtAgentTenantAPI.isDiagnosticsServerActive()) {
            return;// No diagnostics server is active to show the activity - so don't take the trouble
        }
        // The first call for a purpose creates the record with that call's url and content type.
        NetworkActivity networkActivity = networkActivityMap.get(purpose);
        if (networkActivity == null) {
            networkActivity = new NetworkActivity(purpose, url, contentType);
            networkActivityMap.put(purpose, networkActivity);
        }

        // Warn on oversized transmissions; only a truncated copy of the payloads is kept
        if (requestPayload.length() > MAX_ACTIVITY_PAYLOAD_SENT_SIZE) {
            mtAgentTenantAPI.logWarning("Network transmission for " + purpose + " has exceeded maximum payload size: " + requestPayload.length());
        }

        // Size is taken before truncation, so the record reports the real request size.
        int origRequestPayloadSize = requestPayload.length();
        // A 15000-character payload is kept as its first 10000 characters plus the marker, while
        // the recorded size stays 15000.
        if (requestPayload.length() > MAX_ACTIVITY_PAYLOAD_CAPTURE_SIZE) {
            requestPayload = requestPayload.substring(0, MAX_ACTIVITY_PAYLOAD_CAPTURE_SIZE) + TRUNCATED;
        }
        if (responsePayload.length() > MAX_ACTIVITY_PAYLOAD_CAPTURE_SIZE) {
            responsePayload = responsePayload.substring(0, MAX_ACTIVITY_PAYLOAD_CAPTURE_SIZE) + TRUNCATED;
        }

        // The numeric code becomes the string key of the error count map, so success is passed as
        // "0".
        networkActivity.update(latency, isError, Long.toString(errorCode), requestPayload, responsePayload, origRequestPayloadSize);
    }

    /**
     * Whether a token is required comes from the policy flag for the management server being the
     * auth service; the call is never made under unit testing.
     */
    public byte[] genericHTTPRequest(boolean isSendEventUsingGzip, String target, String purpose, String type, String contentType, byte[] outBytes, StringBuilder errorBuffer) {
        return genericHTTPRequest(isSendEventUsingGzip, AgentPolicy.getPolicy().isManagementServerIsAuthService(), false, target, purpose, type, contentType, outBytes, errorBuffer);
    }

    /**
     * Sends msg as one datagram, using the platform default charset, to an address that may be a
     * host name; returns true if sent, or false after logging any exception.
     */
    public boolean genericUDPRequest(String address, int port, String msg, boolean eventLog) {
        try {
            // Event capture is off for this thread during the send and is turned back on in both
            // the success path and the error path.
            eventUtils.disableEventsForThread();
            if (mtAgentTenantAPI.isDebug()) {
                mtAgentTenantAPI.logDebug(">>> Sending genericUDPRequest payload " + msg + " to address " + address + ":" + port);
            }

            DatagramSocket socket = new DatagramSocket();
            InetAddress group = InetAddress.getByName(address);
            byte[] buf = msg.getBytes();
            DatagramPacket packet;
            packet = new DatagramPacket(buf, buf.length, group, port);
            socket.send(packet);
            socket.close();
            eventUtils.enableEventsForThread();

            if (eventLog) {
                mtAgentTenantAPI.log("Beacon was sent to " + address + ":" + port + "  Header: " + msg);
            }
            return true;
        } catch (Exception e) {
            mtAgentTenantAPI.logError("Error sending beacon: " + e);
            eventUtils.enableEventsForThread();
            return false;
        }
    }

    /**
     * Each record's toString already starts with "<br>", so the extra one here leaves a blank line
     * between records; order follows the map's iteration.
     */
    public String showNetworkActivity() {
        StringBuilder sbuf = new StringBuilder();
        for (NetworkActivity networkActivity : networkActivityMap.values()) {
            sbuf.append("<br>" + networkActivity);
        }
        return sbuf.toString();
    }

    /**
     * Passes null credentials, so the non-token path falls back to the account basic-auth
     * credentials.
     */
    public byte[] genericHTTPRequest(boolean isSendEventUsingGzip, boolean mustHaveValidToken, boolean makeCallForUT,
                                     String target, String purpose, String type, String contentType, byte[] outBytes, StringBuilder errorBuffer) {
        return genericHTTPRequest(isSendEventUsingGzip, mustHaveValidToken, makeCallForUT, target, purpose, type, contentType, null, null, outBytes, errorBuffer);
    }

    /**
     * Returns the response body on 200 or 201, or null after appending a reason to errorBuffer,
     * which must be non-null; an invalid-token body still returns its bytes but also appends an
     * error.
     */
    public byte[] genericHTTPRequest(boolean isSendEventUsingGzip, boolean mustHaveValidToken, boolean makeCallForUT,
                                     String target, String purpose, String type, String contentType, String user, String pass, byte[] outBytes, StringBuilder errorBuffer) {
        // Returns before any counter changes, leaving this explanation in the caller's buffer
        // instead of an error.
        if (mtAgentTenantAPI.isUnitTesting() && !makeCallForUT) {
            errorBuffer.append("HTTP Rest calls not allowed during Unit Testing - this is NOT an error...it's by design...");
            return null;
        }

        httpRequests++;
        long startStamp = System.currentTimeMillis();
        boolean isJSON = type.endsWith("json");

        eventUtils.disableEventsForThread();

        int statusCode = 0;
        byte[] responseBytes = null;
        String payload = null;

        if (mtAgentTenantAPI.isDebug()) {
            // The string is built only when debug logging will print it; it uses the default
            // charset.
            payload = new String(outBytes);// only create this string if it will be logged
            mtAgentTenantAPI.logDebug(">>> Sending genericHTTPRequest (" + purpose + ") payload " + payload + " to URL " + target);
        }

        Object response = null;
        try {

            // Target must parse as a URL; a malformed one throws into the catch below and is
            // reported like any failed call.
            boolean useSelfSignedCert = isAppDynamicsTestURL(new URL(target));
            // Only the exact purpose "Authentication" may proceed without a token, and it never
            // gets a Bearer header.
            boolean isAuthServiceRequest = purpose.equals("Authentication");

            Object client = mtAgentTenantAPI.getClient(isSendEventUsingGzip, useSelfSignedCert, purpose, target.startsWith("https://"), target);

            Object requestObject = mtAgentTenantAPI.getRequestObject(isSendEventUsingGzip, type, target, contentType, outBytes);

            mtAgentTenantAPI.addHeader(requestObject, "User-Agent", "Argento: " + mtAgentTenantAPI.getVersion() + " (Java)");

            // Set the Node UUID and other Node Names here
            mtAgentTenantAPI.addHeader(requestObject, "appdynamics-agent-nodeUUID", BootstrapLoadHandler.getNodeUUID());
            mtAgentTenantAPI.addHeader(requestObject, "appdynamics-agent-nodeName", BootstrapLoadHandler.getAppdNodeName());
            mtAgentTenantAPI.addHeader(requestObject, "appdynamics-agent-tierName", BootstrapLoadHandler.getAppdTierName());
            mtAgentTenantAPI.addHeader(requestObject, "appdynamics-agent-applicationName", BootstrapLoadHandler.getAppdAppName());

            // Account headers
            mtAgentTenantAPI.addHeader(requestObject, "appdynamics-agent-accountAccessKey", BootstrapLoadHandler.getAppdAccountAccessKey());
            mtAgentTenantAPI.addHeader(requestObject, "appdynamics-agent-accountName", BootstrapLoadHandler.getAppdAccountName());

            // Bearer auth applies only when a token is required and the policy is not on-prem
            // basic; under unit testing this branch adds no Authorization header at all.
            if (!AgentPolicy.isOnPremDoBasic() && mustHaveValidToken) {

                String authToken = authUtilities.getCurrentAccessToken();

                if (!mtAgentTenantAPI.isUnitTesting()) {
                    if (authToken == null && !isAuthServiceRequest) {
                        throw new Exception("No Auth Service token exists for " + purpose + " , Auth Service location is " + target);
                    }
                    if (!isAuthServiceRequest) {
                        mtAgentTenantAPI.addHeader(requestObject, "Authorization", "Bearer " + authUtilities.getCurrentAccessToken());
                    }
                }
            } else {

                if (user != null) {// explicit credentials use the basic auth scheme
                    mtAgentTenantAPI.addHeader(requestObject, "Authorization", mtAgentTenantAPI.createBasicAuthenticationHeaderValue(user, pass));
                } else {
                    // Fallback credentials: the user is the prefix constant plus "@" plus the
                    // account name, and the password is the account access key.
                    mtAgentTenantAPI.addHeader(requestObject, "Authorization", mtAgentTenantAPI.createBasicAuthenticationHeaderValue(SINGULARITY_USER + "@" + BootstrapLoadHandler.getAppdAccountName(), BootstrapLoadHandler.getAppdAccountAccessKey()));
                }
            }

            // Policy headers are added after the built-in ones, on every request.
            if (AgentPolicy.getPolicy().getHeaderMap() != null) {

                for (String header : AgentPolicy.getPolicy().getHeaderMap().keySet()) {
                    mtAgentTenantAPI.addHeader(requestObject, header, AgentPolicy.getPolicy().getHeaderMap().get(header));
                }
            }

            // Counted before execution, so the bytes of requests that fail in transport are still
            // included.
            httpRequestBytes += outBytes.length;
            if (outBytes.length > httpRequestBytesMax) {
                httpRequestBytesMax = outBytes.length;
            }

            response = mtAgentTenantAPI.executeCall(client, requestObject);
            statusCode = mtAgentTenantAPI.getResponseCode(response);

            // Only these two codes succeed; 204 or 302, for example, go to the failure path.
            boolean isGoodResponse = statusCode == 201 || statusCode == 200;
            responseBytes = mtAgentTenantAPI.getResponseBytes(response);

            if (responseBytes != null) {
                httpResponseBytes += responseBytes.length;
            }

            if (!isGoodResponse) {
                // A 2000 byte body contributes only its first 500 bytes to the message below.
                int max = Math.min(MAX_PAYLOAD_ON_ERROR, outBytes.length);
                String payloadSnippet = new String(outBytes, 0, max);
                throw new Exception("Argento web service request failed to " + target + " for " +
                        purpose + " @ " + new Date().toString() + ": " + new String(responseBytes) + ",  HTTP Code is: " + statusCode + ", request Payload starts with: " + payloadSnippet);
            }
            eventUtils.enableEventsForThread();

            // Successes are recorded only outside production, while failures are recorded through
            // createError in any mode, subject to the diagnostics check.
            if (!mtAgentTenantAPI.isProduction()) {
                updateNetworkActivity(purpose,
                        contentType,
                        target,
                        System.currentTimeMillis() - startStamp,
                        false,
                        0,
                        new String(outBytes),
                        responseBytes != null ? new String(responseBytes) : "");
            }

            if (response != null) {

                // The body is decoded with the default charset and searched for the invalid-token
                // text; a match counts as an error with code 401 even though the status was good.
                if (responseBytes != null && new String(responseBytes).contains(INVALID_TOKEN)) {
                    httpErrors++;
                    lastHttpError = INVALID_TOKEN + " coming back from Agent Proxy on transmission";
                    createError(new Exception(INVALID_TOKEN + " coming back from Agent Proxy on transmission"),
                            INVALID_TOKEN_ERROR_CODE,
                            responseBytes,
                            errorBuffer,
                            purpose,
                            contentType,
                            target,
                            startStamp,
                            outBytes);
                }
                // Closed only after the body has been read into responseBytes.
                mtAgentTenantAPI.closeResponse(response);
            }
        } catch (Exception e) {
            // Reached for a bad status, a missing token, a malformed URL or a transport exception;
            // statusCode is still 0 if the failure came before a response.
            httpErrors++;
            lastHttpError = e.toString();
            eventUtils.enableEventsForThread();

            createError(e,
                    statusCode,
                    responseBytes,
                    errorBuffer,
                    purpose,
                    contentType,
                    target,
                    startStamp,
                    outBytes);

            // A response exists here only if the failure came after executeCall, so it still has
            // to be closed.
            if (response != null) {
                mtAgentTenantAPI.closeResponse(response);
            }

            // Every failure returns null; the reason is in errorBuffer and lastHttpError.
            return null;
        }
        return responseBytes;
    }

    /**
     * The tenant API builds the message from the exception, the status and the body, or "No
     * Response"; the same message is stored as the activity's response payload.
     */
    private void createError(Exception e, int statusCode, byte[] responseBytes, StringBuilder errorBuffer, String purpose, String contentType, String target, long startStamp, byte[] outBytes) {
        String errorMsg = mtAgentTenantAPI.createErrorMessage(e, statusCode, responseBytes != null ? new String(responseBytes) : "No Response");
        errorBuffer.append(errorMsg);
        updateNetworkActivity(purpose, contentType, target, System.currentTimeMillis() - startStamp, true, statusCode, new String(outBytes), errorMsg);
    }

    /**
     * Inner class, so records can reach mtAgentTenantAPI for warnings and the unit-testing check;
     * counters are plain fields.
     */
    class NetworkActivity {

        final String purpose;
        final String contentType;
        final String url;
        long calls;
        long errors;
        /**
         * latency is a running total in milliseconds; the average is derived in toString.
         */
        long latency, maxLatency;
        long maxRequestPayload;

        int lastRequestPayloadSize;
        String lastRequestPayload;
        String lastResponsePayload;

        String lastRequestErrorPayload;
        String lastResponseErrorPayload;

        /**
         * Counts of errors per status code string, with 0 standing for failures that had no
         * response.
         */
        Map<String, AtomicLong> errorCodeMap = new ConcurrentHashMap<>();

        NetworkActivity(String purpose, String url, String contentType) {
            this.purpose = purpose;
            this.url = url;
            this.contentType = contentType;
        }

        /**
         * Two calls taking 100 and 300 ms leave calls at 2, latency at 400 and maxLatency at 300,
         * so the average shown is 200 ms.
         */
        void update(long latency, boolean isError, String errorCode, String requestPayload, String responsePayload, int requestPayloadSize) {
            calls++;
            this.latency += latency;

            if (latency > this.maxLatency) {
                maxLatency = latency;
            }

            this.lastRequestPayload = requestPayload;
            this.lastResponsePayload = responsePayload;

            this.lastRequestPayloadSize = requestPayloadSize;
            // The warning fires only when a new maximum exceeds the policy threshold, so it
            // repeats only when an even larger payload arrives.
            if (requestPayloadSize > this.maxRequestPayload) {
                maxRequestPayload = requestPayloadSize;

                // give a warning that request payload is potentially too large
                if (maxRequestPayload > AgentPolicy.getPolicy().getAlertOnHttpPostSize()) {
                    mtAgentTenantAPI.logWarning("The request payload for this request (" + purpose +
                            ") is large enough to cause HTTP 413 errors from some network infrastructure...");
                }
            }

            // Error payloads are kept in their own fields, so a later success does not overwrite
            // them.
            if (isError) {
                errors++;
                lastRequestErrorPayload = requestPayload;
                lastResponseErrorPayload = responsePayload;

                AtomicLong count = errorCodeMap.get(errorCode);
                if (count == null) {
                    count = new AtomicLong();
                    errorCodeMap.put(errorCode, count);
                }
                count.incrementAndGet();
            }
        }

        @Override
        public String toString() {
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("<br>Purpose: " + purpose);
            sbuf.append("<br>Url: " + url);
            sbuf.append("<br>Content Type: " + contentType);
            sbuf.append("<br>Calls: " + calls);
            sbuf.append("<br>Errors: " + errors);
            // Integer division, so 401 ms over 2 calls shows 200; zero calls show 0 instead of
            // dividing by zero.
            sbuf.append("<br>Avg Latency: " + ((calls > 0 ? latency / calls : 0)) + " ms");
            sbuf.append("<br>Max Latency: " + maxLatency + " ms");
            sbuf.append("<br>Last Request Size: " + lastRequestPayloadSize + " bytes");
            sbuf.append("<br>Largest Request Size: " + maxRequestPayload + " bytes");
            // The last response is left out of the output while unit testing.
            if (!mtAgentTenantAPI.isUnitTesting()) {// the last response is not shown under unit testing
                sbuf.append("<br>Last Response: " + lastResponsePayload);
            }
            sbuf.append("<br>Last Error Request: " + lastRequestErrorPayload);
            sbuf.append("<br>Last Error Response: " + lastResponseErrorPayload);
            for (String errorCode : errorCodeMap.keySet()) {
                sbuf.append("<br>Error Code " + errorCode + ": " + errorCodeMap.get(errorCode).get() + " errors");
            }
            // The last request, which can run up to 10000 characters plus the marker, comes at the
            // end of the block.
            sbuf.append("<br>Last Request: " + lastRequestPayload);
            return sbuf.toString();
        }
    }
}
