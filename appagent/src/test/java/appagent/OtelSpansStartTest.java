package appagent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import stubs.controller.ControllerStandIn;
import stubs.otlp.OtlpStandIn;

/**
 * Starts the example app under the app agent with OpenTelemetry tracing turned on
 * (-Dappdynamics.opentelemetry.enabled=true, exporter set by the SDK's otel.* properties) and
 * checks that the business transaction's span reaches the OTLP stand-in.
 */
class OtelSpansStartTest {

    private Process app;
    private ControllerStandIn controller;
    private OtlpStandIn otlp;

    @AfterEach
    void tearDown() {
        if (app != null) {
            app.destroy();
        }
        if (controller != null) {
            controller.stop();
        }
        if (otlp != null) {
            otlp.stop();
        }
    }

    @Test
    void businessTransactionSpanIsExportedToTheCollector() throws Exception {
        File home = new File(System.getProperty("appagent.home", "target/appagent-home"));
        File exampleJar = new File(System.getProperty("example.jar", "../example/target/example.jar"));
        Assumptions.assumeTrue(hasEntry(new File(home, "lib/appagent.jar"), "com/fenvetra/ee/agent/appagent/kernel/JavaAgent.class"),
                "the agent jar holds no app agent kernel yet");
        File runDir = new File(System.getProperty("appagent.run.dir", "target/start-test"), "otel-" + System.nanoTime());
        assertTrue(runDir.mkdirs());
        controller = new ControllerStandIn(0, new PrintStream(new File(runDir, "controller.log"), "UTF-8"));
        controller.start();
        otlp = new OtlpStandIn(0).start();

        int appPort = freePort();
        List<String> cmd = Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dappdynamics.controller.port=" + controller.getPort(),
                "-Dappdynamics.agent.runtime.dir=" + runDir.getAbsolutePath(),
                "-Dappdynamics.opentelemetry.enabled=true",
                "-Dotel.exporter.otlp.endpoint=http://localhost:" + otlp.getPort(),
                "-Dotel.exporter.otlp.protocol=http/protobuf",
                "-Dotel.metrics.exporter=none", "-Dotel.logs.exporter=none",
                "-Dotel.bsp.schedule.delay=500",
                "-javaagent:" + new File(home, "javaagent.jar").getAbsolutePath(),
                "-jar", exampleJar.getAbsolutePath(), Integer.toString(appPort));
        app = new ProcessBuilder(cmd).directory(runDir).redirectErrorStream(true)
                .redirectOutput(new File(runDir, "app.out")).start();

        waitFor(() -> httpStatus(appPort, "/items?id=1") == 200, 180, "the example app answers under the agent");
        waitFor(() -> {
            httpStatus(appPort, "/items?id=1");
            return otlp.getReceivedText("/v1/traces").contains("/items");
        }, 120, "a span of the /items business transaction reaches the OTLP stand-in");
    }

    private static void waitFor(Supplier<Boolean> condition, int seconds, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            if (condition.get()) {
                return;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    private static int httpStatus(int port, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(10000);
            return c.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static boolean hasEntry(File jar, String entry) {
        try (ZipFile z = new ZipFile(jar)) {
            return z.getEntry(entry) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
