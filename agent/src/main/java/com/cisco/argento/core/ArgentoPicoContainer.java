/*
 * Keeps one static PicoContainer that holds the agent's shared components, most registered as
 * cached singletons so every lookup of a class returns the same object. The tenant API is
 * registered and fetched during static initialization, because registration logging and shutdown
 * go through it. getInstance throws for any class not yet registered, so initPreBootstrap has to
 * run first; customMethodHandlerBuilder runs it on the first method-handler request, and
 * initPostBootstrap adds the diagnostics server later. fullShutdown stops the security manager,
 * event processing and heartbeat when they are present, then disposes the container and shuts down
 * the tenant.
 */
package com.cisco.argento.core;

import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.argento.transport.ProtocolUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessment;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckLibs;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckRuntime;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Properties;

import org.picocontainer.Characteristics;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.parameters.ConstantParameter;

/*
 * Pico Container
 * 
 * Just a wrapper to simplify access to Pico singletons and where the Pico 
 * container jar is accessed. 
 * 
 * This class is also used to implement the MT Tenant API interface "customMethodHandlerBuilder"
 * 
 */
public class ArgentoPicoContainer implements MTAgentTenantAPI.TenantCustomMethodHandlerBuilderInterface {

	/**
	 * Shared by every static method and by instances built through the tenant interface; instances
	 * hold no state of their own.
	 */
	private static final DefaultPicoContainer pico = new DefaultPicoContainer();
	
	/**
	 * Set only in customMethodHandlerBuilder, just before it fills the container, so later
	 * method-handler requests skip the fill.
	 */
	private static boolean isInitPreBootstrap=false;
	
	/**
	 * CACHE makes the tenant API a singleton; it is added and fetched here so that
	 * registerComponent can log from the very first registration.
	 */
	private static MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.pico.as(new Properties[]{Characteristics.CACHE})
		.addComponent(MTAgentTenantAPI.class)
		.getComponent(MTAgentTenantAPI.class);


	/**
	 * Only registers classes; Pico builds each one on its first lookup and resolves constructor
	 * dependencies then, so a constructor such as RuntimeInfo's, which looks up EventUtils and the
	 * tenant API, finds them already registered.
	 */
	public static void initPreBootstrap() {
		// If new security "event" callbacks are added make sure the callback classes are added here
		ArgentoPicoContainer.createSingleton(SecurityEventInlineCallbackManager.class);

		ArgentoPicoContainer.createSingleton(HandlerUtils.class);
		ArgentoPicoContainer.createSingleton(ServletUtils.class);
		ArgentoPicoContainer.createSingleton(EventUtils.class);
		ArgentoPicoContainer.createSingleton(NetworkUtilities.class);
		ArgentoPicoContainer.createSingleton(AuthUtilities.class);
		ArgentoPicoContainer.createSingleton(ProtocolUtilities.class);
		ArgentoPicoContainer.createSingleton(VulnerabilityAssessment.class);
		ArgentoPicoContainer.createSingleton(VulnerabilityAssessmentCheckLibs.class);
		ArgentoPicoContainer.createSingleton(VulnerabilityAssessmentCheckRuntime.class);
		ArgentoPicoContainer.createSingleton(EventProcessor.class);
		ArgentoPicoContainer.createSingleton(ReportEventBuilder.class);
		ArgentoPicoContainer.createSingleton(InfrequentEvents.class);
		ArgentoPicoContainer.createSingleton(RuntimeInfo.class);
		ArgentoPicoContainer.createSingleton(AgentSecurityManager.class);
		ArgentoPicoContainer.createSingleton(LearnedEventUtils.class);
		ArgentoPicoContainer.createSingleton(LearnedEventExcludeUtils.class);
	}
	

	/**
	 * Shorthand for registerComponent with the singleton flag set.
	 */
	private static void createSingleton(Class clazz) {
		ArgentoPicoContainer.registerComponent(true, clazz);
	}
	
	/**
	 * Registers an already-built object, so lookups of its type return that exact instance instead
	 * of constructing a new one.
	 */
	public static void createSingletonInstance(Object obj) {
		ArgentoPicoContainer.pico.as(new Properties[]{Characteristics.CACHE}).addComponent(obj);
	}

	/**
	 * With CACHE the first lookup builds the instance and keeps it; without it each lookup builds
	 * a new one.
	 */
	private static void registerComponent(boolean isSingleton, Class clazz) {
		mtAgentTenantAPI.log("Creating Argento PicoContainer (Dependency Injection) for class " + clazz.getName());
		//
		// For now keep it simple - just not a singleton or full singleton
		//
		if (isSingleton) {
			ArgentoPicoContainer.pico.as(new Properties[]{Characteristics.CACHE}).addComponent(clazz);
		} else {
			ArgentoPicoContainer.pico.addComponent(clazz);
		}
	}

	
	/**
	 * Until this runs, getInstance(DiagnosticsServer.class) throws.
	 */
	public static void initPostBootstrap() {
		ArgentoPicoContainer.createSingleton(DiagnosticsServer.class);
	}
	
	
	
	/**
	 * Never returns null: a missing registration becomes a RuntimeException naming the requested
	 * type.
	 */
	public static <T> T getInstance(Class<T> componentType) {
		T componentInstance = ArgentoPicoContainer.pico.getComponent(componentType);
		if(componentInstance == null) {
			throw new RuntimeException("Error trying to access Argento PicoContainer key " + componentType + " which does not exist...");
		} else {
			return componentInstance;
		}
	}
	
	/**
	 * Returns null for an unregistered type; fullShutdown relies on this because some components
	 * may never have been registered.
	 */
	public static <T> T getInstanceNoException(Class<T> componentType) {
		T componentInstance = ArgentoPicoContainer.pico.getComponent(componentType);
		return (componentInstance);
	}
	


	public static ConstantParameter getConstantParameter(Object value) {
		return new ConstantParameter(value);
	}
	
	
	/**
	 * Each component's toString is preceded by a <br> tag, so two components A and B give
	 * "<br>A<br>B" and an empty container gives "".
	 */
	public static String showContainer() {
		StringBuilder sbuf = new StringBuilder();
		for (Object inst:ArgentoPicoContainer.pico.getComponents()) {
			sbuf.append("<br>" + inst.toString());
		}
		return (sbuf.toString());
	}

	/**
	 * This sets the enabled flag to false, disables the security manager and Event processing,
	 * disposes the container and shuts down the tenant
	 */
	public static void fullShutdown(String reason) {
		mtAgentTenantAPI.log("Now executing a Full Shutdown, the reason is: " + reason);
		
		// Each component is looked up without an exception and skipped when absent, so shutdown
		// proceeds however far startup got.
		SecurityManagerLoadHandler securityManagerLoadHandler = getInstanceNoException(SecurityManagerLoadHandler.class);
		if (securityManagerLoadHandler != null) {
			securityManagerLoadHandler.enableOrDisableMySecurityManager(false);
		}
		EventProcessor eventProcessor = getInstanceNoException(EventProcessor.class);
		if (eventProcessor != null) {
			eventProcessor.shutdownEventProcessing();
		}
		BootstrapLoadHandler bootstrapLoadHandler =  getInstanceNoException(BootstrapLoadHandler.class);
		if (bootstrapLoadHandler != null) {
			bootstrapLoadHandler.getHeartbeatThread().setAgentEnabled(false, reason);
		}
		// The container is disposed only after its components have been told to stop, and before
		// the tenant itself is shut down.
		ArgentoPicoContainer.pico.dispose();
		mtAgentTenantAPI.fullShutdown(reason);
	}

	//
	// Different agents pull Method Handler Singletons in at different times, needs to be ready
	// if a Method Handler is called very early
	//
	public Object customMethodHandlerBuilder(String className) throws Exception {
		mtAgentTenantAPI.log("Argento PicoContainer (CustomBuilder) creating Method Handler " + className);

		// Fill Pico before the first Method handler is created
		if (!isInitPreBootstrap) {
			// The flag is set before the fill rather than after it.
			isInitPreBootstrap=true;
			ArgentoPicoContainer.initPreBootstrap();
		}

		// Loads and initializes the handler class through this class's loader, so the handler is
		// resolved from the same loader as the container that will build it.
		Class clazz = Class.forName(className, true, ArgentoPicoContainer.class.getClassLoader());
		// Registered as a cached singleton and fetched at once, so Pico constructs the handler
		// here and injects any registered dependencies its constructor asks for.
		Object methodHandler = ArgentoPicoContainer.pico
			.as(new Properties[]{Characteristics.CACHE})
			.addComponent(clazz)
			.getComponent(clazz);
		mtAgentTenantAPI.log("Argento PicoContainer (CustomBuilder) has created Method Handler instance " + 
			clazz.getName() + "@" + Long.toHexString(methodHandler.hashCode())
			+ " in loader " + methodHandler.getClass().getClassLoader());
		return(methodHandler);

	}

}
