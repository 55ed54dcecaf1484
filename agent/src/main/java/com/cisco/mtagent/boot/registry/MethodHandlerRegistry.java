/*
 * Creates and keeps MethodHandler instances by name, each loaded through an agent tenant's class
 * loader, either by no-argument constructor or by a custom builder registered for that tenant.
 * Creation stores the tenant in a static field just before instantiation, and the MethodHandler
 * constructor reads it from there, so a handler is tied to its tenant without a constructor
 * argument. A new handler is registered, given the agent home, arguments and Instrumentation from
 * init, loads an optional properties file and is then passed those properties. Any failure to
 * create a handler triggers a full agent shutdown through the Controller.
 */
package com.cisco.mtagent.boot.registry;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.JMXUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class MethodHandlerRegistry {
	
	private final ConcurrentHashMap<String, MethodHandler> methodHandlerHash = new ConcurrentHashMap<String, MethodHandler>();
	private Instrumentation instHandle = null;
	private String agentArgs;
	private String agentHome;
	private Map<String, CustomMethodHandlerInstanceBuilder> customMethodHandlerInstanceBuilderHash;
	private final Logger logger;
	private final Controller controller;
	private MethodHandler classLoadingProxyInternalHandler;
	
	//Tenant picked up by MethodHandler instances while they are constructed
	private static TenantRegistry.AgentTenant currentAgentTenant;
	
	public MethodHandlerRegistry(Logger logger, Controller controller) {
		this.logger = logger;
		this.controller = controller;
	}
	
	/**
	 * Must run before handlers are created, since initHandler copies these values into each new
	 * handler; handlers created earlier get nulls.
	 */
	public void init(String inLaunchFrom, String inAgentArgs, Instrumentation inInstHandle) {
		agentHome = inLaunchFrom;
		agentArgs = inAgentArgs;
		instHandle = inInstHandle;
	}
	
	/**
	 * The builder class is loaded and initialised in the tenant's loader and created by its
	 * no-argument constructor. One builder is kept per tenant name, so a second call for the same
	 * tenant replaces the first.
	 */
	public void addCustomMethodHandlerInstanceBuilder(String customMethodHandlerInstanceBuilderClass, TenantRegistry.AgentTenant agentTenant) throws Exception {
		CustomMethodHandlerInstanceBuilder customMethodHandlerInstanceBuilder = (CustomMethodHandlerInstanceBuilder)
			Class.forName(customMethodHandlerInstanceBuilderClass, true, agentTenant.getLoader()).newInstance();
		
		if (customMethodHandlerInstanceBuilderHash == null) {
			customMethodHandlerInstanceBuilderHash = new HashMap<String, MethodHandlerRegistry.CustomMethodHandlerInstanceBuilder>();
		}
		customMethodHandlerInstanceBuilderHash.put(agentTenant.getName(), customMethodHandlerInstanceBuilder);
	}
	
	
	/**
	 * Delegate rules create nothing and get an empty list. For proxy rules, each created handler
	 * is stored as the proxy handler in turn, so the last name in the array wins.
	 */
	public List<MethodHandler> createMethodHandlersOnRuleCreation(String[] handlerNames, TenantRegistry.AgentTenant agentTenant, boolean isProxy, boolean isDelegate) {
		List<MethodHandler> methodHandlerList = new ArrayList<MethodHandlerRegistry.MethodHandler>();
		MethodHandler methodHandler = null;
		
		for(int i=0; i<handlerNames.length; i++) {
			if (!isDelegate) {
				methodHandler = createMethodHandler(handlerNames[i], agentTenant);
				methodHandlerList.add(methodHandler);
				if (isProxy) {
					classLoadingProxyInternalHandler = methodHandler;
					logger.log("NOTE: Setting a Class Loading Proxy Internal Handler " + methodHandler);
				}
			}
		}
		
		return methodHandlerList;
	}
	
	
	public Map<String, MethodHandler> getMethodHandlersHash() {
		return methodHandlerHash;
	}
	
	
	public MethodHandler getMethodHandler(String name) {
		return methodHandlerHash.get(name);
	}
	
	public MethodHandler getProxyMethodHandler() {
		return classLoadingProxyInternalHandler;
	}
	
	
	/**
	 * A name already in the map returns the existing handler, even when it came from another
	 * tenant's loader; the mismatch is only logged as a warning.
	 */
	private MethodHandler createMethodHandler(String handlerName, TenantRegistry.AgentTenant agentTenant) {
		logger.log(false, "Loading " + handlerName + " from Tenant " + agentTenant.getName() + " into Classloader " + agentTenant.getLoader());
		
		MethodHandler methodHandler = methodHandlerHash.get(handlerName);
		
		if (methodHandler != null) {
			/**
			 * NOTE:  We still allow the methodHandler be set to the loaded methodHandler from above
			 */
			if (agentTenant.getLoader() != methodHandler.agentTenant.getLoader()) {
				logger.logWarning(false, "Method Handler " + handlerName + " is being loaded in 2 different Tenants, Original: " + methodHandler.agentTenant.getLoader() + "  , New: " + agentTenant.getLoader() + ", it will not be loaded...");
			}

		}
		else {
			try {
				//The new handler takes its tenant from here during construction
				MethodHandlerRegistry.currentAgentTenant = agentTenant;
				methodHandler = getMethodHandlerInstance(handlerName, agentTenant);
				// A null from a custom builder and an errorMsg set on the handler are both turned
				// into exceptions here, so they take the shutdown path below.
				if (methodHandler == null) {
					throw new Exception("Cannot find handler name " + handlerName + " to load...");
				}
				else if (methodHandler.errorMsg != null) {
					throw new Exception("Error loading handler " + handlerName + ", Error: " + methodHandler.errorMsg);
				}
				
				methodHandlerHash.put(handlerName, methodHandler);
				
				// The simple class name becomes the handler name. A handler class
				// com.example.FooHandler therefore reads "FooHandler.properties" from the tenant's
				// config directory, and initProperties gets null when that file does not exist.
				methodHandler.initHandler(methodHandler.getClass().getSimpleName(), agentHome, agentArgs, instHandle);
				methodHandler.initProperties(methodHandler.getProperties());
				logger.log(false, "Just loaded and Initted Handler " + handlerName + " into Classloader " + agentTenant.getLoader());
			}
			catch (Throwable t) {
				String msg = "Error creating handler " + handlerName + " in Classloader " + agentTenant.getLoader() + ", now shutting down agent , Error: " + logger.getStackTrace(t);
				logger.log(msg);
				if (t.getCause() != null) {
					logger.log(false, "Additional cause of the error is: " + logger.getStackTrace(t.getCause()));
				}
				
				controller.fullShutdown("Handler could not be initialized...\n" + msg);
			}
		}
		
		return methodHandler;
	}
	
	
	/**
	 * A custom builder registered under the tenant's name takes precedence over loading the class
	 * by name with initialisation.
	 */
	private MethodHandler getMethodHandlerInstance(String handlerName, TenantRegistry.AgentTenant agentTenant) throws Exception {
		if (customMethodHandlerInstanceBuilderHash != null
				&& customMethodHandlerInstanceBuilderHash.get(agentTenant.getName()) != null) {
			CustomMethodHandlerInstanceBuilder customMethodHandlerInstanceBuilder = customMethodHandlerInstanceBuilderHash.get(agentTenant.getName());
			return (MethodHandler) 
					customMethodHandlerInstanceBuilder.customMethodHandlerBuilder(handlerName);
		}
		else {
			return (MethodHandler) 
					Class.forName(handlerName, true, agentTenant.getLoader()).newInstance();
		}
	}


	
	/**
	 * Subclasses implement handlerEntry and handlerExit, which receive the instance, arguments and
	 * method identity. The tenant is fixed at construction from the registry's static field, and
	 * the other settings arrive later through initHandler.
	 */
	public static abstract class MethodHandler implements JMXUtils.MethodHandlerJMX {
		private String handlerName;
		private final TenantRegistry.AgentTenant agentTenant;
		private String agentHome;
		private String agentArgs;
		private Instrumentation instrumentation;
		private Properties properties;

		/**
		 * Entry and exit counts, kept separately by updateCalls and shown by toString.
		 */
		private volatile long entryCalls;
		private volatile long exitCalls;
		private Logger logger;
		private String errorMsg;
		
		public MethodHandler() {
			this.agentTenant = MethodHandlerRegistry.currentAgentTenant;
		}
		
		/**
		 * Requires a non-null tenant, because loading properties reads the tenant's config
		 * directory.
		 */
		public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {
			this.handlerName = handlerName;
			this.agentHome = agentHome;
			this.agentArgs = agentArgs;
			this.instrumentation = instrumentation;
			logger = Logger.getLogger();
			loadPropertiesIfThere();
		}
		
		public void initHandlerJMX() {
		}
		
		public String toString() {
			StringBuilder sbuf = new StringBuilder();
			
			sbuf.append("Name: " + handlerName);
			
			if (agentTenant != null) {
				sbuf.append("  , Tenant: " + agentTenant.getName());
				sbuf.append("  , Home: " + agentTenant.getTenantHome());
			}
			
			sbuf.append("  , EntryCalls: " + entryCalls);
			sbuf.append("  , ExitCalls: " + exitCalls);
			
			return sbuf.toString();
		}
		
		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}
		
		public void updateCalls(boolean isEntry) {
			if (isEntry) {
				entryCalls++;
			}
			else {
				exitCalls++;
			}
		}
		
		/**
		 * A missing file leaves properties null. A read failure is only logged and leaves a
		 * Properties object that may be empty or partly filled.
		 */
		private void loadPropertiesIfThere() {
			//handler.properties
			String propsFile = getAgentTenant().getConfigDir() + File.separator + handlerName + ".properties";
			
			if (! new File(propsFile).exists()) {
				logger.log(false, "Bypassing loading of properties for handler " + handlerName + " , property file " + propsFile + " does not exist");
				return;
			}
			
			try {
				logger.log(false, "Loading properties file for handler " + handlerName);
				properties = new Properties();
				try (FileInputStream propsStream = new FileInputStream(propsFile)) {
					properties.load(propsStream);
				}
			}
			catch (Exception e) {
				logger.log(false, "Could not load MethodHandler " + handlerName + " properties");
			}
		}
		
		
		/**
		 * An abstract method handler can override this if and only if it has a reason for it. 
		 * This will be taken on the rule creation or just after the loading of the handler
		 */
		public void initProperties(Properties properties) {}
		
		public Properties getProperties() {
			return properties;
		}
		
		public TenantRegistry.AgentTenant getAgentTenant() {
			return agentTenant;
		}
		
		public String getAgentHome() {
			return agentHome;
		}
		
		public String getAgentArgs() {
			return agentArgs;
		}
		
		public Instrumentation getInstrumentation() {
			return instrumentation;
		}
		
		public String getHandlerName() {
			return handlerName;
		}
		
		
		abstract public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id);
		abstract public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id);
	}
	
	
	/**
	 * An abstract class that is meant to be used in those cases that you just want something to load up but not actually do anything.
	 * Note that using this should be for unique cases only and not used generally.
	 *
	 */
	public static abstract class LoadHandler extends MethodHandler {
    	public LoadHandler() {
    	}

		@Override
		public void initHandlerJMX() {
		}

		@Override
		public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
		}

		@Override
		public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
		}
	}
	
	public interface ProxyMethodHandler {
		public void associateDelegateMethodHandlerWithProxy(TenantRegistry.AgentTenant agentTenant, String[] handlerNames, String className, Object inst, String methodName);
	}
	
	/**
	 * This should rarely be used and only in cases in a special computed instance is needed...
	 */
	public static interface CustomMethodHandlerInstanceBuilder {
		public Object customMethodHandlerBuilder(String className) throws Exception;
	}
	//Generic callback into agent code
	public static interface InlineMethodHandlerCallback {
		public Object universalCallback(Object[] args);
	}

}
