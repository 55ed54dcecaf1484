package com.cisco.argento;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.exit.AgentShutdown;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Brings up what the argento tenant needs of the MT agent (its pico container of utilities) and the
 * tenant's own container once per JVM, as the MT agent does when it builds the tenant's first
 * method handler through ArgentoPicoContainer.
 */
public final class ArgentoTestSupport {

	/**
	 * Guarded by the class lock, since both methods that use it are synchronized.
	 */
	private static boolean initted;

	private ArgentoTestSupport() {
	}

	public static synchronized void initTenant() throws Exception {
		if (initted) {
			return;
		}
		// Set before initializing, so a failed start is not tried again by later tests in the same
		// JVM.
		initted = true;
		try {
			// Existing instances are pre-initialized before the MT agent's components are
			// registered.
			AgentPicoContainer.preInitializeExistingInstances();
			AgentPicoContainer.initializeMultiTenantAgent();
		} catch (RuntimeException alreadyRegistered) {
			// another test of this JVM registered the MT agent's components already
		}
		// The agent is enabled before the tenant's first handler is built.
		AgentPicoContainer.getInstance(AgentShutdown.class).setAgentEnabledOnStart();
		// Building this handler brings up the tenant's container, as the MT agent's first handler
		// does.
		handler("com.cisco.argento.methodhandlers.GenericTraceMethodHandler");
	}

	/**
	 * The tenant's handler of that class, built through the tenant's custom method handler builder
	 * the first time.
	 */
	public static synchronized Object handler(String className) throws Exception {
		// An already built handler is reused, so each handler class is built once per JVM.
		Object existing = ArgentoPicoContainer.getInstanceNoException(Class.forName(className));
		return existing != null ? existing : new ArgentoPicoContainer().customMethodHandlerBuilder(className);
	}

	/**
	 * Loads a static YAML and a dynamic JSON policy as the tenant's bootstrap does; the loaded policy
	 * becomes current.
	 */
	public static AgentPolicy loadPolicy(Path dir, String staticYaml, String dynamicJson) throws Exception {
		// Fixed file names, so a second load in the same directory overwrites the earlier files.
		Path staticFile = dir.resolve("argentoStaticPolicy.yml");
		Path jsonFile = dir.resolve("argentoPolicy.json");
		Files.write(staticFile, staticYaml.getBytes(StandardCharsets.UTF_8));
		Files.write(jsonFile, dynamicJson.getBytes(StandardCharsets.UTF_8));
		AgentPolicy policy = AgentPolicy.getNewPolicy();
		// The YAML is generated from the JSON policy, then processed together with the static
		// file.
		String yaml = policy.loadOrCreateGeneratedYamlPolicyFileFromJsonPolicy(false, jsonFile.toString());
		policy.processPolicyFiles(false, true, false, yaml, staticFile.toString());
		return policy;
	}
}
