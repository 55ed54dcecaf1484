/*
 * Boots the agent's instrumentation. initializeMultiTenantAgent records the platform flags and
 * loads the configuration, then runs finishInitialization unless the controller reports shutdown.
 * finishInitialization builds the transforms from the container, prepares Javassist and
 * specialized instrumentation, and starts the class-matching thread, the optional diagnostics
 * server and the delayed health snapshot thread; on the OSS agent path it also sets up
 * OpenTelemetry delegation and OTIS registration. The instance publishes itself as a static
 * singleton when initialization starts, and later calls such as attachTransformerIfEnabled and the
 * vitals methods read the Instrumentation handle, transforms and configuration stored then. The
 * two show methods assemble <br>-separated text from counters held by the shared registries and
 * helpers.
 */
package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.BootUtilsV9;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.exit.AgentShutdown;
import com.cisco.mtagent.server.DiagnosticsServer;
import com.cisco.mtagent.utils.ClassUtils;
import com.cisco.mtagent.utils.DiagnosticUtils;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;

import lombok.Getter;

/**
 * The class that is contacted for bootstrapping instrumentation
 *
 */
public class InstrumentationBootstrap {

  /**
   * Set by initializeMultiTenantAgent to the instance being initialized, so getInstance returns
   * null until that call.
   */
  private static InstrumentationBootstrap instrumentationBootstrap = null;

  /**
   * Callback type for work added through addHealthSnapshotRegistration; each one runs once on the
   * health snapshot thread after the vitals are logged.
   */
  public interface HealthSnapshotRegistration {
    public void takeSnapshot();
  }

  @Getter
  private final InstrumentMethod instrumentMethod;
  @Getter
  private final InstrumentClassReview instrumentClassReview;
  private String agentHome;
  /**
   * Stored by initializeMultiTenantAgent and null before it, so attachTransformerIfEnabled and the
   * specialized instrumentation setup need that call first.
   */
  private Instrumentation instHandle = null;
  @Getter
  private InstrumentationTransforms instrumentationTransforms;
  @Getter
  private AgentConfiguration agentConfiguration;
  private final TenantRegistry tenantRegistry;
  private final MethodHandlerRegistry methodHandlerRegistry;
  @Getter
  private final MethodEntryAndExit methodEntryAndExit;
  private final BootUtils bootUtils;
  private final Logger logger;
  private final Controller controller;
  private final BootUtilsV9 bootUtilsV9;
  private final ReflectionUtils reflectionUtils;
  /**
   * Both log event flags are set in finishInitialization only on the OSS agent path and otherwise
   * keep their default false; the fake flag can also be set by setAndGetDoSendFakeLogEvents.
   */
  @Getter
  private boolean doSendLogEvents;
  @Getter
  private boolean doSendFakeLogEvents;

  /**
   * Read once at construction and decides whether attachTransformerIfEnabled registers the
   * transforms with the JVM.
   */
  private final boolean allowTransformer;

  // REGISTRATIONS CALLED WHEN THE HEALTH SNAPSHOT IS TAKEN AFTER STARTUP
  private List<HealthSnapshotRegistration> healthSnapShotRegistrationsList = new ArrayList<HealthSnapshotRegistration>();

  public InstrumentationBootstrap(ClassUtils classUtils, InstrumentMethod instrumentMethod,
      InstrumentClassReview instrumentClassReview, TenantRegistry tenantRegistry,
      MethodHandlerRegistry methodHandlerRegistry, MethodEntryAndExit methodEntryAndExit,
      BootUtils bootUtils, BootUtilsV9 bootUtilsV9, Logger logger, Controller controller,
      ReflectionUtils reflectionUtils) {

    this.instrumentMethod = instrumentMethod;
    this.instrumentClassReview = instrumentClassReview;
    this.tenantRegistry = tenantRegistry;
    this.methodHandlerRegistry = methodHandlerRegistry;
    this.methodEntryAndExit = methodEntryAndExit;
    this.bootUtils = bootUtils;
    this.bootUtilsV9 = bootUtilsV9;
    this.logger = logger;
    this.controller = controller;
    this.reflectionUtils = reflectionUtils;

    // Defaults to true; any value other than true, ignoring case, disables it, so values such as
    // yes or 1 turn the transformer off.
    allowTransformer = BootUtils
        .getPropertyOrEnv("multi.tenant.agent.debug.allow.transformer", "true")
        .equalsIgnoreCase("true");
  }

  /**
   * Returns the instance last passed through initializeMultiTenantAgent, or null if none has been.
   */
  public static InstrumentationBootstrap getInstance() {
    return (instrumentationBootstrap);
  }

  public String getAgentHome() {
    return (agentHome);
  }

  /**
   * Start the MultiTenantAgent instrumentation here.
   * 
   * @param agentHome - the agent home directory
   * @param configFile - the name of the configuration file
   * @param inst - the instrumentation object
   * @param contextLoader - the context class loader
   * @param isFromDynamicService - if true is platform is via OSGi service
   * @param isFromDynamicAttach - if true is platform is via attach
   * @param isFromUnitTest - if true the agent is from a unit test
   * @param isFromOSSAgent - if true is platform is from OSS Agent
   * @param isFromStandaloneJavaAgent - if true is platform is standalone Java Agent
   * 
   */
  public void initializeMultiTenantAgent(String agentHome, String configFile, Instrumentation inst,
      ClassLoader contextLoader, boolean isFromDynamicService, boolean isFromDynamicAttach,
      boolean isFromUnitTest, boolean isFromOSSAgent, boolean isFromStandaloneJavaAgent)
      throws Exception {

    try {

      // Published before configuration, so code reached during configureAgent or later startup can
      // find this instance via getInstance.
      instrumentationBootstrap = this;

      controller.setAgentShutdownInstance(
          AgentPicoContainer.getInstance(com.cisco.mtagent.exit.AgentShutdown.class));

      // The flags are passed positionally, in the same order as this method's parameters.
      controller.setAgentPlatformType(new boolean[]{isFromDynamicService, isFromDynamicAttach,
          isFromUnitTest, isFromOSSAgent, isFromStandaloneJavaAgent});

      instHandle = inst;

      this.agentHome = agentHome;

      agentConfiguration = AgentPicoContainer.getInstance(AgentConfiguration.class);
      // The configuration must be loaded before finishInitialization, which reads settings such as
      // the anonymous class transform flag and the rule list.
      agentConfiguration.configureAgent(agentHome, configFile, isFromDynamicService);

      if (controller.isJava9Plus()) {
        // PROCESS ANY SPECIFIC MODULE PROPERTIES
        bootUtilsV9.processModuleProperties();
      }

      // ONLY FINISH THE INITIALIZATION IF THE AGENT HAS NOT BEEN SHUT DOWN
      if (!controller.isShutdown()) {

        // Runs only when the controller does not report shutdown at this point; otherwise the
        // transforms, threads and servers are never set up.
        finishInitialization(contextLoader, isFromDynamicService, isFromDynamicAttach,
            isFromUnitTest, isFromOSSAgent, isFromStandaloneJavaAgent);
      }

      if (isFromUnitTest) {

        // The unit test shutdown hook is registered even when shutdown caused initialization to be
        // skipped.
        setUnitTestShutdown();
      } // END OF IS FROM UNIT TEST
      return;

    } catch (Exception t) {

      // Only Exception is caught: its stack trace is logged and the same exception is rethrown to
      // the caller, while Errors pass through without this log line.
      logger.log(false, "Error occurred in initializing the MT Agent: " + logger.getStackTrace(t));
      throw t;
    }

  }

  private void setUnitTestShutdown() {

    // SHUTDOWN STILL NEEDS TO RUN AT THE END OF THE UNIT TEST
    controller.addShutdownHookExt(new Runnable() {
      @Override
      public void run() {

        // Looks up AgentShutdown in the container when the hook runs, not when it is registered.
        AgentPicoContainer.getInstance(com.cisco.mtagent.exit.AgentShutdown.class)
            .agentShutdown("End of Unit Test");
      }
    });
  }

  /**
   * Rereads the fake log events property, stores it and returns it; the result is false unless the
   * value is true, ignoring case.
   */
  public boolean setAndGetDoSendFakeLogEvents() {
    doSendFakeLogEvents =
        BootUtils.getPropertyOrEnv("multi.tenant.agent.otel.send.fake.log.events", "false")
            .equalsIgnoreCase("true");
    return (doSendFakeLogEvents);
  }

  private void finishInitialization(ClassLoader contextLoader, boolean isFromDynamicService,
      boolean isFromDynamicAttach, boolean isFromUnitTest, boolean isFromOSSAgent,
      boolean isFromStandaloneJavaAgent) throws Exception {

    // Loaded without initialization through this class's loader and logged next to the loader of
    // the directly referenced Controller, which shows whether both resolve to the same loader.
    Class bootControllerClass =
        Class.forName("com.cisco.mtagent.boot.Controller", false, getClass().getClassLoader());

    logger.log(false,
        "Boot loader class check for Controller: " + bootControllerClass.getClassLoader()
            + " Context: " + Controller.class.getClassLoader());

    // SET THE CONTEXT CLASS LOADER BEFORE CREATING THE TRANSFORMS
    Thread.currentThread().setContextClassLoader(contextLoader);
    // The context loader was set just before, so the container creates the transforms while that
    // loader is in effect.
    instrumentationTransforms =
        AgentPicoContainer.getInstance(InstrumentationTransforms.class);

    // These platforms get the boot jar added to the default ClassPool; for an agent home of
    // /opt/agent on a Unix system the path is /opt/agent/lib/mtAgent-boot.jar. The standalone Java
    // agent path alone skips this.
    if (isFromDynamicService || isFromOSSAgent || isFromDynamicAttach || isFromUnitTest) {

      // ADD THE BOOT JAR SO JAVASSIST CAN FIND THE BOOT CLASSES
      String bootJar =
          agentHome + File.separator + "lib" + File.separator + "mtAgent-boot.jar";
      logger.log(
          "Adding the boot jar to the Javassist class path so we can find it...");
      ClassPool.getDefault().insertClassPath(bootJar);
    }

    SpecializedInstrumentation specializedInstrumentation =
        AgentPicoContainer.getInstance(SpecializedInstrumentation.class);
    logger.log(
        "Initializing Specialized Instrumentation for possible use...");
    // Needs instHandle and the transforms created above, so it must come after them.
    specializedInstrumentation.initSpecializedInstrumentation(instHandle,
        agentConfiguration.isUseAnonymousClassTransform(), instrumentationTransforms,
        instrumentMethod);

    // The controller receives the transforms here; adding them to the JVM as a transformer is a
    // separate step in attachTransformerIfEnabled.
    controller.setTransformer(instrumentationTransforms);

    // Starts the background thread that retransforms loaded classes on a match, after the
    // transforms are registered with the controller.
    instrumentClassReview.startReviewAndRetransformOnClassMatchThread();

    logger.log(false, "Started the reviewing classes thread...");

    // Compared with equals, so, unlike the other switches here, only the exact lowercase true
    // enables it.
    boolean enableDiagnosticsServer = BootUtils
        .getPropertyOrEnv("multi.tenant.agent.enable.diagnostics.server", "false")
        .equals("true");

    // The server is skipped only in production mode without the property; for example, production
    // mode with TRUE in upper case still disables it, while any non-production mode enables it.
    if (!enableDiagnosticsServer && controller.isProductionMode()) {

      logger.log(false,
          "Disabling the use of the Diagnostics Server based on being in production mode...");

    } else {

      // GET THE DIAGNOSTICS SERVER INSTANCE...SINGLETON...STATIC METHOD USED

      logger.log(false,
          "Enabling the use of the Diagnostics Server...will require the correct configuration to actually use...");

      // Obtains the shared server for this agent home and starts its thread; as the message above
      // says, it still needs the right configuration before it can be used.
      DiagnosticsServer server = DiagnosticsServer.getDiagnosticsServerInstance(agentHome);

      server.setupDiagnosticsServerThread();

      controller.setEnabledDiagnosticsServer(true);
    }

    // Replaces <br> with newlines so the switch settings print as separate log lines.
    logger.log(false,
        "Current Operational Mode Settings: \n" + controller.showSwitchConfigurations()
            .replace("<br>", "\n") + "\n");
    controller.warnSwitchConfigurations();

    // LAUNCH HEALTH SNAPSHOTS
    launchHealthSnapshotsAfterStartup();

    // The OpenTelemetry log settings and OTIS registration apply only on the OSS agent path.
    if (isFromOSSAgent) {

      doSendLogEvents =
          BootUtils.getPropertyOrEnv("multi.tenant.agent.otel.send.log.events", "false")
              .equalsIgnoreCase("true");

      doSendFakeLogEvents =
          BootUtils.getPropertyOrEnv("multi.tenant.agent.otel.send.fake.log.events", "false")
              .equalsIgnoreCase("true");

      logger.log(
          "OTEL pipeline is " + (doSendLogEvents ? "" : "NOT") + " configured to send events as logs...");

      logger.log(
          "OTEL pipeline is " + (doSendFakeLogEvents ? "" : "NOT") + " configured to send FAKE events as logs...");

      // A value that is not an integer makes parseInt throw, which ends initialization through the
      // catch in initializeMultiTenantAgent; the default 0 means no registration.
      int maxAttempts = Integer.parseInt(BootUtils.getPropertyOrEnv(
          "multi.tenant.agent.local.otis.registration.attempts", "0"));

      // Delegation is needed when events are sent as logs or registration will run; for example, 3
      // attempts with log events off still delegates and then launches registration.
      if (doSendLogEvents || maxAttempts > 0) {

        // ...DELEGATE OPENTELEMETRY CLASSES TO THE OSS AGENT LOADER
        ClassLoader mtAgentLoader = getClass().getClassLoader();

        logger.log("Setting Delegation from the MT Agent Class Loader (" + mtAgentLoader
            + ") to the OSS Agent Classloader (" + controller.getOssAgentClassLoader()
            + ") for loading classes...");

        // Delegates the io.opentelemetry prefix to the OSS agent loader before the registration
        // class below is loaded through this agent's loader.
        modifyMultiTenantAgentLoaderDelegation("io.opentelemetry",
            controller.getOssAgentClassLoader(), true);

        if (maxAttempts > 0) {

          // LAUNCH REGISTER THREAD
          String otisEndPoint = BootUtils
              .getPropertyOrEnv("multi.tenant.agent.local.otis.registration.endpoint");

          String otisEndPointAPIKey = BootUtils
              .getPropertyOrEnv("multi.tenant.agent.local.otis.registration.endpoint.apikey");

          // The endpoint and API key are read with no default value and passed on unchanged.
          launchOTISRegistrationThread(mtAgentLoader, maxAttempts, otisEndPoint,
              otisEndPointAPIKey);
        }
      }

    }
  }

  private void launchOTISRegistrationThread(ClassLoader mtAgentLoader, int maxAttempts,
      String otisEndPoint, String otisEndPointAPIKey) throws Exception {

    logger.log("Starting the OTIS Registration Thread..." + "maximum register attempts: "
        + maxAttempts + ", OTIS Endpoint: " + otisEndPoint);

    try {
      // Loaded by name and initialized through the agent loader after delegation is set.
      Class registerOTISClass =
          Class.forName("com.cisco.mtagent.otel.RegisterThruOTIS", true, mtAgentLoader);
      // Invoked with a null target and with argument types int, String, String, matching the
      // values passed.
      reflectionUtils.executeMethod("sendSpansToRegisterThread", // METHOD
          registerOTISClass, // CLASS
          null, // TARGET OBJECT
          new Class[]{int.class, String.class, String.class}, // METHOD CLASS ARGS
          new Object[]{maxAttempts, otisEndPoint, otisEndPointAPIKey}); // METHOD ARGS

    } catch (Throwable t) {
      // Any Throwable is logged and swallowed, so a failed registration launch does not stop
      // startup despite the throws clause.
      logger.log("Could not launch OTIS Registration Thread..." + t + "  " + t.getCause() + "\n"
          + logger.getStackTrace(t));
    }
  }

  /**
   * ADDS OR REMOVES THE SPECIFIED PACKAGE IN THE DELEGATE LOADER LIST THAT SHOULD BE HANDLED
   */
  public void modifyMultiTenantAgentLoaderDelegation(String prefix, ClassLoader loader,
      boolean doAdd) throws Exception {

    // Calls setDelegateLoader reflectively on the loader instance that loaded this class, looked
    // up on that loader's own runtime class, which must provide a (String, ClassLoader, boolean)
    // method of that name.
    reflectionUtils.executeMethod("setDelegateLoader",
        getClass().getClassLoader().getClass(), getClass().getClassLoader(),
        new Class[] {String.class, ClassLoader.class, boolean.class},
        new Object[]{prefix, loader, doAdd});
  }

  public void addHealthSnapshotRegistration(HealthSnapshotRegistration healthSnapshotRegistration) {

    // A registration runs only if it is in the list when the snapshot thread reaches its loop
    // after the configured wait.
    healthSnapShotRegistrationsList.add(healthSnapshotRegistration);
  }

  private void launchHealthSnapshotsAfterStartup() {

    Thread t = new Thread("Cisco-Multi-Tenant-Agent-Launch-Health-Snapshot") {
      @Override
      public void run() {
        // Sleeps the configured minutes times 60,000 milliseconds (for example, 5 minutes gives
        // 300,000 ms), then logs the vitals and runs each registration in list order.
        try {

          logger.log("Launched Health Snapshot Thread...waiting for "
              + controller.getHealthSnapshotMinutes() + " minutes to take health " + " snapshot...");

          // WAIT THE CONFIGURED NUMBER OF MINUTES AFTER STARTUP
          Thread.sleep(controller.getHealthSnapshotMinutes() * 60 * 1000);

          // SHOW HEALTH STATS...USE SHOW VITALS...SAME THING
          DiagnosticUtils diagnosticUtils =
              AgentPicoContainer.getInstance(DiagnosticUtils.class);
          logger.log("Executing Vitals Snapshot======>\n"
              + diagnosticUtils.showVitals().replace("<br>", "\n") + "\n");

          // A registration that throws ends the loop, so any later registrations are skipped; the
          // catch below only logs a warning.
          for (HealthSnapshotRegistration healthSnapshotRegistration : healthSnapShotRegistrationsList) {

            healthSnapshotRegistration.takeSnapshot();
          }
        } catch (Throwable t) {

          logger.logWarning(false, "Could not snapshot Vitals for Log: " + t);
        }
      }
    };

    // A daemon thread, so a pending sleep does not keep the JVM alive.
    t.setDaemon(true);

    // CANNOT START THIS THREAD UNTIL AFTER THE AGENT HAS STARTED
    controller.waitOnAgentStartBeforeStartingThread(t, "Launch Health Snapshot...");
  }

  /**
   * Does nothing when allowTransformer is false; otherwise it relies on instHandle and
   * instrumentationTransforms having been set during initialization.
   */
  void attachTransformerIfEnabled() {

    // THE 2ND PARAMETER ALLOWS THE TRANSFORMER TO RETRANSFORM CLASSES
    if (allowTransformer) {
      instHandle.addTransformer(instrumentationTransforms, true);
      logger.log(false,
          "Added the transformer class: " + InstrumentationTransforms.class.getName());
    }
  }

  /**
   * Builds a <br>-separated string of counters taken from the transforms, the specialized helper,
   * the entry and exit tracker, the method compiler and the class-matching thread.
   */
  public String getInstrumentationVitals() {

    StringBuilder sbuf = new StringBuilder();

    sbuf.append("<br>Transforms: " + instrumentationTransforms.getTransforms());
    sbuf.append("<br>ReTransforms: " + instrumentationTransforms.getClassTransforms());
    sbuf.append("<br>ReTransforms on Class Match: "
        + instrumentationTransforms.getClassCheckTransforms());
    sbuf.append("<br>Classes Instrumented Immediately Retransformed: "
        + instrumentationTransforms.getImmediateRetransforms());
    sbuf.append("<br>Class Callbacks to be Immediately Retransformed (Class Matched): "
        + instrumentationTransforms.getImmediateRetransformCallbacks());

    SpecializedInstrumentationHelper specializedInstrumentationHelper =
        AgentPicoContainer.getInstance(SpecializedInstrumentationHelper.class);
    sbuf.append(
        "<br>Class Callbacks to be Immediately Retransformed: (Total): "
            + specializedInstrumentationHelper.getClassCallbacks());

    sbuf.append("<br>Classes Instrumented Retransformed: "
        + instrumentationTransforms.getInstrumentedTransforms());
    sbuf.append("<br>Classes Instrumented: "
        + methodEntryAndExit.getInstrumentedClassHash().size());
    sbuf.append(
        "<br>CannotCompileExceptions: " + instrumentMethod.getCannotCompileClass());
    // Instance details are added only when at least one compile failure was counted.
    if (instrumentMethod.getCannotCompileClass() > 0) {

      sbuf.append("<br>ConnotCompileExceptIonInstances:<br>"
          + instrumentMethod.getCannotCompileClassInstances());
    }
    sbuf.append("<br>Instrumentation Entrys: "
        + methodEntryAndExit.getEntryCalls());
    sbuf.append("<br>Instrumentation Exits: "
        + methodEntryAndExit.getExitCalls());
    sbuf.append("<br>Current Review Transform Class Cycles: "
        + instrumentClassReview.getReviewLoadedClassCycles());
    // The two hash sizes are included only once the controller reports that the agent has started.
    if (controller.isAgentStarted()) {
      sbuf.append("<br>Current Review New Transform Classes Hash: "
          + instrumentClassReview.getNewClassesListFromTransform().size());
      sbuf.append("<br>Current Reviewed Classes Hash: "
          + instrumentClassReview.getReviewedLoadedClassHash().size());
    }
    sbuf.append("<br>Transforms: "
        + instrumentationTransforms.getTransforms());
    sbuf.append("<br>Self Monitoring Events: "
        + methodEntryAndExit.getSelfMonitoringEvents());

    return (sbuf.toString());
  }

  /**
   * Summarizes the switches and registry sizes, appends getInstrumentationVitals, then lists
   * rules, handlers and instrumented class names, and finally the instrumented methods split by
   * whether they have been called.
   */
  public String showInstrumentation(boolean active) {

    StringBuilder sbuf = new StringBuilder();
    sbuf.append("<br>Instrumentation Enabled: "
        + methodEntryAndExit.isInstrumentationEnabled());
    sbuf.append("<br>Transforms Enabled: "
        + instrumentationTransforms.isEnableTransforms());
    sbuf.append("<br>Rules: " + agentConfiguration.getInstrumentationRuleList().size());
    sbuf.append("<br>Tenants: " + tenantRegistry.getTenants().size());
    sbuf.append("<br>Handlers: " + methodHandlerRegistry.getMethodHandlersHash().size());
    sbuf.append("<br>Classes: "
        + instrumentClassReview.getReviewedLoadedClassHash().size());
    sbuf.append("<br>Cycles: "
        + instrumentClassReview.getReviewLoadedClassCycles());
    sbuf.append(getInstrumentationVitals());
    sbuf.append("<br>Handler Entrys: " + methodEntryAndExit.getHandlerEntryCalls());
    sbuf.append("<br>Handler Exits: " + methodEntryAndExit.getHandlerExitCalls());

    sbuf.append("<br><br>>>>>> Instrumentation Rules: <br>");
    for (InstrumentationRule rule : agentConfiguration.getInstrumentationRuleList()) {

      sbuf.append("<br>" + rule + "<br>");
    }

    sbuf.append("<br><br>>>>>> Method Handlers: <br>");
    for (MethodHandlerRegistry.MethodHandler methodHandler : methodHandlerRegistry.getMethodHandlersHash().values()) {

      sbuf.append("<br>" + methodHandler + "<br>");
    }

    sbuf.append("<br><br>>>>>>Classes Instrumented: "
        + methodEntryAndExit.getInstrumentedClassHash().size() + "<br>");

    for (String className : methodEntryAndExit.getInstrumentedClassHash().keySet()) {

      sbuf.append("<br>" + className);
    }

    sbuf.append("<br><br>>>>>>Methods Instrumented Not Active: <br>");
    int activeCount = 0;
    // The first pass prints methods with zero calls and counts the rest, because the active
    // heading needs that count before the second pass prints them; for example, three methods with
    // 0, 2 and 5 calls print one here and give a count of 2.
    for (MethodEntryAndExit.InstrumentedMethod tc : methodEntryAndExit.getInstrumentedMethodHash().values()) {

      if (tc.getCalls() > 0) {
        activeCount++;
        continue;
      }
      sbuf.append("<br>" + tc);
    }

    sbuf.append("<br><br>>>>>>Methods Instrumented Active: " + activeCount + "<br>");
    for (MethodEntryAndExit.InstrumentedMethod tc : methodEntryAndExit.getInstrumentedMethodHash().values()) {

      if (tc.getCalls() > 0) {
        sbuf.append("<br>" + tc);
      }
    }
    return (sbuf.toString());
  }
}
