/*
 * Tests TenantRegistry discovery in a temporary agent home. Each tenants/<name> folder has a lib
 * folder and an optional YAML config file. Tenants without a config are skipped, and each tenant
 * found gets its own TenantClassLoader that points back to it. A delegate tenant shares its source
 * tenant's lib folder but has a separate loader.
 */
package com.cisco.mtagent.boot.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TenantRegistryTest {

	/**
	 * Creates tenants/<name>/lib and tenants/<name>/config, and writes a minimal YAML file only
	 * when a config name is given.
	 */
	private static void tenant(Path home, String name, String configName) throws Exception {
		Files.createDirectories(home.resolve("tenants/" + name + "/lib"));
		Path config = Files.createDirectories(home.resolve("tenants/" + name + "/config"));
		if (configName != null) Files.write(config.resolve(configName), "tenant-instrumentation: []\n".getBytes());
	}

	@Test
	void discoversTenantsAndGivesEachItsOwnLoader(@TempDir Path home) throws Exception {
		tenant(home, "alpha", "alpha.yml");
		tenant(home, "broken", null);        // no configuration: skipped
		tenant(home, "gamma", "rules.yaml"); // the single YAML file of its config folder

		TenantRegistry registry = new TenantRegistry(Controller.getController(), Logger.getLogger());
		List<TenantRegistry.AgentTenant> tenants = registry.createTenants(home.toString());

		// The broken tenant is absent, and alpha comes before gamma.
		assertEquals(List.of("alpha", "gamma"), tenants.stream().map(TenantRegistry.AgentTenant::getName).collect(Collectors.toList()));
		TenantRegistry.AgentTenant alpha = registry.getTenant("alpha");
		assertEquals(home.resolve("tenants/alpha/config/alpha.yml").toString(), alpha.getConfigFile());
		assertEquals(home.resolve("tenants/alpha/lib").toString(), alpha.getLibDir());
		assertTrue(registry.getTenant("gamma").getConfigFile().endsWith("rules.yaml"));
		assertNull(registry.getTenant("broken"));
		// Each tenant's loader is a Controller.TenantClassLoader whose getAgentTenant returns that
		// same tenant.
		assertSame(alpha, ((Controller.TenantClassLoader) alpha.getLoader()).getAgentTenant());
		assertNotSame(alpha.getLoader(), registry.getTenant("gamma").getLoader());

		TenantRegistry.AgentTenant delegate = registry.createDelegateTenant("alpha-delegate-1", alpha);
		assertEquals(alpha.getLibDir(), delegate.getLibDir());
		assertNotSame(alpha.getLoader(), delegate.getLoader());
		assertTrue(delegate.isDelegate());
		// The count of 3 is alpha, gamma and the delegate. The broken tenant was never registered.
		assertEquals(3, registry.getTenants().size());
	}
}
