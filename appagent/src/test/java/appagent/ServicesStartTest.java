package appagent;

import static appagent.StartSupport.HOME;
import static appagent.StartSupport.copyHome;
import static appagent.StartSupport.copyTree;
import static appagent.StartSupport.freePort;
import static appagent.StartSupport.httpStatus;
import static appagent.StartSupport.read;
import static appagent.StartSupport.runDir;
import static appagent.StartSupport.startApp;
import static appagent.StartSupport.startController;
import static appagent.StartSupport.tail;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.analytics.AnalyticsStandIn;
import stubs.controller.ControllerStandIn;

/**
 * The app agent's services as a user runs them: the example app under the agent (with the
 * analytics service in its external-services folder) against the controller stand-in and the
 * analytics stand-in, in one JVM start. Read from the stand-ins: a JMX metric from the controller's
 * JMX rule, a snapshot with its call graph, a thread dump uploaded after the stand-in asked for
 * one, and business-transaction events at the events service.
 */
class ServicesStartTest {

    private File runDir;
    private Process app;
    private ControllerStandIn controller;
    private AnalyticsStandIn analytics;
    private final StringBuffer output = new StringBuffer();

    @BeforeEach
    void setUp() throws Exception {
        Assumptions.assumeTrue(new File(HOME, "lib/appagent.jar").isFile(), "no app agent home built: " + HOME);
        runDir = runDir("services-");
        controller = startController(runDir);
        analytics = new AnalyticsStandIn(0);
        analytics.start();
    }

    @AfterEach
    void tearDown() {
        StartSupport.stop(app, controller);
        if (analytics != null) {
            analytics.stop();
        }
    }

    @Test
    void servicesReportJmxSnapshotsOperationsAndAnalytics() throws Exception {
        File home = agentHome();
        post(controller.getPort(), "/stub/config", "{\"analyticsDynamicServiceConfig\": {\"enabled\": true,"
                + " \"eventServiceURL\": \"http://localhost:" + analytics.getPort() + "\","
                + " \"globalAccountName\": \"customer1\", \"accessKey\": \"analytics-key\"}}");
        int appPort = freePort();
        app = startApp(runDir, controller, home, appPort, output, "-Dconfig-poll-interval=5",
                "-Dappdynamics.dynamic.service.manager.register.mbean.immediately=true");
        File record = new File(runDir, "controller.log");

        waitFor(() -> read(record).contains("POST bt/register"), () -> httpStatus(appPort, "/items?id=1"), 120,
                "the agent registers the example's business transaction");
        post(controller.getPort(), "/stub/operation", "{\"operationName\": \"OPERATION_THREAD_DUMP\", \"properties\":"
                + " {\"number-of-thread-dump-samples\": \"2\", \"thread-dump-sampling-interval-in-millis\": \"100\"}}");

        // the snapshot policy comes with the config poll after BT registration: every call a snapshot
        waitFor(() -> read(record).contains("\"callGraph\""), () -> httpStatus(appPort, "/items?id=1"), 90,
                "a snapshot with its call graph reaches the controller stand-in");
        waitFor(() -> read(record).contains("_Thread_Dumps.zip ("),
                () -> 0, 150, "the thread dump the stand-in asked for is uploaded");
        waitFor(() -> get(analytics.getPort(), "/v3/events/biz_txn_v1/event").contains("requestGUID"),
                () -> httpStatus(appPort, "/items?id=1"), 120, "business-transaction events reach the events service stand-in");
        waitFor(() -> java.util.regex.Pattern.compile("\"metricName\" : \"Server\\|Component:\\d+\\|JMX\\|Threading\\|Thread Count\","
                + "\\s*\"value\" : \\{\\s*\"current\" : [1-9]").matcher(read(record)).find(), () -> 0, 150,
                "the thread count the controller's JMX rule asks for reaches the stand-in");
    }

    /**
     * A home of the built agent (its lib linked, its conf copied) with the analytics service in
     * external-services, and the JMX service told to look for MBean servers after 5 s instead of 120 s.
     */
    private File agentHome() throws IOException {
        File analyticsService = new File(HOME, "external-services/analytics");
        if (!new File(analyticsService, "analytics.jar").isFile()) {
            analyticsService = new File(System.getProperty("analytics.service.dir", "../analytics/target/external-services/analytics"));
        }
        Assumptions.assumeTrue(new File(analyticsService, "analytics.jar").isFile(), "the analytics service is not built: " + analyticsService);
        File copy = copyHome(HOME, new File(runDir, "home"));
        copyTree(analyticsService.toPath(), new File(copy, "external-services/analytics").toPath());
        Path config = new File(copy, "conf/app-agent-config.xml").toPath();
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replace(
                "<agent-service name=\"JMXService\" enabled=\"true\"/>",
                "<agent-service name=\"JMXService\" enabled=\"true\"><configuration-properties>"
                        + "<property name=\"jmx-appserver-mbean-finder-delay-in-seconds\" value=\"5\"/>"
                        + "</configuration-properties></agent-service>").getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    /** Waits for the condition, doing the step (e.g. a request to the app) every second meanwhile. */
    private void waitFor(Supplier<Boolean> condition, Supplier<Integer> step, int seconds, String what) throws InterruptedException {
        StartSupport.waitFor(() -> {
            if (condition.get()) {
                return true;
            }
            step.get();
            return false;
        }, seconds, 1000, what, () -> " (see " + runDir + ")\n--- agent log ---\n" + tail(read(new File(runDir, "logs/ExampleNode/agent.log"))));
    }

    private static String get(int port, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString("customer1:analytics-key".getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "";
        }
    }

    private static void post(int port, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(c.getResponseCode() == 200, "stand-in accepted " + path);
    }
}
