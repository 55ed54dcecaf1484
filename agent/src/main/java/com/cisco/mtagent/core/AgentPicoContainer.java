package com.cisco.mtagent.core;

import com.cisco.mtagent.async.AsynchCorrelationInternalHandler;
import com.cisco.mtagent.async.AsynchCorrelationTracking;
import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.BootUtilsV9;
import com.cisco.mtagent.boot.utils.EncodeUtils;
import com.cisco.mtagent.boot.utils.EncryptUtils;
import com.cisco.mtagent.boot.utils.JMXUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.exit.AgentShutdown;
import com.cisco.mtagent.instrumentation.InstrumentClassCandidate;
import com.cisco.mtagent.instrumentation.InstrumentClassReview;
import com.cisco.mtagent.instrumentation.InstrumentMethod;
import com.cisco.mtagent.instrumentation.InstrumentationBootstrap;
import com.cisco.mtagent.instrumentation.InstrumentationMetrics;
import com.cisco.mtagent.instrumentation.InstrumentationTransforms;
import com.cisco.mtagent.instrumentation.SpecializedInstrumentation;
import com.cisco.mtagent.jmx.AgentMBean;
import com.cisco.mtagent.otel.TraceHistory;
import com.cisco.mtagent.otel.TraceTracking;
import com.cisco.mtagent.server.DiagnosticsServer;
import com.cisco.mtagent.utils.AnnotationUtils;
import com.cisco.mtagent.utils.ClassUtils;
import com.cisco.mtagent.utils.DiagnosticUtils;
import com.cisco.mtagent.utils.GeneralUtils;
import com.cisco.mtagent.utils.HTMLUtils;
import com.cisco.mtagent.utils.MatchUtils;
import com.cisco.mtagent.utils.NetworkUtils;
import com.cisco.mtagent.utils.YAMLUtils;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

import org.picocontainer.Characteristics;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.parameters.ConstantParameter;

/**
 * Single entry point for all other non agent boot Classes
 * 
 * This class will use dependency injection via a PicoContainer to instantiate all agent classes
 * outside of the boot classes
 */
@SuppressWarnings("rawtypes")
public class AgentPicoContainer {

    /**
     * One static container holds every agent singleton, so all lookups through getInstance share
     * the same instances for the life of the JVM.
     */
    private static final DefaultPicoContainer pico = new DefaultPicoContainer();
    private static final Logger logger = Logger.getLogger();

    /**
     * Set only after the registry and the instrumentation bootstrap both return without throwing;
     * a failed bootstrap leaves it false.
     */
    private static boolean isBootstrapped = false;

    /**
     * Pico Container - Bootstrap the MT Java Agent and all associated Agent Dependencies
     * (e.g. the InstrumentationBootstrap)
     */
    public static void bootstrapMultiTenantAgent(String agentHome, String agentArgs,
            Instrumentation inst, ClassLoader contextClassLoader, boolean isFromDynamicService,
            boolean isFromDynamicAttach, boolean isFromUnitTest, boolean isFromOSSAgent,
            boolean isFromStandaloneJavaAgent) {

        // Any exception during bootstrap is treated as fatal and ends in a full Controller
        // shutdown rather than a half-started agent.
        try {

            // Create and cache all the Classes that understand the PicoContainer
            bootstrapMultiAgentInstances();

            logger.log("Successfully bootstrapped MT Agent PicoContainer Management...");

            // Bootstrap the Registry First
            AgentPicoContainer.getInstance(MethodHandlerRegistry.class).init(agentHome, agentArgs,
                    inst);

            logger.log("Successfully bootstrapped MT Agent Handler Registry...");

            // Bootstrap the MT Agent Instrumentation Classes
            AgentPicoContainer.getInstance(InstrumentationBootstrap.class)
                    .initializeMultiTenantAgent(agentHome, agentArgs, inst, contextClassLoader,
                            isFromDynamicService, isFromDynamicAttach, isFromUnitTest,
                            isFromOSSAgent, isFromStandaloneJavaAgent);

            logger.log("Successfully bootstrapped the core MT Agent Functionality...");

            // Now we're booted
            isBootstrapped = true;

            logger.log("The MT Agent has been successfully bootstrapped...");

        } catch (Exception e) {

            String msg =
                    "Could not bootstrap the MT Agent (bootstrapMultiTenantAgent in AgentPicoContainer): "
                            + logger.getStackTrace(e);

            logger.log(false, msg);

            // This is a critical failure so call full shutdown
            Controller.getController().fullShutdown(msg);
        }
    }

    public static boolean isAgentBootstrapped() {

        return isBootstrapped;
    }

    /**
     * Register all MT Agent instances in the PicoContainer
     */
    private static void bootstrapMultiAgentInstances() {

        // The Logger and Controller must be registered before the other classes, because their
        // constructors take these two as injected parameters.
        preInitializeExistingInstances();

        // Registration only records the classes; with the CACHE characteristic each one is built
        // on first lookup and then reused.
        initializeMultiTenantAgent();

        // Set the Boot PicoContainer Method the Boot Controller
        setBootPicoContainerReflectionMethod();
    }

    /**
     * Cache the Controller and Logger
     */
    public static void preInitializeExistingInstances() {

        // Register the Logger into PICO first
        pico.as(Characteristics.CACHE).addComponent(Logger.class, logger);

        // Register the Controller into PICO first
        pico.as(Characteristics.CACHE).addComponent(Controller.class, Controller.getController());
    }

    /**
     * Create the Multi-tenant Agent Instances in the below order
     */
    public static void initializeMultiTenantAgent() {

        // Code Utils
        createSingleton(JMXUtils.class);
        // Registration order does not decide construction order; the container resolves
        // constructor dependencies when a component is first requested.
        createSingleton(MethodEntryAndExit.class);
        createSingleton(TenantRegistry.class);
        createSingleton(SpecializedInstrumentationHelper.class);
        createSingleton(SpecializedInstrumentation.class);
        // MethodHandlerRegistry is registered here and then initialised first in
        // bootstrapMultiTenantAgent, ahead of InstrumentationBootstrap.
        createSingleton(MethodHandlerRegistry.class);
        createSingleton(ReflectionUtils.class);
        createSingleton(ReflectionChainUtils.class);
        createSingleton(BootUtilsV9.class);
        createSingleton(BootUtils.class);
        createSingleton(EncryptUtils.class);
        createSingleton(EncodeUtils.class);
        createSingleton(GeneralUtils.class);
        createSingleton(HTMLUtils.class);
        createSingleton(YAMLUtils.class);
        createSingleton(NetworkUtils.class);
        createSingleton(DiagnosticUtils.class);
        createSingleton(MatchUtils.class);
        createSingleton(ClassUtils.class);
        createSingleton(AnnotationUtils.class);

        // Code
        createSingleton(DiagnosticsServer.class);
        createSingleton(AgentMBean.class);
        createSingleton(AgentShutdown.class);
        createSingleton(InstrumentationMetrics.class);
        createSingleton(InstrumentationTransforms.class);
        createSingleton(InstrumentMethod.class);
        createSingleton(InstrumentClassReview.class);
        createSingleton(InstrumentClassCandidate.class);
        // InstrumentationBootstrap is the first agent class requested after the registry, so
        // requesting it builds its whole dependency graph.
        createSingleton(InstrumentationBootstrap.class);
        createSingleton(AgentConfiguration.class);
        createSingleton(AsynchCorrelationTracking.class);
        createSingleton(AsynchCorrelationInternalHandler.class);
        createSingleton(TraceTracking.class);
        createSingleton(TraceHistory.class);
    }

    /**
     * Create a Singleton of a Class
     */
    private static void createSingleton(Class clazz) {

        logger.log(false,
                "Created Multi-Tenant Agent PicoContainer (Dependency Injection) for class "
                        + clazz.getName());

        // CACHE makes each registered class a singleton within this container; registering the
        // same class twice is rejected by the container.
        pico.as(Characteristics.CACHE).addComponent(clazz);
    }

    /**
     * Set the BootPicoContainer Reflection method in the Boot Controller to allow the Controller
     * access to the contents of the PicoContainer during runtime operations
     */
    public static void setBootPicoContainerReflectionMethod() {

        try {

            // Looked up by name and signature, so renaming getInstance or changing its parameter
            // breaks the Controller's reflective access without a compile error.
            Method bootPicoContainerMethod =
                    AgentPicoContainer.class.getMethod("getInstance", Class.class);

            Controller.getController().setBootPicoContainerMethod(bootPicoContainerMethod);

            logger.log("Successfully set the Boot Pico Container Method in the Controller...");

        } catch (Exception e) {

            // A failure here is only logged, so bootstrap carries on while the Controller has no
            // way to reach the container.
            logger.log("Could not set the Boot Pico Container Reflection Method: " + e);
        }

    }

    /**
     * Get an MT Agent Instance
     */
    public static <T> T getInstance(Class<T> componentType) {

        // Asking for a type that was never registered returns null from the container, which is
        // turned into an exception so callers never see null.
        T instance = pico.getComponent(componentType);

        if (instance == null) {

            throw new RuntimeException("Error trying to access Agent PicoContainer key "
                    + componentType + " which does not exist...");
        }

        return instance;
    }

    /**
     * Allow a constant Args parameter to be passed to Agent Classes
     */
    public static ConstantParameter getConstantParameter(Object value) {

        return new ConstantParameter(value);
    }

    // Display the contents of the PicoContainer
    @SuppressWarnings("unchecked")
    public static String showContainer() {

        StringBuilder sbuf = new StringBuilder();

        for (Object inst : pico.getComponents()) {

            // Each entry is prefixed with an HTML line break because the result is meant for HTML
            // output.
            sbuf.append("<br>" + inst.toString());
        }
        return sbuf.toString();
    }

    /**
     * Teardown the PicoContainer
     */
    public static void shutdown() {

        // Disposing does not clear the static flag or the registrations, so this is only meant to
        // run once at the end of the agent's life.
        pico.dispose();
    }

}
