package appagent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import stubs.controller.ControllerStandIn;
import stubs.management.ManagementServiceStandIn;

/**
 * The dynamic services of the home's external-services/ (analytics and the MT agent's
 * argentoDynamicService) are loaded by DynamicServiceManager when the agent starts on the example app.
 * The manager's MBean is registered at once (a system property of the manager) so the first poll loads them.
 * The test runs a copy of the home whose argento policy points at a management service stand-in, which the
 * argento tenant of the hosted MT agent registers and heartbeats with.
 */
class DynamicServicesStartTest {

    private Process app;
    private ControllerStandIn controller;
    private ManagementServiceStandIn management;

    @AfterEach
    void tearDown() {
        if (app != null) {
            app.destroy();
        }
        if (controller != null) {
            controller.stop();
        }
        if (management != null) {
            management.stop();
        }
    }

    @Test
    void dynamicServiceManagerLoadsAnalyticsAndTheMtAgent() throws Exception {
        File builtHome = new File(System.getProperty("appagent.home", "target/appagent-home"));
        File services = new File(builtHome, "external-services");
        Assumptions.assumeTrue(new File(services, "analytics").isDirectory() && new File(services, "argentoDynamicService").isDirectory(),
                "the home has no dynamic services: " + services);
        File runDir = new File(System.getProperty("appagent.run.dir", "target/start-test"), "ds-" + System.nanoTime());
        assertTrue(runDir.mkdirs());
        File home = new File(runDir, "home");
        copy(builtHome.toPath(), home.toPath());
        management = new ManagementServiceStandIn(0, null, ManagementServiceStandIn.DEFAULT_USER, ManagementServiceStandIn.DEFAULT_PASSWORD).start();
        Path policy = home.toPath().resolve("external-services/argentoDynamicService/mtagent/tenants/argento/config/argentoStaticPolicy.yml");
        Files.write(policy, new String(Files.readAllBytes(policy), StandardCharsets.UTF_8).replace("localhost:8090", "localhost:" + management.getPort())
                .replace("heartbeatSec: 30", "heartbeatSec: 2").replace("heartbeatStartSec: 5", "heartbeatStartSec: 1").getBytes(StandardCharsets.UTF_8));
        controller = new ControllerStandIn(0, new PrintStream(new File(runDir, "controller.log"), "UTF-8"));
        controller.start();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dappdynamics.controller.port=" + controller.getPort(),
                "-Dappdynamics.agent.runtime.dir=" + runDir.getAbsolutePath(),
                "-Dappdynamics.dynamic.service.manager.register.mbean.immediately=true",
                "-javaagent:" + new File(home, "javaagent.jar").getAbsolutePath(),
                "-jar", new File(System.getProperty("example.jar", "../example/target/example.jar")).getAbsolutePath(),
                Integer.toString(port))
                .directory(runDir).redirectErrorStream(true).redirectOutput(new File(runDir, "app.out")).start();

        File agentLog = new File(runDir, "logs/ExampleNode/agent.log");
        long deadline = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < deadline && !(read(agentLog).contains("Service class name com.fenvetra.ee.service.analytics.Analytics")
                && read(agentLog).contains("Service class name com.cisco.mtagent.adaptors.AgentDynamicServiceAdaptor")
                && logsContain(new File(runDir, "logs"), "launched as a Dynamic Service"))) {
            Thread.sleep(1000);
        }
        String log = read(agentLog);
        assertTrue(log.contains("Service class name com.fenvetra.ee.service.analytics.Analytics"), "analytics loaded: " + agentLog);
        assertTrue(log.contains("Service class name com.cisco.mtagent.adaptors.AgentDynamicServiceAdaptor"), "MT agent service loaded: " + agentLog);
        assertFalse(log.contains("Failed service"), "a dynamic service failed: " + agentLog);
        assertTrue(logsContain(new File(runDir, "logs"), "launched as a Dynamic Service"), "the MT agent started from the service: " + runDir);
        while (System.currentTimeMillis() < deadline && !(management.getHeartbeats().size() >= 2
                && management.getHeartbeats().get(management.getHeartbeats().size() - 1).path("is_started").asBoolean())) {
            Thread.sleep(1000);
        }
        assertTrue(management.getHeartbeats().size() >= 2 && management.getHeartbeats().get(management.getHeartbeats().size() - 1).path("is_started").asBoolean(),
                "argento registered and heartbeats, started, with the management stand-in: " + management.getHeartbeats().size() + " heartbeats, logs in " + runDir);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static boolean logsContain(File dir, String text) {
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.filter(Files::isRegularFile).anyMatch(p -> read(p.toFile()).contains(text));
        } catch (IOException e) {
            return false;
        }
    }

    private static String read(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }
}
