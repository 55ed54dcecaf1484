package com.cisco.mtagent.exit;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.instrumentation.InstrumentClassReview;
import com.cisco.mtagent.instrumentation.InstrumentationBootstrap;
import com.cisco.mtagent.instrumentation.InstrumentationRule;
import com.cisco.mtagent.instrumentation.InstrumentationTransforms;
import com.cisco.mtagent.server.DiagnosticsServer;

import java.util.Set;

/**
 * Core Agent Shutdown automation
 */
public class AgentShutdown {

    /**
     * All collaborators are supplied by the container through this constructor, so every parameter
     * type must itself be registered there.
     */
    private final InstrumentationBootstrap instrumentationBootstrap;
    private final InstrumentationTransforms instrumentationTransforms;
    private final InstrumentClassReview instrumentClassReview;
    private final MethodEntryAndExit methodEntryAndExit;
    private final Logger logger;
    private final Controller controller;

    public AgentShutdown(InstrumentationBootstrap instrumentationBootstrap,
            InstrumentationTransforms instrumentationTransforms,
            InstrumentClassReview instrumentClassReview, MethodEntryAndExit methodEntryAndExit,
            Logger logger, Controller controller) {

        this.instrumentationBootstrap = instrumentationBootstrap;
        this.instrumentationTransforms = instrumentationTransforms;
        this.instrumentClassReview = instrumentClassReview;
        this.methodEntryAndExit = methodEntryAndExit;
        this.logger = logger;
        this.controller = controller;
    }

    /*
     * Agent is enabled as a high level flag to indicate that the Agent is enabled at a core level
     */
    private boolean isAgentEnabled = false;

    /**
     * Shut the Agent down for the given reason
     */
    public void agentShutdown(String reason) {

        // Steps run in order: mark the Controller as shutting down, stop and remove
        // instrumentation, schedule the server stop, wait, then report what is still present.
        try {

            // Display the Agent Shutdown request
            logger.log(false, "Starting Multi-Tenant Agent shutdown due to " + reason);

            // Set the Controller shutdown mode in the boot Controller
            controller.setShutdown();

            // Disable Agent Instrumentation and uninstrument the classes
            disableAgentInstrumentation(true);

            // Shutdown the Diagnostics Server from a separate thread
            shutdownDiagnosticsServer(5000);

            // Block this thread and let the Agent shutdown gracefully
            logger.log(false, "Letting Agent shutdown gracefully...in a few seconds");

            // The 7000 ms wait is longer than the 5000 ms delay given to the server shutdown
            // thread, so that thread has normally finished before the remaining footprint is
            // logged.
            Thread.sleep(7000);

            showRemainingFootprint();

            logger.log(false, "Agent is now shutdown...");

        } catch (Exception e) {

            logger.log(false,
                    "Could not execute core agent shutdown: " + logger.getStackTrace(e));
        }
    }

    /**
     * Shuts down the Diagnostics Server on a daemon thread after the given delay
     */
    private final String SHUTDOWN_THREAD_NAME =
            "Cisco-Multi-Tenant-Agent-Diagnostics-Server-Shutdown";

    /**
     * The delay is in milliseconds; the thread is a daemon so it never keeps the JVM alive while
     * it waits.
     */
    public void shutdownDiagnosticsServer(final int howLong) {

        Thread t = new Thread(SHUTDOWN_THREAD_NAME) {

            @Override
            public void run() {

                logger.log(false, "Shutting down diagnostics server shortly...");

                try {

                    // If interrupted during the wait, the thread goes straight on to shut the
                    // server down.
                    Thread.sleep(howLong);
                } catch (Exception ex) {
                }

                logger.log(false, "Diagnostics server shutdown starting...");

                // A null instance means the server was never started, so there is nothing to stop.
                if (DiagnosticsServer.getInstance() != null) {

                    DiagnosticsServer.getInstance().serverShutdown(true, "The Agent is shutting down");

                    logger.log(false, "Diagnostics server is no longer running...");

                } else {

                    logger.log(false, "Diagnostics server was not running...");
                }
            }
        };

        t.setDaemon(true);
        t.start();
    }

    /*
     * Display any lingering Cisco Agent Classes or Threads - after the Agent should have already
     * been shutdown
     */
    private final String CISCO_THREADS_START_WITH = "Cisco-";
    private final String CISCO_CLASSES_START_WITH = "com.cisco.";

    @SuppressWarnings("rawtypes")
    private void showRemainingFootprint() {

        // Look for lingering Agent Threads
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();

        for (Thread thread : threadSet) {

            // The current thread is skipped because it is the one running shutdown and is expected
            // to still be alive.
            if (thread.getName().startsWith(CISCO_THREADS_START_WITH)
                    && thread != Thread.currentThread()) {

                logger.log(false, "Lingering Agent Thread: " + thread.getName());
            }
        }

        // Now count Agent Classes
        int lingeringClasses = 0;

        // Counts every loaded class whose name starts with "com.cisco.", including this class, so
        // the count is never zero while this method runs.
        Class[] classSet = controller.getInstrumentationHandle().getAllLoadedClasses();

        for (Class clazz : classSet) {

            if (clazz.getName().startsWith(CISCO_CLASSES_START_WITH)) {

                lingeringClasses++;
            }
        }

        logger.log("Lingering Agent Classes: " + lingeringClasses);

    }

    /**
     * Set Agent enabled because the Agent has been started
     */
    public void setAgentEnabledOnStart() {

        logger.log("Now setting Agent enabled to true because it has been started...");

        isAgentEnabled = true;
    }

    /**
     * To support re-enabling of the Agent in a JVM
     */
    public boolean isAgentEnabled() {
        return isAgentEnabled;
    }

    /**
     * Disable Agent Instrumentation by...
     * 
     * - stopping instrumentation in the methodEntryAndExit class
     * 
     * - optionally uninstrumenting all classes and clearing the instrumented method and class
     * hashes
     * 
     * - disabling all transforms
     * 
     * - clearing the stats of the instrumentation rules
     * 
     * @param hard - Uninstrument the Classes
     */
    public void disableAgentInstrumentation(boolean hard) {

        // Returns early when already disabled, so repeated calls do nothing and never uninstrument
        // twice.
        if (!isAgentEnabled)
            return;

        logger.log(false, ">>> Now Disabling Agent Instrumentation !!!!");

        // Cleared before any work starts, so a failure part-way through still leaves the agent
        // marked as disabled.
        isAgentEnabled = false;

        // (local)disable entry and exit
        logger.log(false, "Instrumentation disabled...");

        // Stopping method capture first means no entry or exit is recorded while classes are being
        // uninstrumented.
        methodEntryAndExit.enableInstrumentation(false);

        // A soft disable keeps classes instrumented and the hashes filled, so re-enabling can
        // resume without rebuilding them.
        if (hard) {

            logger.log(false, "Uninstrumenting classes...");

            // uninstrument all classes
            instrumentationTransforms.uninstrumentAll(false,
                    Controller.getController().isUnitTesting());

            logger.log(false, "Clearing instrumented methods hash...");

            // clear hash (which frees references)
            methodEntryAndExit.getInstrumentedMethodHash().clear();

            logger.log(false, "Clearing instrumented classes hash...");

            // clear hash (which frees references)
            methodEntryAndExit.getInstrumentedClassHash().clear();
            // and the reviewed classes, so that re-enabling reviews and instruments them again
            instrumentClassReview.getReviewedLoadedClassHash().clear();
        }

        logger.log(false, "Transforms disabled...");

        // disable transforming classes b4 they are loaded
        instrumentationTransforms.enableTransforms(false);

        // Clear the instrumentation rule stats
        for (InstrumentationRule rule : AgentPicoContainer.getInstance(AgentConfiguration.class)
                .getInstrumentationRuleList()) {

            // Rule statistics are cleared on both hard and soft disable, so counts restart at zero
            // when the agent is enabled again.
            rule.clearStats();
        }

        logger.log(false, ">>> Done Disabling Agent Instrumentation !!!!");
    }

    /**
     * Re-enable Agent Instrumentation
     */
    public void enableAgentInstrumentation() {

        // Returns early when already enabled, so loaded classes are never retransformed twice.
        if (isAgentEnabled)
            return;

        logger.log(false, ">>> Now Enabling Agent Instrumentation !!!!");

        isAgentEnabled = true;

        // (local) enable tenant/app method capture
        logger.log(false, "Instrumentation enabled...");

        methodEntryAndExit.enableInstrumentation(true);

        // re-enable transforming classes b4 they are loaded
        logger.log(false, "Transforms enabled..");
        // Transforms are switched back on before the retransform, otherwise the retransform of
        // loaded classes would apply no instrumentation.
        instrumentationTransforms.enableTransforms(true);

        // re-instrument all class that match
        logger.log(false, "Now re-instrumenting..");
        instrumentClassReview.retransformEverythingLoadedOnClassMatch(false);

    }
}
