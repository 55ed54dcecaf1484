package com.cisco.mtagent.boot.registry;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.BootUtilsV9;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the tenants of the Multi Tenant Agent. A tenant is a folder under the agent home's
 * tenants directory:
 *
 * <pre>
 *   &lt;agent home&gt;/tenants/&lt;tenant name&gt;/lib/*.jar                the tenant's handler jars
 *   &lt;agent home&gt;/tenants/&lt;tenant name&gt;/config/&lt;tenant name&gt;.yml  the tenant's configuration
 * </pre>
 *
 * Each tenant gets its own class loader (created through Controller.createTenantLoader), whose
 * parent is the MT agent loader, so the tenant's classes see the tenant API but not each other.
 * A folder without a lib directory or without a configuration file is skipped with a warning.
 */
public class TenantRegistry {

	public static final String TENANTS_DIR = "tenants";
	public static final String TENANT_LIB_DIR = "lib";
	public static final String TENANT_CONFIG_DIR = "config";
	public static final String MT_AGENT_TENANTS_DIR_PROPERTY = "multi.tenant.agent.tenants.dir";
	public static final String MT_AGENT_TENANTS_PROPERTY = "multi.tenant.agent.tenants";

	private final Map<String, AgentTenant> tenantMap = new ConcurrentHashMap<String, AgentTenant>();
	private final Controller controller;
	private final Logger logger;

	public TenantRegistry(Controller controller, Logger logger) {
		this.controller = controller;
		this.logger = logger;
	}

	public TenantRegistry() {
		this(Controller.getController(), Logger.getLogger());
	}

	/**
	 * Discovers the tenants under agentHome and creates each one's loader. The tenants directory
	 * can be moved with multi.tenant.agent.tenants.dir, and multi.tenant.agent.tenants (a comma
	 * list) limits which tenant folders are loaded. Folders are taken in name order.
	 */
	public List<AgentTenant> createTenants(String agentHome) throws Exception {
		String tenantsDir = BootUtils.getPropertyOrEnv(MT_AGENT_TENANTS_DIR_PROPERTY, agentHome + File.separator + TENANTS_DIR);
		String onlyTenants = BootUtils.getPropertyOrEnv(MT_AGENT_TENANTS_PROPERTY);
		// Unset or blank means every folder is loaded. Spaces are removed first, so "a, b" allows
		// "a" and "b".
		List<String> allowed = (onlyTenants == null || onlyTenants.trim().isEmpty()) ? null : Arrays.asList(onlyTenants.replace(" ", "").split(","));

		List<AgentTenant> created = new ArrayList<AgentTenant>();
		// listFiles returns null when the directory is missing, is not a directory, or cannot be
		// read.
		File[] dirs = new File(tenantsDir).listFiles(File::isDirectory);
		if (dirs == null) {
			logger.logWarning(false, "Tenants directory " + tenantsDir + " does not exist or cannot be read...");
			return created;
		}
		// listFiles gives no fixed order, so sorting makes tenant creation order repeatable.
		Arrays.sort(dirs);

		for (File dir : dirs) {
			String name = dir.getName();
			if (allowed != null && !allowed.contains(name)) {
				logger.log(false, "Tenant " + name + " is not in " + MT_AGENT_TENANTS_PROPERTY + "=" + onlyTenants + ", skipping it...");
				continue;
			}
			// A tenant created by an earlier call is returned again without a second loader, so
			// calling this twice is allowed.
			if (tenantMap.containsKey(name)) {
				created.add(tenantMap.get(name));
				continue;
			}
			String libDir = dir.getAbsolutePath() + File.separator + TENANT_LIB_DIR;
			String configDir = dir.getAbsolutePath() + File.separator + TENANT_CONFIG_DIR;
			// The configuration is looked up before the lib check, though it is only used once the
			// lib directory is confirmed.
			String configFile = findConfigFile(name, configDir);
			if (!new File(libDir).isDirectory()) {
				logger.logWarning(false, "Tenant folder " + dir + " has no " + TENANT_LIB_DIR + " directory, skipping it...");
				continue;
			}
			if (configFile == null) {
				logger.logWarning(false, "Tenant folder " + dir + " has no configuration file (" + configDir + File.separator + name + ".yml), skipping it...");
				continue;
			}

			AgentTenant agentTenant = new AgentTenant(name, dir.getAbsolutePath(), libDir, configDir, configFile, null);
			// The loader is set after construction because createTenantLoader takes the tenant
			// itself.
			agentTenant.loader = controller.createTenantLoader(name, agentTenant, libDir, getTenantParentLoader());
			// The module is created before the tenant is registered. A failure here is logged, and
			// the tenant is still registered.
			addModuleForV9(name, agentTenant.loader);
			tenantMap.put(name, agentTenant);
			created.add(agentTenant);
			logger.log(false, "Created Agent Tenant " + agentTenant);
		}
		return created;
	}

	/**
	 * A copy of an existing tenant (same home, jars and configuration) with a loader of its own,
	 * used to load a cloned handler next to an application's loader.
	 */
	public AgentTenant createDelegateTenant(String name, AgentTenant fromTenant) throws Exception {
		AgentTenant agentTenant = new AgentTenant(name, fromTenant.getTenantHome(), fromTenant.getLibDir(), fromTenant.getConfigDir(),
				fromTenant.getConfigFile(), null);
		// isDelegate and toString rely on this field being set.
		agentTenant.delegateOf = fromTenant.getName();
		agentTenant.loader = controller.createTenantLoader(name, agentTenant, fromTenant.getLibDir(), getTenantParentLoader());
		addModuleForV9(name, agentTenant.loader);
		// A delegate replaces any tenant already mapped under the same name.
		tenantMap.put(name, agentTenant);
		logger.log(false, "Created delegate Agent Tenant " + agentTenant);
		return agentTenant;
	}

	public AgentTenant getTenant(String name) {
		// ConcurrentHashMap rejects null keys, so a null name returns null instead of throwing.
		return name == null ? null : tenantMap.get(name);
	}

	public Collection<AgentTenant> getTenants() {
		// This is a live view of the map, so it shows tenants added later.
		return tenantMap.values();
	}

	private String findConfigFile(String name, String configDir) {
		// An exact "<name>.yml" wins over "<name>.yaml".
		for (String ext : new String[] {".yml", ".yaml"}) {
			File f = new File(configDir, name + ext);
			if (f.isFile()) return f.getAbsolutePath();
		}
		File[] ymls = new File(configDir).listFiles((d, n) -> n.endsWith(".yml") || n.endsWith(".yaml"));
		// Otherwise a single YAML file of any name is used. With none, or two or more, the tenant
		// has no configuration.
		if (ymls != null && ymls.length == 1) return ymls[0].getAbsolutePath();
		return null;
	}

	private ClassLoader getTenantParentLoader() {
		ClassLoader parent = controller.getMTAgentLoader();
		// This is used when the controller has no MT agent loader yet.
		return parent != null ? parent : TenantRegistry.class.getClassLoader();
	}

	private void addModuleForV9(String name, URLClassLoader loader) {
		// This is a no-op before Java 9 or before the helper is registered.
		if (!controller.isJava9Plus() || !BootUtilsV9.isInitted()) return;
		try {
			// A module name must be a Java identifier: "my-tenant" becomes TenantClassLoader_my_tenant
			BootUtilsV9.createAgentOrTenantModuleFromLoader(true, Controller.TENANT_CLASS_LOADER_PREFIX + "_" + name.replaceAll("[^A-Za-z0-9_]", "_"), loader);
		} catch (Throwable t) {
			logger.logWarning(false, "Could not create a Java 9+ module for tenant " + name + ": " + t);
		}
	}

	/**
	 * One tenant: its name, class loader, home folder, lib folder and configuration.
	 */
	public static class AgentTenant {
		private final String name;
		private final String tenantHome;
		private final String libDir;
		private final String configDir;
		private final String configFile;
		private URLClassLoader loader;
		private String delegateOf;

		/**
		 * A tenant made from an existing loader (the agent's internal tenant): its home is the
		 * agent home.
		 */
		public AgentTenant(String name, URLClassLoader loader) {
			// Here the configuration folder is the agent home, and the configuration file is null.
			this(name, Controller.getController().getAgentHome(),
					Controller.getController().getAgentHome() + File.separator + "lib",
					Controller.getController().getAgentHome(), null, loader);
		}

		public AgentTenant(String name, String tenantHome, String libDir, String configDir, String configFile, URLClassLoader loader) {
			this.name = name;
			this.tenantHome = tenantHome;
			this.libDir = libDir;
			this.configDir = configDir;
			this.configFile = configFile;
			this.loader = loader;
		}

		public String getName() {
			return name;
		}

		public URLClassLoader getLoader() {
			return loader;
		}

		public String getTenantHome() {
			return tenantHome;
		}

		public String getLibDir() {
			return libDir;
		}

		public String getConfigDir() {
			return configDir;
		}

		public String getConfigFile() {
			return configFile;
		}

		public boolean isDelegate() {
			return delegateOf != null;
		}

		@Override
		public String toString() {
			return "Tenant " + name + (delegateOf != null ? " (delegate of " + delegateOf + ")" : "") + ", home: " + tenantHome
					+ ", lib: " + libDir + ", config: " + configFile + ", loader: " + loader;
		}
	}
}
