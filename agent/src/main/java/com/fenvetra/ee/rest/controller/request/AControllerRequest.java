package com.fenvetra.ee.rest.controller.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenvetra.ee.agent.AgentAccountInfoStore;
import com.fenvetra.ee.agent.resolver.ControllerInfo;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.RESTRequestTrackingManager;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentRequest;
import com.fenvetra.ee.util.httpclient.HttpExecutionRequest;
import com.fenvetra.ee.util.httpclient.HttpExecutionResponse;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.keystore.AsymmetricKeysStoreWrapper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every agent-to-controller request.
 * <p>
 * Wire format (ours): the agent POSTs a JSON object to
 * {@code http[s]://<controller-host>:<port>/controller/instance/<machine-id>/<request path>};
 * the object holds the request's fields by name. The controller answers with a JSON object
 * holding {@code status} ("success" or "failure"), an optional {@code statusMessage},
 * {@code contextualLoggingEnabled}, an optional {@code piggyBackObject} and the response fields
 * by name. A request object is built either to be filled and sent (host, port, machine id) or
 * from the controller's answer (then the getters read the answer).
 */
public abstract class AControllerRequest implements IAppAgentRequest {

    public static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
    public static final String BASE_PATH = "/controller/instance/";
    public static final String HEADER_REQUEST_TYPE = "X-Agent-Request";

    public static final String FIELD_STATUS = "status";
    public static final String FIELD_STATUS_MESSAGE = "statusMessage";
    public static final String FIELD_CONTEXTUAL_LOGGING = "contextualLoggingEnabled";
    public static final String FIELD_PIGGYBACK = "piggyBackObject";
    public static final String FIELD_COMPONENT_NODE_ID = "componentNodeId";
    public static final String STATUS_SUCCESS = "success";

    /**
     * Also the connect timeout of the fallback client that getHttpClientWrapper builds lazily.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 30000;

    /**
     * Reads and writes plain objects by their fields, so the controller data objects need no
     * annotations; unknown names in an answer are skipped.
     */
    protected static final ObjectMapper MAPPER = createMapper();

    /**
     * Volatile for the lazy double-checked set-up in getHttpClientWrapper. The client is replaced
     * under the class lock in setHttpClientWrapper.
     */
    private static volatile SimpleHttpClientWrapper httpClientWrapper;
    private static volatile boolean sslEnabled;

    protected final ILogger logger;
    protected final String controllerHost;
    protected final int controllerPort;
    protected final String machineId;

    /** Fields of the request to send, or the answer's fields once read (by name). */
    private Map<String, Object> payload = new LinkedHashMap<String, Object>();

    /** The controller's answer, null for a request to send. */
    private final JsonNode responseNode;
    /**
     * For a request to send, these keep fixed defaults: not successful, no message, no logging, no
     * piggyback.
     */
    private final boolean statusSuccess;
    private final String statusMessage;
    private final boolean contextualLoggingEnabled;
    private final ResponsePiggyBackObject piggyBackObject;

    /**
     * A request to fill and send to the controller.
     */
    protected AControllerRequest(ILogger logger, String controllerHost, int controllerPort, String machineId) {
        this.logger = logger;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.machineId = machineId;
        this.responseNode = null;
        this.statusSuccess = false;
        this.statusMessage = null;
        this.contextualLoggingEnabled = false;
        this.piggyBackObject = null;
    }

    /**
     * The controller's answer to a request.
     *
     * @throws ResponseReadException if there is no answer or it is not a JSON object
     */
    protected AControllerRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        // A null response reaches readAnswer as a null body and fails as empty.
        this(response == null ? null : response.getResponseBody(), logger);
    }

    /**
     * The controller's answer given as its body text.
     *
     * @throws ResponseReadException if the body is empty or not a JSON object
     */
    protected AControllerRequest(String responseBody, ILogger logger) throws ResponseReadException {
        this(logger, readAnswer(responseBody, null));
    }

    /**
     * The controller's answer, for the kinds whose callers take no read error: an answer that
     * cannot be read gives an object with a failure status and the reason as its message.
     */
    protected AControllerRequest(ILogger logger, IHttpExecutionResponse response) {
        this(logger, readAnswerLeniently(response == null ? null : response.getResponseBody()));
    }

    private AControllerRequest(ILogger logger, JsonNode node) {
        this.logger = logger;
        this.controllerHost = null;
        // A null host and port -1 mark an answer; sendRequest refuses to send when the host is
        // null.
        this.controllerPort = -1;
        this.machineId = null;
        this.responseNode = node;
        // A missing status counts as success. "success" and "ok" are accepted in any case, so
        // {"status":"OK"} succeeds and {"status":"failure"} does not.
        String status = node.path(FIELD_STATUS).asText(STATUS_SUCCESS);
        this.statusSuccess = STATUS_SUCCESS.equalsIgnoreCase(status) || "ok".equalsIgnoreCase(status);
        // A JSON null gives a null message, not the text "null".
        this.statusMessage = node.hasNonNull(FIELD_STATUS_MESSAGE) ? node.get(FIELD_STATUS_MESSAGE).asText() : null;
        // A missing field gives false.
        this.contextualLoggingEnabled = node.path(FIELD_CONTEXTUAL_LOGGING).asBoolean(false);
        // A piggyback that cannot be read gives null; the rest of the answer is still read.
        this.piggyBackObject = convert(node.get(FIELD_PIGGYBACK), ResponsePiggyBackObject.class);
        // The whole answer, status fields included, becomes the payload. If it cannot be
        // converted, the payload is empty.
        Map<String, Object> read = convert(node, new TypeReference<LinkedHashMap<String, Object>>() { });
        this.payload = read != null ? read : new LinkedHashMap<String, Object>();
    }

    private static JsonNode readAnswer(String responseBody, String unused) throws ResponseReadException {
        // A body of only whitespace counts as empty.
        if (responseBody == null || responseBody.trim().length() == 0) {
            throw new ResponseReadException("Empty response from controller");
        }
        JsonNode node;
        try {
            node = MAPPER.readTree(responseBody);
        } catch (Exception e) {
            // The body in the message is cut to 4000 characters by abbreviate.
            throw new ResponseReadException("Controller response is not JSON: " + abbreviate(responseBody), e);
        }
        // A JSON array or a bare value is refused, because the fields are read by name.
        if (node == null || !node.isObject()) {
            throw new ResponseReadException("Controller response is not a JSON object: " + abbreviate(responseBody));
        }
        return node;
    }

    private static JsonNode readAnswerLeniently(String responseBody) {
        try {
            return readAnswer(responseBody, null);
        } catch (ResponseReadException e) {
            ObjectNode failed = MAPPER.createObjectNode();
            failed.put(FIELD_STATUS, "failure");
            failed.put(FIELD_STATUS_MESSAGE, e.getMessage());
            return failed;
        }
    }

    // ---------------------------------------------------------------- set up of the shared client

    /**
     * Builds the http client all controller requests share, from the controller settings: TLS
     * with the given trust store (and the client key store for mutual TLS), timeouts, and a task
     * on the scheduler that closes idle connections.
     */
    public static void setupHttpClientWrapper(ControllerInfo controllerInfo, ILogger logger, boolean saasAccount,
                                              KeyStore trustStore, IAgentScheduledExecutorService scheduler,
                                              AsymmetricKeysStoreWrapper asymmetricKeysStore) {
        KeyStore clientKeys = null;
        char[] clientKeyPassword = null;
        // With no key store, no client certificate is offered.
        if (asymmetricKeysStore != null) {
            clientKeys = asymmetricKeysStore.getKeyStore();
            String password = asymmetricKeysStore.getKeyPassword();
            // A null password stays null.
            clientKeyPassword = password == null ? null : password.toCharArray();
        }
        SimpleHttpClientWrapper wrapper = new SimpleHttpClientWrapper(DEFAULT_CONNECT_TIMEOUT_MILLIS,
                SimpleHttpClientWrapper.DEFAULT_SOCKET_TIMEOUT_MILLIS, trustStore, clientKeys, clientKeyPassword,
                null, controllerInfo.getValidation(), logger);
        // The idle-connection cleaner runs on the caller's scheduler, not on one of the client's
        // own.
        wrapper.scheduleConnectionCleaner(scheduler);
        if (saasAccount) {
            wrapper.addDefaultHeader("X-Agent-Account-Type", "saas");
        }
        AgentAccountInfoStore accounts = AgentAccountInfoStore.getInstance();
        if (accounts.isAccountSpecified()) {
            wrapper.addDefaultHeader("Authorization", basicAuthorization(accounts.getAccountName(), accounts.getAccountAccessKey()));
        }
        logger.info("Controller requests use " + (controllerInfo.isSslEnabled() ? "https" : "http") + " to "
                + controllerInfo.getControllerHostName() + ":" + controllerInfo.getControllerPort());
        // The client is installed only after it is fully configured, so requests keep the previous
        // client until then.
        setHttpClientWrapper(wrapper, controllerInfo.isSslEnabled());
    }

    /**
     * Installs the client the requests use; the previous one is shut down.
     */
    public static synchronized void setHttpClientWrapper(SimpleHttpClientWrapper wrapper, boolean ssl) {
        SimpleHttpClientWrapper old = httpClientWrapper;
        httpClientWrapper = wrapper;
        sslEnabled = ssl;
        // Installing the same client again does not shut it down.
        if (old != null && old != wrapper) {
            old.shutdown();
        }
    }

    /**
     * Adds account credentials (basic authentication) to every controller request.
     */
    public static void setAccountCredentials(String accountName, String accessKey) {
        if (accountName == null || accessKey == null) {
            return;
        }
        // Applies to the client that is current at call time; a client installed later does not
        // get this header from here.
        getHttpClientWrapper().addDefaultHeader("Authorization", basicAuthorization(accountName, accessKey));
    }

    private static String basicAuthorization(String accountName, String accessKey) {
        String token = Base64.getEncoder().encodeToString(
                (accountName + ":" + (accessKey == null ? "" : accessKey)).getBytes(StandardCharsets.UTF_8));
        return "Basic " + token;
    }

    public static SimpleHttpClientWrapper getHttpClientWrapper() {
        SimpleHttpClientWrapper wrapper = httpClientWrapper;
        // With no set-up done, a plain client with only the connect timeout is created once. It
        // has no trust or key stores, and sslEnabled stays false.
        if (wrapper == null) {
            synchronized (AControllerRequest.class) {
                if (httpClientWrapper == null) {
                    httpClientWrapper = new SimpleHttpClientWrapper(DEFAULT_CONNECT_TIMEOUT_MILLIS);
                }
                wrapper = httpClientWrapper;
            }
        }
        return wrapper;
    }

    public static boolean isSslEnabled() {
        return sslEnabled;
    }

    // ---------------------------------------------------------------- sending

    /**
     * The last part of the URL naming this request kind, e.g. {@code config}.
     */
    protected abstract String getRequestPath();

    public String getRequestUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(sslEnabled ? "https://" : "http://").append(controllerHost).append(':').append(controllerPort)
                .append(BASE_PATH).append(machineId == null ? "0" : machineId).append('/').append(getRequestPath());
        return sb.toString();
    }

    /**
     * The body to send; JSON of the request fields unless a subclass sends something else.
     */
    protected byte[] getRequestBody() {
        return toJson(payload).getBytes(StandardCharsets.UTF_8);
    }

    protected String getRequestContentType() {
        return CONTENT_TYPE_JSON;
    }

    @Override
    public IHttpExecutionResponse sendRequest() {
        // An answer object cannot be sent; the error comes back as a response instead of being
        // thrown.
        if (controllerHost == null) {
            return new HttpExecutionResponse(new IllegalStateException(
                    getClass().getSimpleName() + " was read from a response and cannot be sent"));
        }
        // Started before the body is built, so the reported time includes serialising the body and
        // the HTTP exchange.
        long start = System.nanoTime();
        byte[] body;
        try {
            body = getRequestBody();
        } catch (RuntimeException e) {
            logger.error("Could not build the body of " + getClass().getSimpleName(), e);
            return new HttpExecutionResponse(e);
        }
        HttpExecutionRequest request = new HttpExecutionRequest(getRequestUrl());
        request.setBody(body, getRequestContentType());
        request.addHeader(HEADER_REQUEST_TYPE, getClass().getSimpleName());
        request.addHeader("Accept", "application/json");
        // The client is fetched on every send, so a newly installed client takes effect at once.
        HttpExecutionResponse response = getHttpClientWrapper().executeHttpOperation(request, logger);
        if (RESTRequestTrackingManager.restRequestTrackingEnabled()) {
            // The byte count is the encoded body length in bytes, not characters.
            RESTRequestTrackingManager.reportSendRequest(getClass(), start, System.nanoTime(), body.length);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Sent " + getClass().getSimpleName() + " to " + request.getUrl() + ": " + response);
        }
        return response;
    }

    // ---------------------------------------------------------------- request fields

    protected void put(String name, Object value) {
        // A null value removes the field, so it is left out of the JSON rather than sent as null.
        if (value == null) {
            payload.remove(name);
        } else {
            payload.put(name, value);
        }
    }

    protected Object getRaw(String name) {
        return payload.get(name);
    }

    /**
     * Reads a field of the answer (or a field set on the request) as the given type; null when
     * it is absent or does not fit the type.
     */
    protected <T> T get(String name, Class<T> type) {
        Object value = payload.get(name);
        // An absent field or a value already of the type is returned as it is, with no conversion.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        try {
            // Converts between forms, e.g. a small JSON number read into the map as Integer is
            // returned as Long for getLong.
            return MAPPER.convertValue(value, type);
        } catch (RuntimeException e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Could not read field [" + name + "] as " + type.getSimpleName(), e);
            }
            return null;
        }
    }

    /**
     * Reads a field as a generic type (a list, a map, ...); null when absent or not of that form.
     */
    protected <T> T get(String name, TypeReference<T> type) {
        Object value = payload.get(name);
        if (value == null) {
            return null;
        }
        try {
            return MAPPER.convertValue(value, type);
        } catch (RuntimeException e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Could not read field [" + name + "] as " + type.getType(), e);
            }
            return null;
        }
    }

    protected long getLong(String name, long defaultValue) {
        // An absent field or one that cannot be converted gives the default.
        Long value = get(name, Long.class);
        return value == null ? defaultValue : value.longValue();
    }

    protected int getInt(String name, int defaultValue) {
        Integer value = get(name, Integer.class);
        return value == null ? defaultValue : value.intValue();
    }

    protected boolean getBoolean(String name, boolean defaultValue) {
        Boolean value = get(name, Boolean.class);
        return value == null ? defaultValue : value.booleanValue();
    }

    protected String getString(String name) {
        return get(name, String.class);
    }

    /**
     * True when this object holds an answer of the controller.
     */
    public boolean isResponse() {
        return responseNode != null;
    }

    /**
     * The request's (or answer's) fields by name; the map itself, changes show in what is sent.
     */
    public Map<String, Object> getPayload() {
        return payload;
    }

    /**
     * Replaces every field of the request with the given ones.
     */
    public void setPayload(Map<String, Object> newPayload) {
        // The given map is used directly, not copied; later changes to it show in what is sent.
        payload = newPayload == null ? new LinkedHashMap<String, Object>() : newPayload;
    }

    @Override
    public void setComponentNodeId(String componentNodeId) {
        put(FIELD_COMPONENT_NODE_ID, componentNodeId);
    }

    public String getComponentNodeIdString() {
        return getString(FIELD_COMPONENT_NODE_ID);
    }

    // ---------------------------------------------------------------- answer

    @Override
    public boolean isStatusSuccess() {
        return statusSuccess;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public boolean isContextualLoggingEnabled() {
        return contextualLoggingEnabled;
    }

    @Override
    public ResponsePiggyBackObject getPiggyBackObject() {
        return piggyBackObject;
    }

    protected JsonNode getResponseNode() {
        return responseNode;
    }

    @Override
    public String toStringPayload() {
        // An answer is shown as the controller sent it, a request as its fields; both are cut to
        // 4000 characters.
        return responseNode != null ? abbreviate(responseNode.toString()) : abbreviate(toJson(payload));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (responseNode != null ? " response " : " request ") + toStringPayload();
    }

    // ---------------------------------------------------------------- json helpers

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // All auto-detection is turned off before fields and creators are turned back on. Getters
        // and setters are ignored, and even private fields are read and written.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A single value is taken where a list is expected, e.g. "x" is read as ["x"].
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        // An object with no fields is written as {} instead of failing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Null fields are left out of the JSON.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * JSON of a field map; a value that cannot be written (a cycle, a stream, ...) is sent as its
     * text instead of failing the whole request.
     */
    protected static String toJson(Map<String, Object> fields) {
        ObjectNode root = MAPPER.createObjectNode();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            try {
                // Each field is converted on its own, so one bad value does not lose the others.
                root.set(e.getKey(), MAPPER.valueToTree(e.getValue()));
            } catch (Throwable t) {
                // Catches Throwable rather than Exception, so errors such as a stack overflow from
                // a cycle also fall back to the text.
                root.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return root.toString();
    }

    protected <T> T convert(JsonNode node, Class<T> type) {
        // A JSON null and a missing node, such as one from path(), both give null.
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        try {
            return MAPPER.treeToValue(node, type);
        } catch (Exception e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Could not read " + type.getSimpleName() + " from controller data " + abbreviate(node.toString()), e);
            }
            return null;
        }
    }

    protected <T> T convert(JsonNode node, TypeReference<T> type) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        try {
            return MAPPER.readerFor(type).readValue(node);
        } catch (Exception e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Could not read " + type.getType() + " from controller data " + abbreviate(node.toString()), e);
            }
            return null;
        }
    }

    /**
     * Names of the answer's fields (empty for a request).
     */
    protected Iterator<String> getResponseFieldNames() {
        // Names from the raw answer, status fields included.
        return responseNode == null ? Collections.<String>emptyIterator() : responseNode.fieldNames();
    }

    protected static String abbreviate(String s) {
        if (s == null) {
            return null;
        }
        // For example, a 5000-character text gives its first 4000 characters followed by "...(5000
        // chars)".
        return s.length() > 4000 ? s.substring(0, 4000) + "...(" + s.length() + " chars)" : s;
    }
}
