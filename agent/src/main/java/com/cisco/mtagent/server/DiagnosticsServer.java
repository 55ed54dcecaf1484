/*
 * Runs an embedded HTTP or HTTPS diagnostics server inside the agent, controlled by a properties
 * file in the agent home that a file watcher polls. When the watcher reports the file present,
 * fileChanged reloads its settings: the keystore, the password handles decoded through
 * fixUpProperties, and the port, which a property or environment value can override. If those
 * settings are valid, it tries up to OPEN_PORT_MAX_RANGE consecutive ports; when the file is
 * missing, the server is stopped. Every registered context is served by handle, which finds the
 * DiagnosticsServerInterface for the request path, writes its answer and may save a copy under the
 * launch directory. The built-in /agent context sends query parameters through processCommand's
 * ordered chain of commands, and services added before agent start are queued and registered on
 * each launch.
 */
package com.cisco.mtagent.server;

import com.cisco.mtagent.async.AsynchCorrelationTracking;
import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.BootUtilsV9;
import com.cisco.mtagent.boot.utils.EncryptUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.exit.AgentShutdown;
import com.cisco.mtagent.instrumentation.InstrumentationBootstrap;
import com.cisco.mtagent.instrumentation.InstrumentationTransforms;
import com.cisco.mtagent.otel.TraceTracking;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.cisco.mtagent.utils.DiagnosticUtils;
import com.cisco.mtagent.utils.GeneralUtils;
import com.cisco.mtagent.utils.HTMLUtils;
import com.cisco.mtagent.utils.MatchUtils;
import com.cisco.mtagent.utils.NetworkUtils;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lombok.Getter;

/**
 * Acts as the one HttpHandler for every context it creates and as the watcher callback for the
 * properties file. Most mutable state (server, pool, current settings, isActive) is shared between
 * the watcher thread, the launch path and request threads.
 */
public class DiagnosticsServer implements HttpHandler, GeneralUtils.FileWatchCallback {

  /**
   * The scan is exclusive of the upper bound, so a configured port of 9000 tries 9000 through
   * 9009.
   */
  private final static int OPEN_PORT_MAX_RANGE = 10; // 10 ports to scan
  /**
   * Filled once by getDiagnosticsServerInstance; getInstance returns null before that, and both
   * RuntimeInterface and processCommand read settings through it.
   */
  private static DiagnosticsServer serverInstance = null;

  final private GeneralUtils generalUtils;
  final private MatchUtils matchUtils;
  final private InstrumentationBootstrap
      instrumentationBootstrap;
  final private DiagnosticUtils diagnosticUtils;
  final private InstrumentationTransforms instrumentationTransforms;
  final private ReflectionUtils reflectionUtils;
  final private BootUtilsV9 bootUtilsV9;
  final private ReflectionChainUtils reflectionChainUtils;
  final private NetworkUtils networkUtils;

  /**
   * Replaced by each launch attempt; addService creates contexts on whatever server this holds, so
   * it must be set before services are added.
   */
  private HttpServer server;
  private ExecutorService threadPool;
  /**
   * Assigned only on the first getDiagnosticsServerInstance call; it is the base directory for the
   * keystore file, the heap dump and saveAs copies.
   */
  private String launchDir;

  /**
   * Assigned before services are added and the server is started, so if a later step of that
   * attempt fails it keeps the failed port while isActive stays false.
   */
  private int selectedPort = -1; // the port we launched on

  final private Logger logger;
  final private Controller controller;
  final private AsynchCorrelationTracking asynchCorrelationTracking;
  final private AgentConfiguration agentConfiguration;
  final private AgentShutdown agentShutdown;
  final private TraceTracking traceTracking;

  /*
   * These are values we will extract from the Diagnostics Server Properties file,
   * they dictate server behavior
   */
  @Getter
  private String currentPassword = null;
  @Getter
  private String currentKeystorePassword = null;
  @Getter
  private String currentKeystoreFile = null;
  /**
   * Port read from the properties file (default 9000) or replaced by the override; it is the first
   * port findOpenPortAndLaunchDiagnosticsServer tries.
   */
  private int currentPort;
  @Getter
  private boolean currentUseSSL;

  /**
   * Becomes true only after a launch attempt finishes every step; it makes repeated file events
   * skip relaunching, and serverShutdown clears it so that the next event with the file present
   * launches again.
   */
  private boolean isActive = false;

  /*
   * This is the names of the server properties file in the agent home directory
   * If present, it must be valid or the server will not launch
   */
  private final String DIAGNOSTICS_SERVER_PROPERTIES = "diagnosticsServer.properties";

  // the user name is always admin
  private final String DIAGNOSTICS_SERVER_USERNAME = "admin";

  /*
   * This controls the frequency we poll for the diagnostics props file
   * If you change the frequency of the file change or if you make it appear
   * for the first time it will be picked up at this rate
   * In miliseconds
   */
  private final long DIAGNOSTICS_SERVER_INTERVAL = 5000;

  /*
   * This is the default port we look for the server on, we will scan 10 ports
   * starting from the one in the properties
   */
  private final String DIAGNOSTICS_SERVER_DEFAULT_PORT = "9000";

  /**
   * Resolved once in the constructor as agent home plus separator plus file name; the watcher
   * polls this exact path.
   */
  @Getter
  private final File diagnosticsServerPropertyFileLocation;
  @Getter
  private final long diagnosticsWatchInterval = DIAGNOSTICS_SERVER_INTERVAL;

  /**
   * Created lazily by the first addService call; keys are the exact context strings passed to
   * createContext, which handle looks up again via HttpContext.getPath.
   */
  private Map<String, DiagnosticsServerInterface> serviceToCallbackHash;

  /**
   * A value carrying this prefix is taken literally after the prefix is stripped, for example
   * "clear:abc" yields "abc"; any other value is decrypted.
   */
  public static final String CLEAR_TEXT_TAG = "clear:";

  /**
   * When this key is in the query, handle prefixes the response with a banner showing the request
   * URI and turns each <br> into blank lines for plain-text reading.
   */
  private static final String DIAGNOSTICS_COMMAND = "diagcommand";

  /**
   * Appended to by addExceptionCallback from the tenant exception callback, and copied by both
   * show methods before they render it.
   */
  List<ExceptionCallbacks> exceptionCallbacksList = new ArrayList();

  /**
   * Stores the injected collaborators and derives the properties file path from the controller's
   * agent home; no file or network work happens here.
   */
  public DiagnosticsServer(
      GeneralUtils generalUtils,
      MatchUtils matchUtils,
      DiagnosticUtils diagnosticUtils,
      InstrumentationBootstrap instrumentationBootstrap,
      InstrumentationTransforms instrumentationTransforms,
      BootUtilsV9 bootUtilsV9,
      NetworkUtils networkUtils,
      ReflectionUtils reflectionUtils,
      ReflectionChainUtils reflectionChainUtils,
      Logger logger,
      Controller controller,
      AsynchCorrelationTracking asynchCorrelationTracking,
      AgentConfiguration agentConfiguration,
      AgentShutdown agentShutdown,
      TraceTracking traceTracking) {
    this.generalUtils = generalUtils;
    this.matchUtils = matchUtils;
    this.instrumentationBootstrap = instrumentationBootstrap;
    this.diagnosticUtils = diagnosticUtils;
    this.instrumentationTransforms = instrumentationTransforms;
    this.bootUtilsV9 = bootUtilsV9;
    this.reflectionUtils = reflectionUtils;
    this.reflectionChainUtils = reflectionChainUtils;
    this.networkUtils = networkUtils;
    this.logger = logger;
    this.controller = controller;
    this.diagnosticsServerPropertyFileLocation =
        new File(
            controller.getAgentHome() + File.separator + DIAGNOSTICS_SERVER_PROPERTIES);
    this.asynchCorrelationTracking = asynchCorrelationTracking;
    this.agentConfiguration = agentConfiguration;
    this.agentShutdown = agentShutdown;
    this.traceTracking = traceTracking;
  }

  /**
   * Only the first call obtains the instance from the container and records launchDir; later calls
   * return the same object and ignore their argument.
   */
  public static DiagnosticsServer getDiagnosticsServerInstance(String launchDir) {
    if (serverInstance != null) {
      return serverInstance;
    }
    serverInstance = AgentPicoContainer.getInstance(DiagnosticsServer.class);
    serverInstance.launchDir = launchDir;
    return serverInstance;
  }

  /**
   * Returns null until getDiagnosticsServerInstance has been called.
   */
  public static DiagnosticsServer getInstance() {
    return serverInstance;
  }

  public int getPort() {
    return selectedPort;
  }

  /**
   * Always returns true; the launch thread is handed to the controller, which holds it until the
   * agent has started, so the properties file is not read before that.
   */
  public boolean setupDiagnosticsServerThread() {
    // The setup runs on a daemon launch thread that is started once the agent has started
    Thread t =
        new Thread("Cisco-Multi-Tenant-Agent-Diagnostics-Server-Launch-Thread") {
          public void run() {
            _setupDiagnosticsServer();
          }
        };

    // A daemon thread does not keep the JVM running if the agent exits while the launch is still
    // pending.
    t.setDaemon(true);
    controller.waitOnAgentStartBeforeStartingThread(
        t, "in Setup Diagnostics Thread...");
    return true;
  }

  /**
   * Registers this object as the watch callback with a 5000 ms interval, so fileChanged is called
   * with each event the watcher reports for the properties file. Creating, deleting or changing
   * the file is picked up within about one interval.
   */
  private boolean _setupDiagnosticsServer() {
    logger.log(false, "Updating Diagnostics settings from the configuration...");

    // This is for the existing diagnostics server properties
    generalUtils.watchFile(
        "Diagnostics-Server-Properties-Startup-Trigger",
        diagnosticsServerPropertyFileLocation,
        DIAGNOSTICS_SERVER_INTERVAL,
        true,
        this);

    return true;
  }

  /**
   * The isInitial flag is not consulted; only existence matters. While the server is active, a
   * changed file still updates the current fields, but the launch returns early, so port or SSL
   * changes take effect only after the file has been removed and restored. The password takes
   * effect at once, because the authenticator reads currentPassword on each request.
   */
  public void fileChanged(File file, boolean isInitial) {
    if (file.exists()) {
      // somebody created it or it was created when we started up

      boolean doLaunch = processDiagnosticsPropertiesFile(null);
      if (doLaunch) {
        // setup cycle is done, we can start the servers
        findOpenPortAndLaunchDiagnosticsServer();
      }
    } else {
      // A missing file stops the server; serverShutdown skips the pool and server when they are
      // still null, so this also works when nothing was ever launched.
      serverShutdown(
          false, "Diagnostics file " + file.getAbsolutePath() + " does not exist...");
    }
  }

  public boolean isActive() {
    return isActive;
  }

  /**
   * The decryption key is the hex form of the hash of this class's simple name, so it is stable
   * across runs. Renaming the class would change the key, and handles encrypted earlier would no
   * longer decrypt.
   */
  public String getScrambler() {
    return Long.toHexString(DiagnosticsServer.class.getSimpleName().hashCode());
  }

  /**
   * Any exception, whether a missing file, a missing required property, a failed decryption or a
   * non-numeric port, is logged and returns false. The message also goes into errorBuffer when one
   * is supplied. Fields are assigned one at a time, so a failure partway leaves earlier fields
   * with new values and later ones with their previous values.
   */
  public boolean processDiagnosticsPropertiesFile(StringBuilder errorBuffer) {
    try {

      logger.log("Now processing the Diagnostics Server Properties File....");

      Properties props = new Properties();

      props.load(new FileInputStream(diagnosticsServerPropertyFileLocation));

      // The keystore file name is required even when SSL ends up off, because this lookup throws
      // whenever the property is absent.
      currentKeystoreFile =
          getAndValidatePropertySet(props, "diagnostics.server.keystore.filename"); // keystore file

      // This handle is optional, and whether it is present is the only thing that switches SSL on.
      currentKeystorePassword = props.getProperty("diagnostics.server.keystore.handle"); // keystore handle

      currentUseSSL =
          (currentKeystorePassword != null); // if the handle is set we use SSL

      if (currentUseSSL) {
        // Decoded only when present, since fixUpProperties cannot take null.
        currentKeystorePassword = fixUpProperties(currentKeystorePassword);
      }

      // The admin handle is required and always decoded, because the basic authenticator compares
      // incoming passwords with the decoded value.
      currentPassword =
          getAndValidatePropertySet(
              props, "diagnostics.server.admin.handle"); // the admin password handle
      currentPassword = fixUpProperties(currentPassword);

      // A non-numeric value throws NumberFormatException, which the catch turns into a false
      // return.
      currentPort =
          Integer.parseInt(
              props.getProperty(
                  "diagnostics.server.launch.port",
                  DIAGNOSTICS_SERVER_DEFAULT_PORT)); // if it is not set,
                                                     // it uses the default

      String overridePort =
          BootUtils.getPropertyOrEnv("multi.tenant.agent.diagnostics.server.port");
      // A non-null override replaces the file's port; for example, a file value of 9000 with an
      // override of 9100 makes the scan start at 9100.
      if (overridePort != null) {
        currentPort = Integer.parseInt(overridePort);
      }

      return true;
    } catch (Exception e) {
      String errorMsg = null;

      // The wording depends on whether a server is already running, because a failure then blocks
      // an update rather than a first launch.
      if (!isActive /* server was not already active */) {
        errorMsg =
            "Error processing the Diagnostics Properties File: "
                + e
                + " , cannot launch the Diagnostics Server...";
      } else {
        errorMsg =
            "Error processing the Diagnostics Properties File: "
                + e
                + " , cannot update the Diagnostics Server...";
      }

      if (errorBuffer != null) {
        errorBuffer.append(errorMsg);
      }

      logger.logWarning(false, errorMsg);

      return false;
    }
  }

  /**
   * Fetches EncryptUtils from the container on each call, and a null argument fails on startsWith.
   * For example, "clear:secret" becomes "secret", while anything else is passed to decryptString
   * with the key from getScrambler.
   */
  public String fixUpProperties(String orig) throws Exception {
    EncryptUtils encryptUtils = AgentPicoContainer.getInstance(EncryptUtils.class);

    if (orig.startsWith(CLEAR_TEXT_TAG)) {
      return orig.substring((CLEAR_TEXT_TAG).length());
    }

    return encryptUtils.decryptString(orig, getScrambler());
  }

  /**
   * Turns an absent property into an exception naming it, so processDiagnosticsPropertiesFile
   * reports which setting is missing.
   */
  private String getAndValidatePropertySet(Properties props, String name) throws Exception {
    String value = props.getProperty(name);

    if (value == null) {
      throw new Exception(
          "Property "
              + name
              + " is not set in the Diagnostics Server Properties file...");
    }

    return value;
  }

  /**
   * Returns true straight away when already active. Otherwise it tries each port in turn and stops
   * at the first launch that succeeds; false means all ten attempts failed.
   */
  private boolean findOpenPortAndLaunchDiagnosticsServer() {

    if (isActive) {
      logger.log(false, "Server is already launched on port " + selectedPort);
      return true; // already launched!
    }

    int tryingPort = currentPort;

    logger.log(
        false,
        "Will look for an open port from "
            + currentPort
            + " to "
            + (currentPort + OPEN_PORT_MAX_RANGE));

    for (; tryingPort < currentPort + OPEN_PORT_MAX_RANGE; tryingPort++) {
      boolean status = launchDiagnosticsServer(tryingPort);

      if (status) {
        logger.log(
            false, "Server successfully launched on port " + selectedPort);
        return status;
      }
    }

    logger.logError(false, "Could not find an open a server port...");
    return false;
  }

  /**
   * Performs one complete attempt on one port: bind, optional TLS setup, thread pool, context
   * registration and start. Any exception, including keystore or thread-count problems, is logged
   * as a possible port conflict and returns false so that the caller tries the next port.
   */
  private boolean launchDiagnosticsServer(int port) {

    try {

      logger.log(false, "Trying to launch agentDiagnosticsServer on port " + port);

      // Binding happens in create, so a port already in use fails here; a backlog of 0 asks for
      // the system default.
      server =
          currentUseSSL
              ? HttpsServer.create(new InetSocketAddress(port), 0)
              : HttpServer.create(new InetSocketAddress(port), 0);

      if (currentUseSSL) {
        logger.log(false, "Setting up for SSL with protocol " + agentConfiguration.getSslProtocol());

        SSLContext sslContext = SSLContext.getInstance(agentConfiguration.getSslProtocol());

        // initialise the keystore
        String keystoreFile = (launchDir + File.separator + currentKeystoreFile);
        // The decoded keystore handle serves as both the store password and the key password.
        char[] kPassword = currentKeystorePassword.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");

        logger.log(false, "Using self signed cert from " + keystoreFile);

        FileInputStream fis = new FileInputStream(keystoreFile);
        ks.load(fis, kPassword);

        // set up the key manager factory
        KeyManagerFactory kmf =
            KeyManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, kPassword);

        // set up the trust manager factory
        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        // setup the HTTPS context and parameters
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsConfigurator httpsConfigurator = new HttpsConfigurator(sslContext);

        ((HttpsServer) server).setHttpsConfigurator(httpsConfigurator);
      } else {
        logger.log(false, "Setting up for plain HTTP...");
      }

      // The pool size defaults to 1 worker. A non-numeric value throws here, and that is reported
      // as a failed port attempt like any other error.
      int allocatedThreads =
          Integer.parseInt(
              BootUtils.getPropertyOrEnv(
                  "multi.tenant.agent.diagnostics.server.threads", "1"));
      threadPool =
          Executors.newFixedThreadPool(
              allocatedThreads,
              new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                  Thread t = Executors.defaultThreadFactory().newThread(r);
                  t.setName(
                      "Cisco-Multi-Tenant-Agent-Diagnostics-Server-Thread-Pool-"
                          + Thread.currentThread().getId());
                  // Daemon workers do not keep the JVM alive after the agent stops.
                  t.setDaemon(true);
                  return t;
                }
              });
      server.setExecutor(threadPool);

      logger.log(false, "Server Configured to launch on port " + port);

      selectedPort = port;

      // The built-in /agent context is registered on every new server before any queued services.
      addService("/agent", new RuntimeInterface());

      // The queued list is never cleared, so each relaunch registers every deferred service again
      // on the new server.
      for (HandlerServiceContext handlerServiceContext : handlerServiceList) {
        handlerServiceContext.addHandlerService();
      }

      // Only after a successful start is the server marked active; an exception before this point
      // leaves isActive false.
      startServer(server);

      isActive = true;

      logger.log(
          false,
          "Server Launched on port "
              + selectedPort
              + " , implementation is "
              + server.getClass().getName());

      return true;
    } catch (Exception e) {
      logger.log(
          false,
          "Failed attempt to launch DiagnosticsServer on port "
              + port
              + " ,reason: "
              + e
              + " , may be in use by another Multi-Tenant Agent  instance, will just try the next port");
      return false;
    }
  }

  /**
   * Stops the server indirectly: after the delay it deletes the properties file, and the watcher
   * then calls fileChanged, which shuts the server down. For example, a 5 second delay plus up to
   * one 5000 ms watch interval lets the reply to the command reach the client first. Errors,
   * including interruption, are ignored.
   */
  private void delayedServerManualShutdown(int seconds, String reason) {

    // this should simulate a manual shutdown of the server by the user by deleting the props file
    Thread t =
        new Thread("Cisco-Multi-Tenant-Agent-Diagnostics-Server-Shutdown") {
          public void run() {
            try {
              Thread.sleep(seconds * 1000);
              logger.log(
                  false, "Deleting the Diagnostics Server Propoerty, reason: " + reason);

              diagnosticsServerPropertyFileLocation.delete();
            } catch (Exception e) {
              ;
            }
          }
        };

    t.setDaemon(true);
    t.start();
  }

  /**
   * Interrupts the pool's workers first, then stops the server, allowing up to 1 second for
   * exchanges to finish. The server and pool references are kept, and clearing isActive lets the
   * next file event launch again.
   */
  public void serverShutdown(boolean isAgentShutdown, String reason) {

    logger.log(false, "Shutting down the Diagnostics Server, reason: " + reason);

    if (threadPool != null) {
      threadPool.shutdownNow();
    }

    if (server != null) {
      server.stop(1);
    }

    isActive = false;
  }

  /**
   * Checks query keys in a fixed order and acts on the first one present, so order decides
   * overlapping cases. For example, ?loaders&class=X lists class loaders filtered by X, while
   * ?class=X alone reaches showClass further down. When nothing matches, local callers get
   * "Command not understood" and others get null, which tells the caller the request was not
   * handled.
   */
  public String processCommand(
      boolean isLocal,
      InetSocketAddress address,
      String context,
      Map<String, String> params,
      final HttpExchange he) {
    // The links use the host and port of the address passed in, which RuntimeInterface takes from
    // the request's local address, and the scheme comes from the singleton's SSL setting.
    if (params.get("help") != null) {
      StringBuilder sbuf = new StringBuilder();
      showHelp(
          sbuf,
          address.getHostName(),
          address.getPort(),
          getInstance().currentUseSSL ? "https://" : "http://",
          context);

      return sbuf.toString();

    }

    if (params.get("logging") != null) {
      return logger.showLogging();
    }

    if (params.get("vitals") != null) {
      return diagnosticUtils.showVitals();
    }

    if (params.get("agenttestresults") != null) {
      return diagnosticUtils.getAgentRuntimeHealthTestMetrics();
    }

    if (params.get("instrumentation") != null) {
      // Any "active" key, whatever its value, limits the listing to active instrumentation.
      return diagnosticUtils.showInstrumentation(params.get("active") != null);

    }

    if (params.get("threads") != null) {
      return diagnosticUtils.showThreads();
    }

    if (params.get("showfile") != null) {
      return diagnosticUtils.showFile(params.get("showfile"));
    }

    if (params.get("download") != null) {
      return diagnosticUtils.downloadFile(params.get("download"), he);
    }

    if (params.get("showlogs") != null) {
      return diagnosticUtils.showFile(logger.getLogsDir());
    }

    if (params.get("showconfigfile") != null) {
      return diagnosticUtils.showFile(
          InstrumentationBootstrap.getInstance()
              .getAgentConfiguration()
              .getCurrentMultiTenantAgentGlobalConfigurationFile());
    }

    if (params.get("showlog") != null) {
      // During unit testing the log is not returned at all and a fixed message is sent instead.
      if (Controller.getController().isUnitTesting()) // log file too large for Team City...
      {
        return "Log File Size too large for Team City Server";
      }

      // Non-ASCII characters are removed from the log text before it is returned.
      return generalUtils.removeNonAscii(
          diagnosticUtils.showFile(logger.getInitialLogName()));
    }

    if (params.get("properties") != null) {
      return diagnosticUtils.showProperties();
    }

    if (params.get("agent-shutdown") != null) {
      // Shuts down the whole agent, not only this server; the reply text is returned after
      // fullShutdown is called.
      controller.fullShutdown("Server Command");
      return "Now shutting down the Multi-Tenant Agent...";
    }

    if (params.get("server-shutdown") != null) {
      // Goes through the delayed file deletion so that this reply can still be sent before the
      // server stops.
      delayedServerManualShutdown(5, "Diagnostics Server Command");
      return "Now shutting down the Diagnostics Server...";
    }

    if (params.get("network") != null) {
      return diagnosticUtils.showNetwork();
    }

    if (params.get("loaders") != null) {
      return diagnosticUtils.showClassLoaders(
          params.get("class"), params.get("classloader"), params.get("all"));
    }

    if (params.get("tenants") != null) {
      return diagnosticUtils.showTenants();
    }

    if (params.get("classes") != null) {
      return diagnosticUtils.showClasses(params.get("class"));
    }

    if (params.get("addmask") != null) {
      // The true argument is passed through to the logger together with the source tag; the reply
      // only reports whether the mask was added.
      boolean status =
          logger.addMaskingPIIPatternToAgentDefaultMaskingGroup(
              "DiagnosticsServer", params.get("addmask"), true);

      return status ? "Mask was added" : "Mask could not be added";
    }

    if (params.get("mask") != null) {
      return logger.maskPIIUsingDefaultMaskingGroups(params.get("mask"));
    }

    if (params.get("show-exception-callbacks") != null) {
      return showExceptionCallbacks();
    }

    if (params.get("show-exception-callbacks-summary") != null) {
      return showExceptionCallbacksSummary();
    }

    if (params.get("register-exception-callback") != null) {

      String exceptions = params.get("exceptions");
      String stack = params.get("stack");

      // Comma-separated filters, with "*" when a key is absent; for example,
      // exceptions=java.io.IOException,java.net.ConnectException gives two include filters and a
      // stack filter of {"*"}.
      String[] exceptionIncludeFilter =
          exceptions != null ? exceptions.split(",") : new String[]{"*"};
      String[] exceptionStackFilter = stack != null ? stack.split(",") : new String[]{"*"};

      // Each request creates and registers a new callback object; every callback it receives is
      // stored through addExceptionCallback for the two show commands.
      MTAgentTenantAPI.TenantExceptionCallback tec =
          new MTAgentTenantAPI.TenantExceptionCallback() {
            public void callback(Throwable exception, String callStack, String threadName) {
              addExceptionCallback(exception, callStack, threadName);
            }
          };

      MTAgentTenantAPI.getAPIInstance()
          .registerExceptionCallback(
              tec, "diagnostics test", exceptionIncludeFilter, exceptionStackFilter);

      return "Exception Callback Registered";
    }

    if (params.get("maskfile") != null) {
      // Each line of the named file is masked separately and ends with a newline; a failure to
      // read the file is returned as the exception text rather than thrown.
      try {
        List<String> fileLines = generalUtils.readLinesFromFile(params.get("maskfile"));
        StringBuilder sbuf = new StringBuilder();

        for (String line : fileLines) {
          String masked = logger.maskPIIUsingDefaultMaskingGroups(line);
          sbuf.append(masked + "\n");
        }

        return sbuf.toString();
      } catch (Exception e) {
        return e.toString();
      }
    }

    if (params.get("runtime") != null) {
      return diagnosticUtils.showRuntime();
    }

    if (params.get("modules") != null) {
      // Modules are listed by calling showModules(String, boolean) by reflection on the Java 9
      // helper instance; the filter may be null, and agentset only needs to be present.
      Object mtAgentV9 = bootUtilsV9.getMTAgentV9Instance();

      try {

        String filter = params.get("filter");

        boolean isAgentSet = params.get("agentset") != null;

        return (String)
            reflectionUtils.executeMethod(
                "showModules",
                mtAgentV9.getClass(),
                mtAgentV9,
                new Class[]{String.class, boolean.class},
                new Object[]{filter, Boolean.valueOf(isAgentSet)});
      } catch (Exception e) {
        // If the exception has a cause, that cause's stack trace is shown instead of the
        // wrapper's.
        if (e.getCause() != null) {
          return "Could not show modules: " + logger.getStackTrace(e.getCause());
        } else {
          return "Could not show modules: " + logger.getStackTrace(e);
        }
      }
    }

    // Reached only when none of the earlier keys that also read "class" (loaders, classes) is
    // present.
    if (params.get("class") != null) {
      return diagnosticUtils.showClass(
          params.get("method"), params.get("annotation"), params.get("class"));
    }

    if (params.get("execute-chains") != null) {
      return reflectionChainUtils.showChains();
    }

    if (params.get("oteltracking") != null) {
      // Both OTEL commands reply with a fixed message unless the controller reports an OTEL
      // deployment.
      if (!controller.isOtel()) return "This is not an OTEL deployment...";

      return traceTracking.showHistory();
    }

    if (params.get("otel") != null) {
      if (!controller.isOtel()) return "This is not an OTEL deployment...";

      return traceTracking.showOTEL();
    }

    if (params.get("execute-chain") != null) {
      String name = params.get("execute-chain");

      StringBuilder errorBuffer = new StringBuilder();

      // A dot after the first character selects executeScript, otherwise the name is looked up;
      // for example, "test" goes to executeScriptByName and "a.b" goes to executeScript.
      Object obj =
          name.indexOf(".") > 0
              ? reflectionChainUtils.executeScript(name, errorBuffer)
              : reflectionChainUtils.executeScriptByName(name, errorBuffer);

      // Any text in the error buffer takes precedence over the returned object.
      if (errorBuffer.length() > 0) {
        return errorBuffer.toString();
      }

      return obj != null ? obj.toString() : null;
    }

    if (params.get("threadlocal") != null) {
      return diagnosticUtils.showThreadLocal(null);
    }

    if (params.get("http") != null) {
      return networkUtils.getStats();
    }

    if (params.get("memory") != null) {
      return diagnosticUtils.showMemory();
    }

    if (params.get("startagent") != null) {
      // "pick" is the placeholder used by the help links and is rejected; any other value that is
      // not "true" (case-insensitive) means stop, so "yes" stops the agent.
      if (params.get("startagent").equalsIgnoreCase("pick")) {
        return "Must be True or False";
      }

      boolean doStart = params.get("startagent").equalsIgnoreCase("true");

      // Asking for the current state changes nothing and reports it.
      if (doStart == Controller.getController().isAgentStarted()) {
        return "Already " + (doStart ? "Started" : "Not Started");
      }

      Controller.getController()
          .setAgentStarted(doStart, "From Diagnostics Server");

      return "Agent is now "
          + (Controller.getController().isAgentStarted() ? "Started" : "Not Started");
    }

    if (params.get("debug") != null) {
      // Any value other than "true" (case-insensitive) disables debug; the reply reads the flag
      // back from the controller.
      Controller.getController().setDebug(params.get("debug").equalsIgnoreCase("true"));

      return "Debug is currently "
          + (Controller.getController().isDebug() ? "Enabled" : "Disabled");
    }

    if (params.get("uninstrument") != null) {
      // The count of uninstrumented classes comes from instrumentationTransforms; the unit-testing
      // flag is passed along with true.
      int num = instrumentationTransforms.uninstrumentAll(true, Controller.getController().isUnitTesting());

      return "Uninstrumented " + num + " classes";
    }


    if (params.get("otel-instrumentation") != null) {
      // Lists, one per <br> line, the loaded classes that findLoadedClasses matches against this
      // package name.
      String[] matches = {
              "io.opentelemetry.javaagent.instrumentation"
      };

      List<Class> classes =
              MTAgentTenantAPI.getAPIInstance().findLoadedClasses(matches);

      StringBuilder sbuf = new StringBuilder();

      for (Class clazz : classes) {
        sbuf.append("<br>" + clazz.getName());
      }

      return sbuf.toString();
    }


    if (params.get("retransform") != null) {
      String matchingClass = params.get("retransform");
      // The value is handed to retransformMatchingClass as the matching pattern, and the reply
      // reports how many classes were retransformed.
      int num = instrumentationTransforms.retransformMatchingClass(matchingClass);

      return "Retransformed " + num + " classes";
    }

    if (params.get("enableinstrumentation") != null) {
      if (params.get("enableinstrumentation").equalsIgnoreCase("pick")) {
        return "Must be True or False";
      }

      // Switches method entry and exit instrumentation through the MethodEntryAndExit instance
      // from the container; any value other than "true" disables it.
      boolean isEnabled = params.get("enableinstrumentation").equalsIgnoreCase("true");

      AgentPicoContainer.getInstance(MethodEntryAndExit.class).enableInstrumentation(isEnabled);

      return "Instrumentation is now " + (isEnabled ? "enabled" : "disabled");
    }

    if (params.get("enableAgentInstrumentation") != null) {
      if (params.get("enableAgentInstrumentation").equalsIgnoreCase("pick")) {
        return "Must be True or False";
      }

      boolean isEnabled =
          params.get("enableAgentInstrumentation").equalsIgnoreCase("true");

      // When the requested state matches the current one, nothing changes; otherwise the agent
      // instrumentation is installed or removed, and the reply reads the state back.
      if (isEnabled == agentShutdown.isAgentEnabled()) {
        return "Agent instrumentation is already "
            + (isEnabled ? "Enabled" : "Disabled");
      }

      if (isEnabled) {
        agentShutdown.enableAgentInstrumentation();
      } else {
        agentShutdown.disableAgentInstrumentation(true);
      }

      return "Agent Instrumentation is now "
          + (agentShutdown.isAgentEnabled() ? "enabled" : "disabled");
    }

    if (params.get("enabletransforms") != null) {
      if (params.get("enabletransforms").equalsIgnoreCase("pick")) {
        return "Must be True or False";
      }

      // Only switches the transforms flag, although the reply uses the same wording as
      // enableinstrumentation.
      boolean isEnabled = params.get("enabletransforms").equalsIgnoreCase("true");

      instrumentationTransforms.enableTransforms(isEnabled);

      return "Instrumentation is now " + (isEnabled ? "enabled" : "disabled");
    }

    if (params.get("dump") != null) {
      // The heap dump is always written to heapDump.hprof in the launch directory of the
      // singleton.
      String filename = (getInstance().launchDir + File.separator + "heapDump.hprof");

      return diagnosticUtils.createHeapDump(filename);
    }

    if (params.get("asynccalls") != null) {
      return asynchCorrelationTracking.showAsyncCalls();
    }

    if (params.get("asyncverify") != null) {
      return asynchCorrelationTracking.doVerify();
    }

    if (params.get("asyncclean") != null) {
      // Returns the fixed text only; nothing is cleaned.
      return "clean";

    }

    if (params.get("gc") != null) {
      System.gc();
      return "Ran full sweep garbage collection...";
    }


    // Local callers get a message for unknown commands; other callers get null back.
    if (isLocal) {
      return ("Command not understood");
    }

    return null; // signal we did not handle the request
  }

  /**
   * The query is split on "&" into a map, and the callback is looked up by the context path the
   * server matched. Only the status code set by the callback is sent, and when the callback
   * returns null no headers or body are written here.
   */
  public void handle(final HttpExchange he) throws IOException {
    HttpContext context = he.getHttpContext();
    final String query = he.getRequestURI().getQuery();
    final Map<String, String> params = logger.parseToKeyValueMap(query, "&");

    DiagnosticsServerInterface agentDiagnosticsServerInterface =
        serviceToCallbackHash.get(context.getPath());

    // Any origin is allowed, so pages served from other origins can read the responses in a
    // browser.
    he.getResponseHeaders().add("Access-Control-Allow-Origin", "*");

    AtomicInteger statusCode = new AtomicInteger();
    String response = agentDiagnosticsServerInterface.inboundMessage(he, statusCode, params);

    if (response != null) {
      // For example, "a<br>b" becomes "a", a blank line and "b" under the banner line.
      if (params.get(DIAGNOSTICS_COMMAND) != null) {
        response =
            "\n>>>>>>>>>>>> Diagnostics Command: "
                + he.getRequestURI().toString()
                + "\n\n"
                + response.replace("<br>", "\n\n");
      }

      // the content length must be the encoded byte count, not the character count
      byte[] responseBytes = response.getBytes();

      // The status comes from the callback; RuntimeInterface always sets 200.
      he.sendResponseHeaders(statusCode.get(), responseBytes.length);

      OutputStream os = he.getResponseBody();

      os.write(responseBytes);

      // Closing the body stream completes the exchange for the client.
      os.close();

      String saveAs = params.get("saveAs");

      if (saveAs != null) {
        // the copy is saved inside the launch directory only
        Path saveDir = Paths.get(launchDir).toAbsolutePath().normalize();
        // Resolved against the launch directory and normalized, so saveAs=../x.txt or an absolute
        // path such as /tmp/x ends up outside it and is skipped without a message. The copy is
        // written only after the response has been sent.
        Path savePath = saveDir.resolve(saveAs).normalize();
        if (savePath.startsWith(saveDir)) {
          FileOutputStream fos = new FileOutputStream(savePath.toFile());
          fos.write(response.getBytes());
          fos.close();
        }
      }
    }
  }

  /**
   * One captured exception; "at " is replaced by "<br>at " so each stack frame starts on a new
   * line in the HTML tables, and the timestamp is the capture time.
   */
  static class ExceptionCallbacks {
    ExceptionCallbacks(Throwable exception, String callStack, String threadName) {
      this.exception = exception;
      this.callStack = callStack.replace("at ", "<br>at ");
      this.threadName = threadName;
      this.timestamp = System.currentTimeMillis();
    }

    Throwable exception;
    String callStack;
    String threadName;
    long timestamp;
  }

  /**
   * Makes the pruning message appear in the log only the first time the limit is reached.
   */
  boolean listIsPruned = false;

  int MAX_EXCEPTION_CALLBACKS_LIST_SIZE = 3000;

  /**
   * Once the list holds 3000 entries, the element at index 2999, the last one, is removed before
   * the new one is appended. The first 2999 entries therefore stay fixed and the final slot always
   * holds the newest callback.
   */
  private void addExceptionCallback(Throwable exception, String callStack, String threadName) {
    if (exceptionCallbacksList.size() >= MAX_EXCEPTION_CALLBACKS_LIST_SIZE) {
      if (!listIsPruned) {
        logger.log("Exception Callback list has been pruned to " + MAX_EXCEPTION_CALLBACKS_LIST_SIZE + " ...");
      }
      listIsPruned = true;
      exceptionCallbacksList.remove(MAX_EXCEPTION_CALLBACKS_LIST_SIZE - 1);
    }

    exceptionCallbacksList.add(new ExceptionCallbacks(exception, callStack, threadName));
  }

  /**
   * Renders one HTML table row per stored callback from a copy of the list. The TraceId and SpanId
   * cells are read from the tenant API when the table is rendered, not stored with each callback,
   * so all rows show the same values.
   */
  private String showExceptionCallbacks() {
    HTMLUtils htmlUtils = AgentPicoContainer.getInstance(HTMLUtils.class);
    String sort = null;

    List<Object[]> rowList = new ArrayList();

    String[] columns =
        new String[]{
            "Time", "Name", "Exception", "Thread", "Stack", "TraceId", "SpanId"
        };

    StringBuilder sbuf = new StringBuilder();

    htmlUtils.addHTMLTable("Exception Callbacks", sbuf, columns);

    Object[] row = null;

    // Copying first means entries added while the rows are built do not affect this loop.
    List<ExceptionCallbacks> tempCallbacksList = new ArrayList();
    tempCallbacksList.addAll(exceptionCallbacksList);

    for (ExceptionCallbacks exceptionCallbacks : tempCallbacksList) {

      rowList.add(
          new Object[]{
              new Date(exceptionCallbacks.timestamp).toString(),
              exceptionCallbacks.exception.getClass().getName(),
              generalUtils.removeNonAscii(exceptionCallbacks.exception.getMessage()),
              exceptionCallbacks.threadName,
              generalUtils.removeNonAscii(exceptionCallbacks.callStack),
              MTAgentTenantAPI.getAPIInstance().getTraceId(),
              MTAgentTenantAPI.getAPIInstance().getSpanId()
          });
    }

    htmlUtils.cookRows(sbuf, rowList, -1, false);

    return sbuf.toString();
  }

  /**
   * Aggregates callbacks that share the key of exception class name plus message.
   */
  class SummaryClass {
    int times;
    String key;
    String name;
    String exception;
    String lastStack;
    long firstTime;
    long lastTime;

    /**
     * The constructor sets only the identity columns; counts and times start at zero and are
     * filled by update.
     */
    SummaryClass(String key, ExceptionCallbacks exceptionCallbacks) {
      this.key = key;
      this.name = exceptionCallbacks.exception.getClass().getName();
      this.exception = generalUtils.removeNonAscii(exceptionCallbacks.exception.getMessage());
    }

    void update(ExceptionCallbacks exceptionCallbacks) {
      // Zero marks "not set yet", so the first update records its timestamp; entries arrive in
      // list order, so this is the earliest entry in list order.
      if (firstTime == 0) {
        firstTime = exceptionCallbacks.timestamp;
      }

      lastTime = exceptionCallbacks.timestamp;

      lastStack = generalUtils.removeNonAscii(exceptionCallbacks.callStack);

      times++;
    }
  }

  private String showExceptionCallbacksSummary() {
    HTMLUtils htmlUtils = AgentPicoContainer.getInstance(HTMLUtils.class);
    String sort = null;

    List<Object[]> rowList = new ArrayList();

    String[] columns =
        new String[]{
            "Times", "Name", "Exception", "First", "Last", "Last Stack"
        };

    StringBuilder sbuf = new StringBuilder();

    htmlUtils.addHTMLTable("Exception Callbacks Summary", sbuf, columns);

    Map<String, SummaryClass> sumClassMap = new HashMap<>();

    List<ExceptionCallbacks> tempCallbacksList = new ArrayList();
    tempCallbacksList.addAll(exceptionCallbacksList);

    for (ExceptionCallbacks exceptionCallbacks : tempCallbacksList) {
      // Class name and message are joined directly, for example "java.io.IOExceptionBroken pipe";
      // a null message appends "null", so such exceptions form their own group.
      String key =
          exceptionCallbacks.exception.getClass().getName()
              + exceptionCallbacks.exception.getMessage();

      SummaryClass summaryClass = sumClassMap.get(key);

      if (summaryClass == null) {
        summaryClass = new SummaryClass(key, exceptionCallbacks);
        sumClassMap.put(key, summaryClass);
      }

      summaryClass.update(exceptionCallbacks);
    }

    Object[] row = null;

    int count = 0;

    // HashMap iteration order is unspecified, so rows come out in no particular order.
    for (SummaryClass summaryClass : sumClassMap.values()) {
      count++;

      rowList.add(
          new Object[]{
              new Integer(summaryClass.times),
              summaryClass.name,
              summaryClass.exception,
              new Date(summaryClass.firstTime),
              new Date(summaryClass.lastTime),
              summaryClass.lastStack
          });
    }

    htmlUtils.cookRows(sbuf, rowList, 0, true);

    return sbuf.toString();
  }

  /**
   * Implementations set the HTTP status through statusCode and return the body; returning null
   * makes handle send nothing.
   */
  public static interface DiagnosticsServerInterface {
    String inboundMessage(
        HttpExchange he, AtomicInteger statusCode, Map<String, String> params);
  }

  /**
   * Serves /agent: always sets status 200 and passes the request's local address and isLocal=true
   * to processCommand.
   */
  public static class RuntimeInterface implements DiagnosticsServerInterface {
    public String inboundMessage(
        HttpExchange he, AtomicInteger statusCode, Map<String, String> params) {
      statusCode.set(200);
      InetSocketAddress address = he.getLocalAddress();
      return getInstance().processCommand(true, address, "/agent", params, he);
    }
  }

  /**
   * A service registration held back until a server exists; addHandlerService runs addService
   * against whichever server is current at launch time.
   */
  class HandlerServiceContext {
    final String urlcontext;
    final DiagnosticsServerInterface diagnosticsServerInterface;

    HandlerServiceContext(String urlcontext, DiagnosticsServerInterface diagnosticsServerInterface) {
      this.urlcontext = urlcontext;
      this.diagnosticsServerInterface = diagnosticsServerInterface;
    }

    void addHandlerService() {
      addService(this.urlcontext, this.diagnosticsServerInterface);
    }
  }

  private final List<HandlerServiceContext> handlerServiceList = new ArrayList<>();

  /**
   * Once the agent has started, the service is registered immediately on the current server.
   * Before that it is queued and added on every later launch.
   */
  public void addHandlerService(String urlcontext, DiagnosticsServerInterface diagnosticsServerInterface) {
    if (controller.isAgentStarted()) {
      addService(
          urlcontext, diagnosticsServerInterface);
    } else {
      handlerServiceList.add(
          new HandlerServiceContext(
              urlcontext, diagnosticsServerInterface));
    }
  }

  /**
   * Creates the context with this object as handler and records which callback serves the path.
   * HttpServer rejects a path that already exists, so the same path must not be registered twice
   * on one server.
   */
  private void addService(String urlcontext, DiagnosticsServerInterface diagnosticsServerInterface) {

    if (serviceToCallbackHash == null) {
      serviceToCallbackHash = new ConcurrentHashMap<>();
    }

    logger.log(false, "Now adding service on context URL " + urlcontext);

    HttpContext context = server.createContext(urlcontext, this);

    // we have to hash the context so that when we field the callback we
    // know what query it was (i.e. if you query the configuration agent,
    // you get a callback to the configuration agent inbound message)
    serviceToCallbackHash.put(urlcontext, diagnosticsServerInterface);

    // Authentication applies only when the controller requires it and the code is not under unit
    // test; user "admin" and the decoded admin handle are checked on each request.
    if (controller.doRequireDiagnosticsServerAuth()
        && !Controller.getController().isUnitTesting()) {
      context.setAuthenticator(
          new BasicAuthenticator("get") {
            @Override
            public boolean checkCredentials(String user, String pwd) {
              return user.equals(DIAGNOSTICS_SERVER_USERNAME)
                  && pwd.equals(currentPassword);
            }
          });
    }
  }

  /**
   * Avoids start(), which uses a non-daemon dispatcher thread: it reads the JDK implementation's
   * private server and dispatcher fields, runs the dispatcher on a daemon thread and marks the
   * server as started, as start() would. Any failure, for example a JDK with different internals
   * or blocked reflective access, falls back to server.start().
   */
  private void startServer(HttpServer server) {

    try {

      logger.log(false, "Starting the Diagnostics Server as a Daemon thread...");

      Object serverF = reflectionUtils.getFieldValue("server", server);
      Object dispatcher = reflectionUtils.getFieldValue("dispatcher", serverF);

      Thread t = new Thread((Runnable) dispatcher);

      t.setName("Cisco-Multi-Tenant-Agent-Diagnostics-Server-Dispatcher");
      t.setDaemon(true);
      t.start();

      reflectionUtils.setFieldValue("started", serverF.getClass(), serverF, true);
    } catch (Throwable t) {

      logger.logError(
          false,
          "Could not start the Diagnostics Server as a Daemon thread...starting it using standard api (server.start())...error: "
              + t);

      server.start();
    }
  }

  /**
   * Appends one HTML link on its own line; url and text are inserted as given.
   */
  public void makeLink(StringBuilder sbuf, String url, String text) {
    sbuf.append("<br>" + "<a href=\"" + url + "\">" + text + "</a>");
  }

  /**
   * Fills the given builder with one link per command, all built from the same scheme, host, port
   * and context, and returns the builder's text. The module links are added only on Java 9 or
   * later.
   */
  @SuppressWarnings("UnusedReturnValue")
  private String showHelp(
      StringBuilder sbuf,
      String serverName,
      int servletPort,
      String protocol,
      String context) {

    sbuf.append("<br><h2>Multi Tenant Agent Diagnostic Commands</h2><br>");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?vitals",
        "Show Vital Signs");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?logging",
        "Show Logging");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?threads",
        "Show All Threads");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?execute-chain=test",
        "Execution Reflection Chain");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?execute-chains",
        "Show Reflection Chains");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?runtime",
        "Show Runtime");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?instrumentation",
        "Show Instrumentation - can use &active for active only");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?startagent=pick",
        "Start the agent - pick true|false");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?enableAgentInstrumentation=pick",
        "Install or Remove ALL Agent instrumentation - pick true|false");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?enableinstrumentation=pick",
        "Enable or Disable instrumentation - pick true|false");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?enabletransforms=pick",
        "Enable or Disable Transforms - pick true|false");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?uninstrument",
        "Uninstrument all instrumented classes");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?retransform=classname",
        "Retransform matching class");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?agent-shutdown",
        "Agent Shutdown");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?server-shutdown",
        "Diagnostics Server Shutdown");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?properties",
        "Show Properties");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?network",
        "Show Network");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?http",
        "Show HTTP");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?loaders",
        "Show Classloaders");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?tenants",
        "Show Tenants");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?gc",
        "Full Garbage Collection");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?dump",
        "Create Heap Dump");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?class=class[&method=method]",
        "Show Loaded Class");
    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?threadlocal",
        "Show Thread Local");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?memory",
        "Show Memory");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?otel",
        "Show Otel Status");

    makeLink(
            sbuf,
            protocol + serverName + ":" + servletPort + context + "?oteltracking",
            "Show Otel Trace Tracking");

    makeLink(
            sbuf,
            protocol + serverName + ":" + servletPort + context + "?otel-instrumentation",
            "Show Otel Instrumentation Classes");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?register-exception-callback&exceptions=*&stack=io.opentelemetry",
        "Register Exception Callbacks");

    makeLink(
            sbuf,
            protocol + serverName + ":" + servletPort + context + "?show-exception-callbacks",
            "Show Exception Callback Instances");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "??show-exception-callbacks-summary",
        "Show Exception Summmary");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?debug=true|false",
        "Enable Debug");

    if (controller.isJava9Plus())
    {

      makeLink(
          sbuf,
          protocol
              + serverName
              + ":"
              + servletPort
              + context
              + "?modules",
          "Show Modules - filter=package,etc.");

      makeLink(
          sbuf,
          protocol
              + serverName
              + ":"
              + servletPort
              + context
              + "?modules&agentset",
          "Show Tracking Agent Modules");

      makeLink(
          sbuf,
          protocol
              + serverName
              + ":"
              + servletPort
              + context
              + "?modules&filter=com.cisco",
          "Show Cisco Modules");

      makeLink(
          sbuf,
          protocol
              + serverName
              + ":"
              + servletPort
              + context
              + "?modules&filter=com.fenvetra",
          "Show AppD Modules");
    }

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?showconfigfile",
        "Show Agent Config File");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?showfile=file",
        "Show File");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?download=file",
        "Download File");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?showlogs",
        "Show All Logs to Select From");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?showlog",
        "Show Log");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?addmask=pattern",
        "Add new masking pattern to default");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?mask=line",
        "Mask a line");

    makeLink(
        sbuf,
        protocol + serverName + ":" + servletPort + context + "?maskfile=file",
        "Show file text");

    return sbuf.toString();
  }
}
