/*
 * Stand-in for the app agent's controller (a server the project can't have): it answers the
 * agent's controller requests in the wire format the agent's request classes use (JSON over HTTP,
 * see com.fenvetra.ee.rest.controller.request.AControllerRequest) and records every request it
 * receives, one block per request, on stdout or in a file, so a run can be read.
 *
 *   java -cp stubs.jar:jackson-databind... stubs.controller.ControllerStandIn [port] [recordFile]
 *   (or -Dcontroller.port=8190 -Dcontroller.record=/tmp/controller.log)
 *
 * Agent endpoints, all POST /controller/instance/<machine-id>/<path>:
 *   config             registration (machine id 0, no node id: answers new ids) and configuration poll
 *   metrics/register   metric names -> registeredMetrics {name: id}
 *   metrics/data       metric values of a timeslice
 *   bt/register        business transactions, backends, error kinds -> the same with ids
 *   snapshots          transaction and process snapshots
 *   events             agent events of a timeslice
 *   transient-events   results of live operations -> events: [] (no new operations)
 *   top-summary-stats, node/historical, nodename, time, machine/register, machine/reregister
 *   file-upload        multipart files and parameters -> an XML list of the transfers
 * Control endpoints:
 *   GET  /stub/state      counts of what was received, registered nodes, metrics, BTs, queued operations.
 *   POST /stub/operation  queues an agent operation for the next configuration answer (its
 *                         appAgentOperationInfo): {"operationName": "OPERATION_THREAD_DUMP",
 *                         "properties": {"number-of-thread-dump-samples": "2"}}, or ?name=... for
 *                         one without properties (OPERATION_APP_AGENT_LOGS uploads the current logs,
 *                         OPERATION_RUNBOOK_JMX_ACTION runs an MBean action); answers {"id": n}.
 *   POST /stub/config     a JSON object whose fields are added to every later configuration answer
 *                         (a field given as null is dropped again), e.g. analyticsBTTypeConversionConfig
 *                         {"analyticsTypeConfigs": [{"fieldName": "id", "fieldType": "TYPE_NUM", "configType": "PARAM"}]}.
 *                         onDemandDiagnosticSessions ({"<BT id>": ["<session guid>", <snapshots>]}) is sent
 *                         once, with the next configuration answer, like the queued operations.
 *
 * What every configuration answer carries besides the node's ids:
 *   jmxMetricRules          one rule: java.lang:type=Threading ThreadCount, reported as
 *                           "Server|Component:<tier>|JMX|Threading|Thread Count"
 *                           (-Dcontroller.jmxRules=false leaves it out).
 *   btConfigurations        for every registered BT request thresholds and a snapshot policy of occurrence sampling
 *                           (every -Dcontroller.snapshotEveryNth=1 call), while the agent's btConfigTimestamp
 *                           differs from the time of the last BT registration.
 *   appAgentOperationInfo   the operations queued through /stub/operation, once.
 *   customExitPointDefinitions  the backend discovery configs a controller starts a Java application
 *                           with (the agent's own defaults, DefaultBackendDiscoveryConfigs.getJavaDefaultConfigs()),
 *                           stamped with the stand-in's start time; sent while the agent's
 *                           customExitPointDefTimestamp differs from it.
 * Snapshot uploads are recorded with their compressed bodies (the call graphs) unpacked.
 *   analyticsDynamicServiceConfig  when -Dcontroller.analytics.url=<events service URL> is set (or
 *                           the field is given through /stub/config): enabled, with account
 *                           -Dcontroller.analytics.account (default "customer1") and key
 *                           -Dcontroller.analytics.key (default "analytics-key"); sent while the
 *                           agent's analyticsDynamicServiceConfigTimestamp differs from its own. With
 *                           it, analyticsEnabledBTs names every registered BT.
 */
package stubs.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.rest.controller.request.AControllerRequest;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class ControllerStandIn {

    private static final String BASE = "/controller/instance/";
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final HttpServer server;
    private final PrintStream record;
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Long> applications = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> tiers = new ConcurrentHashMap<String, Long>();
    private final Map<String, ObjectNode> nodes = new ConcurrentHashMap<String, ObjectNode>();
    private final Map<String, Long> metrics = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> transactions = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> diagnosticData = new ConcurrentHashMap<String, Long>();
    private final Map<String, AtomicLong> counts = new TreeMap<String, AtomicLong>();
    /** Agent operations not yet sent, and the time of the last one queued. */
    private final java.util.List<ObjectNode> pendingOperations = new java.util.ArrayList<ObjectNode>();
    private volatile long operationsTimestamp = 0;
    /** Diagnostic sessions not yet sent (POST /stub/config), by BT id. */
    private final ObjectNode pendingSessions = MAPPER.createObjectNode();
    /** The timestamp of the default backend discovery configs. */
    private final long backendConfigsTimestamp = System.currentTimeMillis();
    /** Time of the last BT registration, sent as the btConfigurations timestamp. */
    private volatile long btConfigTimestamp = 0;
    /** Fields added to every configuration answer (POST /stub/config). */
    private final ObjectNode extraConfig = MAPPER.createObjectNode();
    private final String controllerVersion;

    public ControllerStandIn(int port, PrintStream record) throws IOException {
        this.record = record;
        this.controllerVersion = System.getProperty("controller.version", "99.0.0.0");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        String analyticsUrl = System.getProperty("controller.analytics.url");
        if (analyticsUrl != null) {
            ObjectNode config = MAPPER.createObjectNode();
            config.putObject("analyticsDynamicServiceConfig").put("enabled", true).put("eventServiceURL", analyticsUrl)
                    .put("globalAccountName", System.getProperty("controller.analytics.account", "customer1"))
                    .put("accessKey", System.getProperty("controller.analytics.key", "analytics-key"));
            addConfig(config);
        }
    }

    public void start() {
        server.start();
        log("controller stand-in listening on http://127.0.0.1:" + getPort() + BASE + "<machine-id>/<request>");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("controller.port", "8190"));
        String file = args.length > 1 ? args[1] : System.getProperty("controller.record");
        PrintStream out = file == null ? System.out : new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
        ControllerStandIn standIn = new ControllerStandIn(port, out);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        standIn.start();
    }

    // ------------------------------------------------------------------ request handling

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/stub/state")) {
                respond(exchange, 200, "application/json", MAPPER.writeValueAsBytes(state()));
                return;
            }
            if (path.equals("/stub/operation") || path.equals("/stub/config")) {
                recordRequest(exchange, path, "-", null, new String(body, StandardCharsets.UTF_8));
                ObjectNode answer = path.equals("/stub/operation")
                        ? queueOperation(exchange.getRequestURI().getQuery(), body) : addConfig(body);
                respond(exchange, 200, "application/json", MAPPER.writeValueAsBytes(answer));
                return;
            }
            if (!path.startsWith(BASE)) {
                recordRequest(exchange, path, "?", null, new String(body, StandardCharsets.UTF_8));
                respond(exchange, 404, "text/plain", "unknown path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rest = path.substring(BASE.length());
            int slash = rest.indexOf('/');
            String machineId = slash < 0 ? rest : rest.substring(0, slash);
            String request = slash < 0 ? "" : rest.substring(slash + 1);
            count(request);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (request.equals("file-upload")) {
                recordRequest(exchange, request, machineId, null, summarizeMultipart(contentType, body));
                respond(exchange, 200, "text/xml", "<crashFileTransfers></crashFileTransfers>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonNode json = body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
            recordRequest(exchange, request, machineId, request.equals("snapshots") ? readableSnapshots(json) : json, null);
            ObjectNode answer = answer(request, machineId, json);
            if (answer == null) {
                respond(exchange, 404, "text/plain", ("unknown request " + request).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] out = MAPPER.writeValueAsBytes(answer);
            log("  -> " + new String(out, StandardCharsets.UTF_8).replace("\n", "\n     "));
            respond(exchange, 200, "application/json", out);
        } catch (Exception e) {
            log("  !! error handling request: " + e);
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private ObjectNode answer(String request, String machineId, JsonNode body) {
        ObjectNode a = MAPPER.createObjectNode();
        a.put("status", "success");
        switch (request) {
            case "config":
                return configAnswer(a, machineId, body);
            case "metrics/register":
                return metricRegistrationAnswer(a, body);
            case "metrics/data":
                a.put("statusMessage", "received " + body.path("metrics").size() + " metric values");
                return a;
            case "bt/register":
                return btRegistrationAnswer(a, body);
            case "transient-events":
                a.putArray("events");
                return a;
            case "time":
                a.put("timestamp", System.currentTimeMillis());
                return a;
            case "nodename":
                a.put("nodeName", body.path("nodeNamePrefix").asText("node") + "-" + ids.incrementAndGet());
                return a;
            case "machine/register":
                a.put("machineId", String.valueOf(ids.incrementAndGet()));
                return a;
            case "machine/reregister":
                a.put("machineId", machineId);
                a.put("agentId", body.path("agentId").asText(String.valueOf(ids.incrementAndGet())));
                return a;
            case "snapshots":
            case "events":
            case "top-summary-stats":
            case "node/historical":
                return a;
            default:
                return null;
        }
    }

    /**
     * Registration when the request has no node id (or machine id 0): ids are handed out per
     * application, tier and node name. A poll answers the same ids and the configuration.
     */
    private ObjectNode configAnswer(ObjectNode a, String machineId, JsonNode body) {
        String app = body.path("applicationName").asText("");
        String tier = body.path("applicationComponentName").asText("");
        String node = body.path("applicationComponentNodeName").asText("");
        ObjectNode known;
        String nodeId = body.path("componentNodeId").asText("");
        if ("0".equals(machineId) || nodeId.isEmpty()) {
            String key = app + "|" + tier + "|" + node + "|" + body.path("nodeUniqueLocalId").asText("");
            known = nodes.computeIfAbsent(key, k -> {
                ObjectNode ids = MAPPER.createObjectNode();
                ids.put("machineId", String.valueOf(this.ids.incrementAndGet()));
                ids.put("applicationID", String.valueOf(applications.computeIfAbsent(app, x -> this.ids.incrementAndGet())));
                ids.put("componentID", String.valueOf(tiers.computeIfAbsent(app + "|" + tier, x -> this.ids.incrementAndGet())));
                ids.put("componentNodeId", this.ids.incrementAndGet());
                ids.put("accountKey", "stand-in-account-key");
                ids.put("accountGUID", "stand-in-account-guid");
                ids.put("controllerGUID", "stand-in-controller-guid");
                ids.put("serverID", "");
                ids.put("nodeName", node);
                return ids;
            });
            log("  registered node " + app + "/" + tier + "/" + node + " as " + known.path("componentNodeId").asLong());
        } else {
            known = findNode(nodeId);
        }
        if (known != null) {
            a.setAll(known);
        }
        a.put("controllerVersion", controllerVersion);
        a.put("controllerProfile", "stand-in");
        a.put("accountEdition", "STAND_IN");
        a.put("crossAppResolutionEnabled", true);
        a.put("agentDisabled", false);
        a.put("stopAgentFromReporting", false);
        a.put("discoveredBTLimit", 50);
        a.put("maxMetricNameLength", 750);
        ObjectNode features = a.putObject("supportedFeatures");
        features.put("service-monitoring", true);
        JsonNode sent = body.path("supportedFeatures");
        for (Iterator<String> it = sent.fieldNames(); it.hasNext(); ) {
            features.put(it.next(), true);
        }
        if (known != null) {
            addServiceConfig(a, body);
        }
        return a;
    }

    /**
     * The parts of the configuration the agent's services read: JMX rules, snapshot policies,
     * queued operations, analytics and whatever was added through /stub/config.
     */
    private void addServiceConfig(ObjectNode a, JsonNode body) {
        if (Boolean.parseBoolean(System.getProperty("controller.jmxRules", "true"))) {
            ObjectNode rule = a.putArray("jmxMetricRules").addObject();
            rule.put("id", 1);
            rule.put("name", "Threading");
            rule.put("enabled", true);
            rule.put("domain", "java.lang");
            rule.put("metricPath", "Threading");
            // the query is a transient-operation parameter type: its JSON names its class
            rule.putObject("mbeanQuery").put("@class", "com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery")
                    .put("domain", "java.lang").put("mbeanPattern", "java.lang:type=Threading")
                    .putArray("queryExpressions");
            rule.putArray("attributeDefinitions").addObject().put("id", 1)
                    .put("mbeanAttributeName", "ThreadCount").put("metricName", "Thread Count");
        }
        long btStamp = btConfigTimestamp;
        if (btStamp != 0 && body.path("btConfigTimestamp").asLong(-1) != btStamp) {
            ObjectNode configs = a.putObject("btConfigurations").put("timestamp", btStamp).putObject("configurations");
            int nth = Integer.getInteger("controller.snapshotEveryNth", 1);
            for (Long id : new TreeMap<String, Long>(transactions).values()) {
                ObjectNode bt = configs.putObject(String.valueOf(id));
                bt.putObject("policy").put("occuranceSnapshotCollectionEnabled", true).put("nthOccurance", nth);
                // the BT settings the transaction monitor reads with it: no data gatherers or async
                // configs, slow at 3 and very slow at 4 standard deviations, stall after 45 s
                bt.putArray("dataGathererIds");
                bt.putArray("asyncTransactionConfigIds");
                ObjectNode thresholds = bt.putObject("requestThresholds");
                for (String kind : new String[]{"startingNode", "continuingNode"}) {
                    thresholds.putObject(kind + "SlowThreshold").put("evaluationType", "STANDARD_DEVIATION").put("standardDeviationThreshold", 3);
                    thresholds.putObject(kind + "ExtremelySlowThreshold").put("evaluationType", "STANDARD_DEVIATION").put("standardDeviationThreshold", 4);
                }
                thresholds.putObject("stallConfig").put("absoluteTimeInSecs", 45);
                thresholds.putObject("percentileConfig").put("enabled", true).putArray("percentileValues").add(95.0);
            }
        }
        synchronized (pendingOperations) {
            if (!pendingOperations.isEmpty()) {
                ObjectNode info = a.putObject("appAgentOperationInfo");
                info.putArray("newOperations").addAll(pendingOperations);
                info.putArray("cancelOperationIds");
                a.put("appAgentOperationInfoTimestamp", operationsTimestamp);
                pendingOperations.clear();
            }
            if (pendingSessions.size() > 0) {
                a.set("onDemandDiagnosticSessions", pendingSessions.deepCopy());
                pendingSessions.removeAll();
            }
        }
        a.set("customExitPointDefinitions", defaultBackendConfigs(backendConfigsTimestamp));
        synchronized (extraConfig) {
            a.setAll(extraConfig.deepCopy());
        }
        if (body.path("customExitPointDefTimestamp").asLong(-1)
                == a.path("customExitPointDefinitions").path("timestamp").asLong()) {
            a.remove("customExitPointDefinitions"); // the agent has these
        }
        JsonNode analytics = a.path("analyticsDynamicServiceConfig");
        if (analytics.isObject()) {
            // analytics data is collected for the BTs named here: all registered ones
            if (btStamp != 0 && body.path("analyticsEnabledBTsTimestamp").asLong(-1) != btStamp) {
                ObjectNode bts = a.putObject("analyticsEnabledBTs").put("timestamp", btStamp);
                bts.set("configObjects", MAPPER.valueToTree(new java.util.TreeSet<Long>(transactions.values())));
                a.put("analyticsEnabledBTsTimestamp", btStamp);
            }
            if (body.path("analyticsDynamicServiceConfigTimestamp").asLong(-1)
                    == analytics.path("analyticsDynamicServiceConfigTimestamp").asLong()) {
                a.remove("analyticsDynamicServiceConfig"); // the agent has this one
            }
        }
        JsonNode conversions = a.path("analyticsBTTypeConversionConfig");
        if (conversions.isObject() && body.path("analyticsBTTypeConversionConfigTimestamp").asLong(-1)
                == conversions.path("analyticsTypeConversionConfigTimestamp").asLong()) {
            a.remove("analyticsBTTypeConversionConfig"); // the agent has this one
        }
    }

    /** The agent's default backend discovery configs (DefaultBackendDiscoveryConfigs), in the agent's JSON form. */
    private static ObjectNode defaultBackendConfigs(long timestamp) {
        CustomExitPointDefinitons defs = new CustomExitPointDefinitons(timestamp, new ArrayList<CustomExitPointDefinition>());
        defs.setBackendConfigs(Arrays.asList(DefaultBackendDiscoveryConfigs.getJavaDefaultConfigs()));
        return AControllerRequest.getMapper().valueToTree(defs);
    }

    private ObjectNode queueOperation(String query, byte[] body) throws IOException {
        ObjectNode op = body.length == 0 ? MAPPER.createObjectNode() : (ObjectNode) MAPPER.readTree(body);
        if (query != null && query.startsWith("name=")) {
            op.put("operationName", query.substring("name=".length()));
        }
        JsonNode props = op.remove("properties");
        if (props != null && props.isObject()) {
            ArrayNode pairs = op.putArray("properties");
            for (Iterator<Map.Entry<String, JsonNode>> it = props.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                pairs.addObject().put("name", e.getKey()).put("value", e.getValue().asText());
            }
        } else if (props != null) {
            op.set("properties", props);
        }
        long id = ids.incrementAndGet();
        op.put("id", id);
        if (op.path("operationName").asText().equals("OPERATION_RUNBOOK_JMX_ACTION") && op.path("properties").isArray()) {
            boolean hasGuid = false;
            for (JsonNode p : op.get("properties")) {
                hasGuid |= p.path("name").asText().equals("action-guid");
            }
            if (!hasGuid) { // a runbook action runs only within an action context
                ((ArrayNode) op.get("properties")).addObject().put("name", "action-guid").put("value", "stand-in-action-" + id);
            }
        }
        synchronized (pendingOperations) {
            pendingOperations.add(op);
            operationsTimestamp = System.currentTimeMillis();
        }
        log("  queued operation " + op);
        return MAPPER.createObjectNode().put("id", id);
    }

    private ObjectNode addConfig(byte[] body) throws IOException {
        return addConfig(MAPPER.readTree(body));
    }

    /**
     * Adds fields to every later configuration answer (a null value drops the field). An analytics
     * or type conversion configuration without a timestamp gets the current time, so the agent
     * takes it as new; either is sent until the agent's request names its timestamp. Diagnostic
     * sessions are sent once.
     */
    public ObjectNode addConfig(JsonNode fields) {
        JsonNode analytics = fields.path("analyticsDynamicServiceConfig");
        if (analytics.isObject() && !analytics.has("analyticsDynamicServiceConfigTimestamp")) {
            ((ObjectNode) analytics).put("analyticsDynamicServiceConfigTimestamp", System.currentTimeMillis());
        }
        JsonNode conversions = fields.path("analyticsBTTypeConversionConfig");
        if (conversions.isObject() && !conversions.has("analyticsTypeConversionConfigTimestamp")) {
            ((ObjectNode) conversions).put("analyticsTypeConversionConfigTimestamp", System.currentTimeMillis());
        }
        JsonNode sessions = fields.path("onDemandDiagnosticSessions");
        if (sessions.isObject()) { // sent once, with the next configuration answer
            synchronized (pendingOperations) {
                pendingSessions.setAll((ObjectNode) sessions);
            }
            ((ObjectNode) fields).remove("onDemandDiagnosticSessions");
        }
        synchronized (extraConfig) {
            for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (e.getValue().isNull()) {
                    extraConfig.remove(e.getKey());
                } else {
                    extraConfig.set(e.getKey(), e.getValue());
                }
            }
            return extraConfig.deepCopy();
        }
    }

    /**
     * A copy of a snapshot upload with each compressed snapshot body (base64 of gzip, holding the
     * call graph as JSON) replaced by the JSON it holds, so the record shows the call graphs.
     */
    private static JsonNode readableSnapshots(JsonNode body) {
        JsonNode copy = body.deepCopy();
        for (JsonNode rsd : copy.path("requestSegmentData")) {
            JsonNode data = rsd.path("snapshotData");
            if (data.isObject() && data.path("compressed").asBoolean() && data.has("compressedData")) {
                try (InputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(
                        java.util.Base64.getDecoder().decode(data.get("compressedData").asText())))) {
                    byte[] raw = readAll(in);
                    JsonNode decoded;
                    try {
                        decoded = MAPPER.readTree(raw);
                    } catch (IOException notJson) {
                        decoded = MAPPER.getNodeFactory().textNode(new String(raw, StandardCharsets.UTF_8));
                    }
                    ((ObjectNode) data).remove("compressedData");
                    ((ObjectNode) data).set("decompressedData", decoded);
                } catch (IOException | IllegalArgumentException e) {
                    ((ObjectNode) data).put("decompressError", String.valueOf(e));
                }
            }
        }
        return copy;
    }

    private ObjectNode findNode(String nodeId) {
        for (ObjectNode n : nodes.values()) {
            if (n.path("componentNodeId").asText().equals(nodeId)) {
                return n;
            }
        }
        return null;
    }

    private ObjectNode metricRegistrationAnswer(ObjectNode a, JsonNode body) {
        ObjectNode registered = a.putObject("registeredMetrics");
        a.putArray("invalidMetrics");
        for (JsonNode m : body.path("metrics")) {
            String name = m.isTextual() ? m.asText() : m.path("name").asText(null);
            if (name == null || name.isEmpty()) {
                continue;
            }
            long id = metrics.computeIfAbsent(name, n -> ids.incrementAndGet());
            registered.put(name, String.valueOf(id));
        }
        a.put("executionCode", 0);
        return a;
    }

    private ObjectNode btRegistrationAnswer(ObjectNode a, JsonNode body) {
        ArrayNode registered = a.putArray("transactions");
        for (JsonNode bt : body.path("transactions")) {
            ObjectNode copy = bt.isObject() ? ((ObjectNode) bt).deepCopy() : MAPPER.createObjectNode();
            String name = bt.path("internalName").asText(bt.path("name").asText(bt.toString()))
                    + "|" + bt.path("entryPointTypeString").asText("") + "|" + bt.path("componentId").asText("");
            long id = transactions.computeIfAbsent(name, n -> {
                btConfigTimestamp = System.currentTimeMillis();
                return ids.incrementAndGet();
            });
            copy.put("id", id);
            registered.add(copy);
        }
        ArrayNode backends = a.putArray("registeredBackends");
        for (JsonNode backend : body.path("unresolvedBackendCallInfos")) {
            ObjectNode copy = backend.isObject() ? ((ObjectNode) backend).deepCopy() : MAPPER.createObjectNode();
            copy.put("id", ids.incrementAndGet());
            backends.add(copy);
        }
        if (body.has("applicationDiagnosticData")) {
            ObjectNode byType = a.putObject("registeredApplicationDiagnosticData");
            for (JsonNode add : body.path("applicationDiagnosticData")) {
                String type = add.path("diagnosticType").asText(add.path("type").asText("ERROR"));
                String name = add.path("uniqueKey").asText(add.path("name").asText(add.toString()));
                long id = diagnosticData.computeIfAbsent(type + "|" + name, n -> ids.incrementAndGet());
                ObjectNode names = byType.has(type) ? (ObjectNode) byType.get(type) : byType.putObject(type);
                names.put(name, id);
            }
        }
        a.putArray("invalidTransactions");
        a.putArray("unregisteredTransactions");
        return a;
    }

    private ObjectNode state() {
        ObjectNode s = MAPPER.createObjectNode();
        ObjectNode c = s.putObject("requests");
        synchronized (counts) {
            for (Map.Entry<String, AtomicLong> e : counts.entrySet()) {
                c.put(e.getKey(), e.getValue().get());
            }
        }
        s.set("nodes", MAPPER.valueToTree(nodes.values()));
        s.set("metrics", MAPPER.valueToTree(new TreeMap<String, Long>(metrics)));
        s.set("transactions", MAPPER.valueToTree(new TreeMap<String, Long>(transactions)));
        synchronized (pendingOperations) {
            s.set("pendingOperations", MAPPER.valueToTree(pendingOperations));
        }
        return s;
    }

    // ------------------------------------------------------------------ recording

    private void count(String request) {
        synchronized (counts) {
            counts.computeIfAbsent(request, r -> new AtomicLong()).incrementAndGet();
        }
    }

    private void recordRequest(HttpExchange exchange, String request, String machineId, JsonNode json, String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append(' ').append(exchange.getRequestMethod()).append(' ').append(request)
                .append(" machine=").append(machineId)
                .append(" from=").append(exchange.getRemoteAddress())
                .append(" type=").append(exchange.getRequestHeaders().getFirst("X-Agent-Request"))
                .append(" account=").append(accountName(exchange.getRequestHeaders().getFirst("Authorization")));
        try {
            if (json != null) {
                sb.append('\n').append(MAPPER.writeValueAsString(json));
            }
        } catch (IOException e) {
            sb.append("\n(unprintable body: ").append(e).append(')');
        }
        if (text != null) {
            sb.append('\n').append(text);
        }
        log(sb.toString());
    }

    /**
     * The account name of a basic Authorization header (the key is not recorded).
     */
    private static String accountName(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return "-";
        }
        try {
            String decoded = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? decoded : decoded.substring(0, colon);
        } catch (IllegalArgumentException e) {
            return "?";
        }
    }

    /**
     * Parameters in full, files by name and size.
     */
    private static String summarizeMultipart(String contentType, byte[] body) {
        String boundary = contentType == null || !contentType.contains("boundary=") ? null
                : contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).trim();
        if (boundary == null) {
            return "(" + body.length + " bytes, not multipart)";
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder();
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = between(headers, "name=\"", "\"");
            String file = between(headers, "filename=\"", "\"");
            if (file != null) {
                sb.append("file ").append(file).append(" (").append(content.length()).append(" bytes)\n");
            } else if (name != null) {
                sb.append("param ").append(name).append(" = ")
                        .append(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append('\n');
            }
        }
        return sb.toString().trim();
    }

    private static String between(String s, String start, String end) {
        int i = s.indexOf(start);
        if (i < 0) {
            return null;
        }
        int j = s.indexOf(end, i + start.length());
        return j < 0 ? null : s.substring(i + start.length(), j);
    }

    private synchronized void log(String s) {
        record.println(s);
        record.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
