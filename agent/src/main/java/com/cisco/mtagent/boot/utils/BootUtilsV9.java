package com.cisco.mtagent.boot.utils;

import com.cisco.mtagent.boot.logging.Logger;

import java.lang.reflect.Method;
import java.net.URLClassLoader;

/**
 * Boot-side access to the Java 9+ module helper (com.cisco.mtagent.v9.MTAgentV9). The helper is
 * created by MTAgent during premain and registered here with the methods that update the known
 * modules and create modules for agent or tenant loaders; until then the calls are no-ops.
 */
public class BootUtilsV9 {

	private static Object mtAgentV9;
	private static Method updateKnownModulesMethod;
	private static Method createAgentOrTenantModuleFromLoaderMethod;

	public BootUtilsV9() {
	}

	public static void setMTAgentV9Instance(Object inMTAgentV9, Method inUpdateKnownModulesMethod, Method inCreateAgentOrTenantModuleFromLoaderMethod) {
		mtAgentV9 = inMTAgentV9;
		updateKnownModulesMethod = inUpdateKnownModulesMethod;
		createAgentOrTenantModuleFromLoaderMethod = inCreateAgentOrTenantModuleFromLoaderMethod;
		// Access is set once here, so later invoke calls from this class work.
		if (updateKnownModulesMethod != null) updateKnownModulesMethod.setAccessible(true);
		if (createAgentOrTenantModuleFromLoaderMethod != null) createAgentOrTenantModuleFromLoaderMethod.setAccessible(true);
	}

	public static boolean isInitted() {
		// Only the instance is checked, and the method fields may still be null, so each call also
		// checks its own method.
		return mtAgentV9 != null;
	}

	public Object getMTAgentV9Instance() {
		return mtAgentV9;
	}

	public static ClassLoader getPlatformClassLoaderForV9() {
		return ClassLoader.getPlatformClassLoader();
	}

	/**
	 * Lets the agent and tenant modules read, and reach by reflection, the module of this class.
	 * Failures are logged, never thrown, as this runs while classes are being reviewed.
	 */
	public static void updateModulesForV9(Class<?> clazz) {
		// This returns silently when nothing is registered, so callers need no Java version check.
		if (!isInitted() || clazz == null || updateKnownModulesMethod == null) return;
		try {
			updateKnownModulesMethod.invoke(mtAgentV9, clazz);
		} catch (Throwable t) {
			Logger.getLogger().logWarning(false, "Could not update Java 9+ modules for class " + clazz.getName() + ": " + t);
		}
	}

	/**
	 * Creates a module for the jars of this loader (a tenant loader when isRuntime is true).
	 */
	public static Object createAgentOrTenantModuleFromLoader(boolean isRuntime, String moduleName, URLClassLoader loader) throws Exception {
		if (!isInitted() || createAgentOrTenantModuleFromLoaderMethod == null) return null;
		// Failures inside the helper arrive wrapped in InvocationTargetException and propagate to
		// the caller.
		return createAgentOrTenantModuleFromLoaderMethod.invoke(mtAgentV9, isRuntime, moduleName, loader);
	}

	/**
	 * Applies the add reads / exports / opens properties through the helper.
	 */
	public void processModuleProperties() throws Exception {
		if (!isInitted()) return;
		// This is looked up by name on each call and must be a public no-argument method.
		Method m = mtAgentV9.getClass().getMethod("processModuleProperties");
		m.invoke(mtAgentV9);
	}
}
