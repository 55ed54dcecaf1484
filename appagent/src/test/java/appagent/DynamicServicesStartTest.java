package appagent;

import static appagent.StartSupport.HOME;
import static appagent.StartSupport.copyTree;
import static appagent.StartSupport.freePort;
import static appagent.StartSupport.httpStatus;
import static appagent.StartSupport.read;
import static appagent.StartSupport.runDir;
import static appagent.StartSupport.startApp;
import static appagent.StartSupport.startController;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
        StartSupport.stop(app, controller);
        if (management != null) {
            management.stop();
        }
    }

    @Test
    void dynamicServiceManagerLoadsAnalyticsAndTheMtAgent() throws Exception {
        File services = new File(HOME, "external-services");
        Assumptions.assumeTrue(new File(services, "analytics").isDirectory() && new File(services, "argentoDynamicService").isDirectory(),
                "the home has no dynamic services: " + services);
        File runDir = runDir("ds-");
        File home = new File(runDir, "home");
        copyTree(HOME.toPath(), home.toPath());
        management = new ManagementServiceStandIn(0, null, ManagementServiceStandIn.DEFAULT_USER, ManagementServiceStandIn.DEFAULT_PASSWORD).start();
        Path policy = home.toPath().resolve("external-services/argentoDynamicService/mtagent/tenants/argento/config/argentoStaticPolicy.yml");
        Files.write(policy, new String(Files.readAllBytes(policy), StandardCharsets.UTF_8).replace("localhost:8090", "localhost:" + management.getPort())
                .replace("heartbeatSec: 30", "heartbeatSec: 2").replace("heartbeatStartSec: 5", "heartbeatStartSec: 1").getBytes(StandardCharsets.UTF_8));
        controller = startController(runDir);
        int appPort = freePort();
        app = startApp(runDir, controller, home, appPort, null, "-Dappdynamics.dynamic.service.manager.register.mbean.immediately=true");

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
        // argento's log4j 2 rule also matches the agent's own log4j 2 (lib/tp): its log calls reach the tenant's handler
        while (System.currentTimeMillis() < deadline && !logsContain(new File(runDir, "logs"), "LOGMESSAGE: INFO")) {
            Thread.sleep(1000);
        }
        assertTrue(logsContain(new File(runDir, "logs"), "LOGMESSAGE: INFO"), "the agent's log4j 2 calls traced by argento: " + runDir);
        assertFalse(read(agentLog).contains("NullPointerException"), "the agent's logging failed: " + agentLog);
        // a request under argento's reflection rule: the agent's own reflection (the event's btId) must not re-enter it
        assertTrue(httpStatus(appPort, "/items?id=1") == 200 && !logsContain(new File(runDir, "logs"), "StackOverflowError"), "recursion in the MT agent log: " + runDir);
    }

    private static boolean logsContain(File dir, String text) {
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.filter(Files::isRegularFile).anyMatch(p -> read(p.toFile()).contains(text));
        } catch (IOException e) {
            return false;
        }
    }
}
