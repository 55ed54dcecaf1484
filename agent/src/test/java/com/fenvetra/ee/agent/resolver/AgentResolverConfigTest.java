/*
 * Exercises how controller connection and registration settings are resolved from controller-info
 * XML files and system properties. Each test writes small XML files into a temp directory, builds
 * an AgentResolver or a FullAgentRegistrationInfoResolver over one or more paths, and runs it. It
 * then checks the resolved host, port, node, application and account values. Properties set by a
 * test are cleared after it, so the next test sees only the files it writes.
 */
package com.fenvetra.ee.agent.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the agent reads controller-info.xml: system properties over the file, the agent's own file
 * over the global one, unfilled placeholders ignored, and what happens when values are missing.
 */
class AgentResolverConfigTest
{
    private static final ILogger LOGGER = new SysOutLogger("AgentResolverConfigTest", System.out);

    @TempDir
    Path dir;

    @AfterEach
    void clearProperties()
    {
        // Properties override file values, so a property left over from one test would change the
        // outcome of the next.
        System.clearProperty(AgentResolver.CONTROLLER_PORT_PROPERTY);
        System.clearProperty(AgentResolver.CONTROLLER_HOST_PROPERTY);
        System.clearProperty(FullAgentRegistrationInfoResolver.NODE_NAME_PROPERTY);
    }

    private String write(String name, String body) throws IOException
    {
        Path p = dir.resolve(name);
        // Wraps the given elements in a controller-info root, so each test lists only the settings
        // it needs.
        Files.write(p, ("<?xml version=\"1.0\"?><controller-info>" + body + "</controller-info>").getBytes(StandardCharsets.UTF_8));
        return p.toString();
    }

    @Test
    void shippedControllerInfoPointsAtThisMachine() throws Exception
    {
        // This relative path is resolved from the working directory, so the test needs the
        // appagent conf directory beside that directory.
        File shipped = new File("../appagent/conf/controller-info.xml");
        AgentResolver resolver = new AgentResolver(LOGGER, null, shipped.getPath());
        // execute returns true when resolution succeeds and false when no controller host can be
        // found, as the last test shows.
        assertTrue(resolver.execute(1L, 10L));
        assertEquals("localhost", resolver.getControllerHostInfo().getControllerHostName());
        assertEquals(8190, resolver.getControllerHostInfo().getControllerPort());
        assertEquals("ExampleNode", resolver.getAgentRegistrationInfo().getApplicationComponentNodeName());
        assertTrue(resolver.getAgentAccountInfo().isAccountSpecified());
    }

    @Test
    void systemPropertiesOverrideTheFile() throws Exception
    {
        String file = write("controller-info.xml", "<controller-host>localhost</controller-host><controller-port>8090</controller-port>"
                + "<application-name>App</application-name><tier-name>Tier</tier-name><node-name>FromFile</node-name>");
        // The port property replaces the file's 8090, while the host has no property set and still
        // comes from the file.
        System.setProperty(AgentResolver.CONTROLLER_PORT_PROPERTY, "9191");
        System.setProperty(FullAgentRegistrationInfoResolver.NODE_NAME_PROPERTY, "FromProperty");

        AgentResolver resolver = new AgentResolver(LOGGER, null, file);
        assertTrue(resolver.execute(1L, 10L));
        assertEquals(9191, resolver.getControllerHostInfo().getControllerPort());
        assertEquals("localhost", resolver.getControllerHostInfo().getControllerHostName());
        assertEquals("FromProperty", resolver.getAgentRegistrationInfo().getApplicationComponentNodeName());
        assertEquals("App", resolver.getAgentRegistrationInfo().getApplicationName());
    }

    @Test
    void ownFileWinsOverGlobalFileAndPlaceholdersCountAsMissing() throws Exception
    {
        // The own file's host is an unfilled placeholder and counts as missing, so the host comes
        // from the global file, while the own file's real tier OwnTier still wins.
        String own = write("own.xml", "<controller-host>${CONTROLLER}</controller-host><tier-name>OwnTier</tier-name>");
        String global = write("global.xml", "<controller-host>global-host</controller-host><tier-name>GlobalTier</tier-name>"
                + "<application-name>GlobalApp</application-name><node-name>n1</node-name>");

        // The arguments are the agent's own file, a null and the global file; GlobalApp is filled
        // in from the global file because the own file has no application name.
        FullAgentRegistrationInfoResolver registration = new FullAgentRegistrationInfoResolver(LOGGER, own, null, global);
        registration.run();
        assertTrue(registration.resolutionSucceeded());
        assertEquals("OwnTier", registration.getAgentRegistrationInfo().getApplicationComponentName());
        assertEquals("GlobalApp", registration.getAgentRegistrationInfo().getApplicationName());

        AgentResolver resolver = new AgentResolver(LOGGER, null, own, global);
        assertTrue(resolver.execute(1L, 10L));
        assertEquals("global-host", resolver.getControllerHostInfo().getControllerHostName());
    }

    @Test
    void missingValuesAreReported() throws Exception
    {
        // The SSL flag is set, but the file gives neither a host nor a port.
        String noHost = write("nohost.xml", "<controller-ssl-enabled>true</controller-ssl-enabled><tier-name>T</tier-name>");
        AgentResolver resolver = new AgentResolver(LOGGER, null, noHost);
        assertFalse(resolver.execute(1L, 10L), "no controller host anywhere");
        // A failed execute leaves no host info at all rather than a partial one.
        assertNull(resolver.getControllerHostInfo());

        System.setProperty(AgentResolver.CONTROLLER_HOST_PROPERTY, "localhost");
        // The same resolver can run again, and this time the host property supplies the missing
        // host.
        assertTrue(resolver.execute(1L, 10L));
        assertEquals(AgentResolver.DEFAULT_SSL_PORT, resolver.getControllerHostInfo().getControllerPort(),
                "without a port an SSL controller is reached on the SSL default");

        // This file has a tier but no application or node name, so registration resolution fails.
        FullAgentRegistrationInfoResolver registration = new FullAgentRegistrationInfoResolver(LOGGER, noHost);
        registration.run();
        assertFalse(registration.resolutionSucceeded());
        assertTrue(registration.isUnableToRegister(), "no node name and nothing to find one later");
    }
}
