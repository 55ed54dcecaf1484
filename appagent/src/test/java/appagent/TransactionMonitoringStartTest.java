package appagent;

import static appagent.StartSupport.EXAMPLE_JAR;
import static appagent.StartSupport.HOME;
import static appagent.StartSupport.freePort;
import static appagent.StartSupport.hasKernel;
import static appagent.StartSupport.read;
import static appagent.StartSupport.runDir;
import static appagent.StartSupport.startApp;
import static appagent.StartSupport.startController;
import static appagent.StartSupport.tail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.controller.ControllerStandIn;

/**
 * One start of the example app under the app agent against the controller stand-in, then one test
 * per transaction monitoring job: the servlet entry becomes a business transaction, the JDBC and
 * HTTP exit calls are registered as backends, the HTTP call carries the correlation header and the
 * called /backend continues the transaction, the executor task continues it on its pool thread,
 * the bad request's error reaches the controller, and the BT's metrics are registered.
 */
class TransactionMonitoringStartTest {

    private static File runDir;
    private static Process app;
    private static ControllerStandIn controller;
    private static int appPort;
    private static final StringBuffer output = new StringBuffer();
    private static String firstItems;
    private static String itemsAfterRegistration;

    @BeforeAll
    static void startAppAndSendRequests() throws Exception {
        Assumptions.assumeTrue(hasKernel(HOME), "the agent jar holds no app agent kernel yet");
        assertTrue(EXAMPLE_JAR.isFile(), "example app not built: " + EXAMPLE_JAR);
        runDir = runDir("tm-");
        controller = startController(runDir);
        // the node property a user sets on the controller to mask sensitive text in error messages
        ObjectNode config = new ObjectMapper().createObjectNode();
        ObjectNode property = config.putObject("nodeProperties").put("timestamp", 1L).putArray("nameValuePairs").addObject();
        property.put("name", "sensitive-message-filters");
        property.put("value", "<sensitive-message-filters><sensitive-message-filter message-type=\"throwable\" match-type=\"CONTAINS\""
                + " match-pattern=\"input string\" redaction-regex=\"secret[0-9]+\"/></sensitive-message-filters>");
        controller.addConfig(config);

        appPort = freePort();
        app = startApp(runDir, controller, HOME, appPort, output);

        waitFor(() -> output.toString().contains("example app listening"), 180, "the example app starts under the agent");
        // The first request discovers the BT; it is monitored once the controller has given it an id.
        firstItems = get("/items?id=1");
        assertEquals(500, status("/items?id=abc"));
        waitFor(() -> read(agentLog()).contains("Registered BT Name[/items]"), 90, "the agent registers the /items BT");
        itemsAfterRegistration = get("/items?id=2");
        assertEquals(500, status("/items?id=secret42"));
    }

    @AfterAll
    static void stop() {
        StartSupport.stop(app, controller);
    }

    @Test
    void servletJdbcHttpAndExecutorClassesAreTransformed() throws Exception {
        for (String applied : new String[]{"entry.Servlet at example/ExampleApp$ItemsServlet.doGet",
                "exit.jdbc.PreparedStatement at org/h2/jdbc/JdbcPreparedStatement.executeQuery",
                "exit.http.JDKHttpCorrelation at sun/net/www/protocol/http/HttpURLConnection.writeRequests",
                "async.handoff.AsyncTaskExecutionTracker at java/util/concurrent/FutureTask.run"}) {
            waitFor(() -> read(agentLog()).contains("Applying method interceptor with description " + applied), 30, "transformed: " + applied);
        }
    }

    @Test
    void servletEntryBecomesBusinessTransactionRegisteredWithTheController() {
        assertTrue(firstItems.startsWith("item 1 = apple"), firstItems);
        String log = controllerLog();
        assertTrue(log.contains("\"internalName\" : \"/items\""), "the /items BT was sent to the controller");
        assertTrue(log.contains("\"entryPointTypeString\" : \"SERVLET\""), "as a SERVLET BT");
    }

    @Test
    void jdbcAndHttpExitCallsAreRegisteredAsBackends() throws Exception {
        waitFor(() -> controllerLog().contains("\"displayName\" : \"H2-"), 60, "the H2 backend is registered");
        assertTrue(controllerLog().contains("\"exitPointType\" : \"HTTP\""), "the HTTP backend is registered");
    }

    @Test
    void httpExitCarriesTheCorrelationHeaderAndBackendContinuesTheTransaction() throws Exception {
        assertTrue(itemsAfterRegistration.matches("(?s).*singularityheader=appId=\\d+\\*.*btid=\\d+\\*.*guid=[^*]+\\*exitguid=.*"),
                "the called /backend got a correlation header naming the BT:\n" + itemsAfterRegistration);
        // the called side reports its segment under the caller's exit call
        waitFor(() -> controllerLog().matches("(?s).*\\|BTs\\|BT:\\d+\\|Component:\\d+\\|Exit Call:HTTP\\|To:[^\"]*\\|Component:\\d+\\|Calls per Minute.*"), 150,
                "the /backend servlet continues the transaction");
    }

    @Test
    void executorTaskContinuesTheTransactionOnItsPoolThread() throws Exception {
        assertTrue(itemsAfterRegistration.contains("task for item 2 ran on pool-"), itemsAfterRegistration);
        waitFor(() -> controllerLog().contains("\"diagnosticType\" : \"THREAD_TASK\""), 60,
                "the hand-off to the executor is registered as a thread task");
    }

    @Test
    void badRequestErrorAndItsHttp500ReachTheController() throws Exception {
        waitFor(() -> controllerLog().contains("java.lang.NumberFormatException"), 60, "the exception is registered");
        assertTrue(controllerLog().contains("Internal Server Error : 500"), "the HTTP 500 is registered as an error");
    }

    @Test
    void businessTransactionMetricsAreRegistered() throws Exception {
        waitFor(() -> controllerLog().matches("(?s).*POST metrics/register.*Business Transaction Performance\\|BTs\\|BT:\\d+.*"), 150,
                "the BT's metrics are registered with the controller");
    }

    @Test
    void sensitiveTextInAnErrorMessageIsMaskedInTheSnapshot() throws Exception {
        waitFor(() -> controllerLog().contains("For input string: \\\"*****\\\""), 120, "the error snapshot arrives with the message masked");
        assertTrue(!controllerLog().contains("secret42"), "the sensitive value never reaches the controller");
    }

    // ------------------------------------------------------------------ helpers

    private static File agentLog() {
        return new File(runDir, "logs/ExampleNode/agent.log");
    }

    private static String controllerLog() {
        return read(new File(runDir, "controller.log"));
    }

    private static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + appPort + path).openConnection();
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static int status(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + appPort + path).openConnection();
        c.setReadTimeout(30000);
        return c.getResponseCode();
    }

    private static void waitFor(Supplier<Boolean> condition, int seconds, String what) throws InterruptedException {
        StartSupport.waitFor(condition, seconds, 500, what, () -> "\n--- output ---\n" + tail(output.toString()));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
