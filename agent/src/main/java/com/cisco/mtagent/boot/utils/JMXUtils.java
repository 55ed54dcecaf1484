package com.cisco.mtagent.boot.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;

/**
 * Switch and start-up for the agent's JMX view: when the configuration's showJMX is on, every
 * method handler (and the agent's own metrics) is asked to register its MBean.
 */
public class JMXUtils {

	/**
	 * Implemented by method handlers and agent parts that publish an MBean.
	 */
	public interface MethodHandlerJMX {
		public void initHandlerJMX();
	}

	private final Logger logger;
	private final Controller controller;
	/**
	 * Volatile so a value set by enableShowJMX on the configuration thread is seen by any thread
	 * that later calls initHandlersJMX.
	 */
	private volatile boolean enabledShowJMX = false;

	public JMXUtils(Logger logger, Controller controller) {
		this.logger = logger;
		this.controller = controller;
	}

	public void enableShowJMX(boolean enable) {
		enabledShowJMX = enable;
	}

	public boolean isEnabledShowJMX() {
		return enabledShowJMX;
	}

	/**
	 * Registers the MBeans of the given agent parts and of every loaded method handler. A handler
	 * that fails is logged and the others go on.
	 */
	public int initHandlersJMX(MethodHandlerJMX... agentParts) {
		// When showJMX is off this returns 0 without calling any part or handler. Otherwise the
		// count covers the agent parts first, then the registry handlers, and includes only those
		// whose initHandlerJMX returned normally.
		int initted = 0;
		if (!enabledShowJMX) {
			logger.log(false, "JMX view is not enabled (showJMX), no MBeans will be registered...");
			return initted;
		}
		for (MethodHandlerJMX part : agentParts) {
			if (initHandlerJMX(part)) initted++;
		}
		// If the container gives no registry, only the agent parts are counted.
		MethodHandlerRegistry registry = controller.getPicoInstance(MethodHandlerRegistry.class);
		if (registry != null) {
			for (MethodHandlerRegistry.MethodHandler handler : registry.getMethodHandlersHash().values()) {
				if (initHandlerJMX(handler)) initted++;
			}
		}
		logger.log(false, "Initialized JMX for " + initted + " handlers and agent parts...");
		return initted;
	}

	/**
	 * Null parts are skipped and not counted. Catching Throwable also covers Errors, so one
	 * failing handler never stops the rest.
	 */
	private boolean initHandlerJMX(MethodHandlerJMX part) {
		if (part == null) return false;
		try {
			part.initHandlerJMX();
			return true;
		} catch (Throwable t) {
			logger.logWarning(false, "Could not initialize JMX for " + part.getClass().getName() + ": " + t);
			return false;
		}
	}
}
