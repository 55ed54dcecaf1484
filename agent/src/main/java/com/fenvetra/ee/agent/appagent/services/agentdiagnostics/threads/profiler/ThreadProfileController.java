/*
 * Turns service property changes into commands for a single ThreadProfilerSession that writes its
 * logs under the directory given at construction. The thread-profiler property starts, restarts or
 * stops the session. The ignore-list property sets thread-name prefixes to skip, and the millis
 * property sets the pause between sampling passes.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.profiler;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class ThreadProfileController implements IServicePropertyListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ThreadProfilerController");
    private ThreadProfilerSession profilerSession;

    /**
     * Holds the last thread-profiler value acted on. Sending the same value again does not restart
     * the session. "off" is stored too, so any later non-off value restarts the session.
     */
    private String lastProfilerValue;
    public static final String THREAD_PROFILER = "thread-profiler";
    public static final String THREAD_IGNORE_LIST_PREFIX = "thread-ignore-list-prefix";
    public static final String THREAD_PROFILE_MILLIS = "thread-profile-millis";
    private String logsDir;

    public ThreadProfileController(String logsDir) {
        profilerSession = new ThreadProfilerSession();
        this.logsDir = logsDir;
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        // Empty values are dropped before any property is examined, so none of the three settings
        // can be cleared through this listener.
        if (StringOperations.isEmpty(newPropertyValue)) {
            return;
        }

        Console.out().println("PROP NAME "+propertyName + "-new value >>"+ newPropertyValue);

        if (propertyName.equals(THREAD_PROFILER)) {
            if (newPropertyValue.equals("off")) {
                Console.out().println("Stopping thread profile session");
                lastProfilerValue = newPropertyValue;
                profilerSession.setInitialized(false);
                //thread exit

            } else {
                if (!newPropertyValue.equals(lastProfilerValue)) {
                    lastProfilerValue = newPropertyValue;
                    Console.out().println("Starting/restarting thread profile session");
                    logger.info("Starting/restarting thread profile session");
                    // initialized must be true before reset starts the profiler thread, because
                    // that thread's loop runs only while the flag holds. reset may clear the flag
                    // again if the log directory cannot be created.
                    profilerSession.setInitialized(true);
                    profilerSession.reset(logsDir);

                }
            }
        }
        if (propertyName.equals(THREAD_IGNORE_LIST_PREFIX)) {
            Console.out().println("thread ignore list set to " + newPropertyValue);
            logger.info("Profiling ignore list set to [" + newPropertyValue + "]");
            profilerSession.setIgnorePrefix(StringOperations.parseCommaSeparatedStringToArray(newPropertyValue));
        }
        if (propertyName.equals(THREAD_PROFILE_MILLIS)) {
            logger.info("Profiling interval set to [" + newPropertyValue + "]");
            // A non-numeric value makes Integer.parseInt throw NumberFormatException out of this
            // listener.
            profilerSession.setSleepInterval(Integer.parseInt(newPropertyValue));
        }
    }
}
