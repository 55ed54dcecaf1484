package otelext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The adaptor as both hosts call it (AgentStartupHookAdaptor.fromService, from its own folder): with
 * enabled=false in argentoDynamicService.properties it reports no launch and never looks for the MT agent.
 */
class AdaptorDisabledTest {

	@Test
	void disabledServiceStaysOff() throws Exception {
		File adaptorJar = new File(System.getProperty("otelext.deploy", "target/otel-deployment"), "oss-agent-mtagent-adaptor.jar");
		Assumptions.assumeTrue(adaptorJar.length() > 1000, "adaptor not built yet");
		File runDir = new File(System.getProperty("otelext.run.dir", "target/start-test"));
		runDir.mkdirs();
		Path folder = Files.createTempDirectory(runDir.toPath(), "disabled-service");
		Path jar = Files.copy(adaptorJar.toPath(), folder.resolve(adaptorJar.getName()), StandardCopyOption.REPLACE_EXISTING);
		Files.write(folder.resolve("argentoDynamicService.properties"), String.join("\n",
				"enabled=false",
				"dynamic.service.java.agent.jar=mtagent/lib/mtAgent.jar",
				"launch.adaptor.java.agent.params=mtAgentConfig.yml").getBytes(StandardCharsets.UTF_8));

		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
			Class<?> adaptor = Class.forName("com.cisco.mtagent.adaptors.AgentStartupHookAdaptor", true, loader);
			boolean launched = (Boolean) adaptor.getMethod("fromService", Instrumentation.class, String.class, boolean.class, boolean.class)
					.invoke(null, null, null, false, false);
			assertFalse(launched);
		}
		File[] logs = folder.toFile().listFiles((d, n) -> n.startsWith("argentoDynamicService_") && n.endsWith(".log"));
		assertTrue(logs != null && logs.length == 1, "the adaptor's log in its folder");
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("Not launching as Dynamic Service is not enabled as per properties file"), log);
		assertFalse(log.contains("Multi Tenant Agent Jar"), "looked for the MT agent although disabled:\n" + log);
	}

	@Test
	void folderWithASpaceIsFound() throws Exception {
		File adaptorJar = new File(System.getProperty("otelext.deploy", "target/otel-deployment"), "oss-agent-mtagent-adaptor.jar");
		Assumptions.assumeTrue(adaptorJar.length() > 1000, "adaptor not built yet");
		File runDir = new File(System.getProperty("otelext.run.dir", "target/start-test"));
		runDir.mkdirs();
		Path folder = Files.createTempDirectory(runDir.toPath(), "service folder");
		Path jar = Files.copy(adaptorJar.toPath(), folder.resolve(adaptorJar.getName()));
		Files.write(folder.resolve("argentoDynamicService.properties"),
				"enabled=false\nlaunch.adaptor.java.agent.params=mtAgentConfig.yml\n".getBytes(StandardCharsets.UTF_8));

		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
			Class<?> adaptor = Class.forName("com.cisco.mtagent.adaptors.AgentStartupHookAdaptor", true, loader);
			adaptor.getMethod("fromService", Instrumentation.class, String.class, boolean.class, boolean.class).invoke(null, null, null, false, false);
		}
		// the properties and the log are found in the adaptor's own folder, not in a folder named with %20
		File[] logs = folder.toFile().listFiles((d, n) -> n.startsWith("argentoDynamicService_") && n.endsWith(".log"));
		assertTrue(logs != null && logs.length == 1, "the adaptor's log in its folder");
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("Not launching as Dynamic Service is not enabled as per properties file"), log);
	}
}
