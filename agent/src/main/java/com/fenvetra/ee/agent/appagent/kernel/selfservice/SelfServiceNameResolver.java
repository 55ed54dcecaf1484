package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a self-service node name from the main class (or a special server recognizer),
 * the local host name and the smallest port on which the application accepts connections.
 */
public class SelfServiceNameResolver extends ASelfServiceNameProvider {

    //After this interval past the start of all services, stop waiting and resolve with what we have
    private static final long MAX_TIME_TO_RESOLVE = 300000L;

    /**
     * Lower bound on how long resolution waits after all services start, so ports bound a little
     * later can still be seen; overridable through MIN_TIME_TO_RESOLVE_PROP_NAME.
     */
    private static final long DEFAULT_MIN_TIME_TO_RESOLVE = 120000L;
    //Name of the system or switch property to override the default
    private static final String MIN_TIME_TO_RESOLVE_PROP_NAME = "appdynamics.selfserv.min.time.to.resolve";

    //Minimum time, in milliseconds, to wait before resolving
    private final long minTimeToResolve;
    /**
     * Both deadlines are set only in allServicesStarted; until then they stay 0, so any check
     * would pass at once.
     */
    private volatile long timeoutTime;
    private volatile long minTODBeforeResolving;
    private volatile String hostName;
    //Log one message per instance of ServerSocket for which we detect a bind
    private static class BoundPort {
        //The bound port
        int port;
        //Have we already written a log message for this bind port?
        volatile boolean logMessageWritten;

        BoundPort(int port) {
            this.port = port;
        }
    }
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SelfServiceNameResolver");
    //When set to true, the timeout has expired and if there is to be any name, we'll
    //just have to do with what we have - don't attempt to wait longer
    private volatile boolean timedOutTryingToResolve;
    //If determined, the name of the Main class
    private String mainClassName;

    /**
     * Integer.MAX_VALUE means no accepting port seen yet; it only ever moves down, so the lowest
     * accepting port wins.
     */
    private IAgentAtomicInteger smallestPort = new AgentAtomicIntegerImpl(Integer.MAX_VALUE);
    /**
     * Keyed by the server socket or channel object, so a later bind on the same object replaces
     * its port.
     */
    private AdaptableConcurrentHashMap<Object, BoundPort> mapOfServerSocketsToBoundPort =
            new AdaptableConcurrentHashMap<Object, BoundPort>();

        /**
         *  Reads the minimum time to resolve from the system property, if set
         */
        public SelfServiceNameResolver() {
            // A missing or unparsable property falls back to the default of 120000 ms.
            minTimeToResolve = determineMinTimeToResolve(DEFAULT_MIN_TIME_TO_RESOLVE);
        }

        private static long determineMinTimeToResolve(long defaultMinTimeToResolve) {
            return  StringOperations.safeParseLong(SystemUtils.getProperty(MIN_TIME_TO_RESOLVE_PROP_NAME), defaultMinTimeToResolve);
        }

        /*
         * Check whether now is the time to resolve the ambiguous node name into something more meaningful.
         * This method is useful to check in a recurring fashion until resolution is attempted.
         * Return true if no more resolution should be attempted (either due to previous attempt to resolve, or if no services deferred this
         * operation)
         */
        @Override
        public boolean isDeferredResolutionComplete() {
            // Work is only done after all services started and before the name is resolved; once
            // resolved, every later call just returns true.
            if (!isNameResolved() && isServicesStarted() ) {
                synchronized (this) {
                    long currentTime = System.currentTimeMillis();

                    // Looked up at most once with a result; a null result is retried on the next
                    // call.
                    if (mainClassName == null && !AgentProperties.getInstance().isInPreMain()) {
                        //Try to determine the Main class name so that we can associate it with the known mapping to app server names.
                        //Don't bother trying if running with -premain because there is no Main class from which to determine the name
                        //of the app server
                        mainClassName = determineMainClassName();
                    }
                    if (hostName == null) {
                        try {
                            hostName = InetAddress.getLocalHost().getHostName();
                            if (logger != null) {
                                logger.info("Host name is " + hostName);
                            }
                        } catch (UnknownHostException e) {
                            if (logger != null) {
                                logger.error(String.format("Unable to determine local Host Name: %s", e), e);
                            }
                            // Fallback keeps hostName non-null, so it is not looked up again and
                            // still goes into the name.
                            hostName = "unknown";
                        }
                    }

                    // Nothing is resolved before the minimum wait; after it, resolution is
                    // attempted on every call.
                    if (currentTime >= minTODBeforeResolving) {
                        // Past timeoutTime a name is built even with no port, e.g.
                        // "Bootstrap@host" with no ":port" part.
                        if (currentTime > timeoutTime ) {
                            //Set fact that we've timed out trying to resolve,
                            //so a name is built even without a detected port
                            timedOutTryingToResolve = true;
                        }
                        // createModifiedNodeName returns null while still waiting for a port and
                        // not timed out; resolution is then attempted again on a later call.
                        String modifiedNodeName = createModifiedNodeName();
                        if (modifiedNodeName != null) {
                            setModifiedNodeName(modifiedNodeName);
                            setAgentRegistrationAndMarkResolved();
                        }
                    }
                }
                // Checked outside the lock so observers are notified without holding this monitor.
                if (isNameResolved()) {
                    setChanged();
                    notifyObservers(SelfServiceNameType.unapply);
                }
            }
            return isNameResolved();
        }

        /**
         * Builds "server@shorthost:port", e.g. main class a.b.Main, host web1.corp.example, port
         * 8080 gives "Main@web1:8080". Returns null unless timed out or a host and port are known.
         */
        private String createModifiedNodeName() {
            String returnString = null;
            int smallestPort = this.smallestPort.get();
            if (timedOutTryingToResolve || (hostName != null && smallestPort < Integer.MAX_VALUE)) {
                StringBuilder sb = new StringBuilder();
                if (mainClassName != null) {
                    sb.append(createNodeNameFromMainClassName(mainClassName));
                } else {
                    sb.append(createNodeNameFromSpecialRecognizer());
                }
                if (hostName != null) {
                    if (sb.length() > 0) {
                        sb.append("@");
                    }
                    //Abbreviate the host name by cropping it at the first qualifier
                    int indexOfFirstQual = hostName.indexOf('.');
                    // Index 0 (a name starting with '.') is left as is. The shortened name is kept
                    // in hostName for later calls.
                    if (indexOfFirstQual > 0) {
                        hostName = hostName.substring(0, indexOfFirstQual);
                    }
                    sb.append(hostName);
                }
                // Port is left out while still at its MAX_VALUE start value.
                if (smallestPort < Integer.MAX_VALUE) {
                    if (sb.length() > 0) {
                        sb.append(":");
                    }
                    sb.append(Integer.toString(smallestPort));
                }
                returnString = sb.toString();
            }
            return returnString;
        }

        /**
         * Takes the bottom frame of the main thread's stack as the class that started the program.
         * Stacks shorter than two frames give null.
         */
        private String determineMainClassName() {
            //If the stack trace of the main thread is available, the app server is probably the
            //Main class
            String mainClass = null;
            Thread mainThread = AgentEntryPoint.getMainThread();
            if (mainThread != null) {
                StackTraceElement[] mainThreadStack = ThreadUtil.getStackTrace(mainThread);
                if (mainThreadStack.length >= 2) {
                    mainClass = mainThreadStack[mainThreadStack.length - 1].getClassName();
                    if ( logger != null ) {
                        logger.info("Main class name is " + mainClass);
                    }

                }
            }
            return mainClass;
        }

        /*
        * Record the time when this notification is received.  This time will be used to calculate
        * the earliest and latest time from this instant to record a resolved Self Service Name or at the very least
        * give up on an attempt to resolve.
        * <p/>
        * If registration is deferred, call the super method.
        * @see ASelfServiceNameProvider#allServicesStarted()
        */
        @Override
        public void allServicesStarted() {
            // When registration is not deferred, no deadlines are set and the super method is not
            // called.
            if (shouldRegistrationBeDeferred()) {
                synchronized (this) {
                    long currentTime = System.currentTimeMillis();
                    // Both deadlines count from this moment, e.g. at time T: resolve no earlier
                    // than T+120000 and give up waiting for a port after T+300000.
                    minTODBeforeResolving = currentTime + minTimeToResolve;
                    timeoutTime = currentTime + MAX_TIME_TO_RESOLVE;
                    super.allServicesStarted();
                }
            }
        }

        void defineNewBindPort(Object serverSocket, int port) {
            // Zero (any free port) and negative ports are ignored, so such sockets never count as
            // accepting.
            if (port > 0) {
                mapOfServerSocketsToBoundPort.put(serverSocket, new BoundPort(port));
            }
        }

        /**
         * Only sockets whose bind was recorded count; an accept on an unknown socket is ignored.
         */
        void detectedAccept(Object serverSocket) {
            BoundPort boundPort = mapOfServerSocketsToBoundPort.get(serverSocket);
            if (boundPort != null) {
                // The flag is not updated atomically, so two threads may both log once.
                if (logger != null && !boundPort.logMessageWritten) {
                    logger.info("Application is accepting connections on ServerSocket port " + Integer.toString(boundPort.port));
                    boundPort.logMessageWritten = true;
                }
                int currentSmallestPort;
                // Compare-and-set loop lowers smallestPort without a lock; it stops once the
                // stored value is already at or below this port.
                do {
                    currentSmallestPort = smallestPort.get();
                } while (boundPort.port < currentSmallestPort && !smallestPort.compareAndSet(currentSmallestPort, boundPort.port));
            }
        }

        /*
        * Return the appropriate application server name for the text name of the
        * Main class used to launch the server.
        * If the main class is not a known server type, choose the least qualified name in mainClassName.
        * For example, if the Main server class is "org.apache.catalina.startup.BootstrapService",
        * the return value will be "BootstrapService"
        */
        private String createNodeNameFromMainClassName(String mainClassName) {
            String name = mainClassName;
            AppServerTypeBasedOnMainClass serverType = AppServerTypeBasedOnMainClass.getServerType(mainClassName);
            if ( serverType != null ) {
                name = serverType.getServerName();
            } else {
                //If all else failed, use the part after the last '.'
                int indexOfLastQual = name.lastIndexOf('.');
                // A trailing '.' leaves the name unchanged, since nothing follows it.
                if (indexOfLastQual >= 0 && indexOfLastQual < name.length()-1) name = name.substring(indexOfLastQual + 1);
            }
            return name;
        }

        /**
         * Used only when no main class was found; the first recognizer that returns a server type
         * wins, otherwise the name part is empty.
         */
        private String createNodeNameFromSpecialRecognizer() {
            String returnString = "";
            ASelfServiceServerRecognizer[] specialRecognizers = ASelfServiceServerRecognizer.SPECIAL_SERVER_RECOGNIZERS;
            if ( specialRecognizers != null ) {
                for ( ASelfServiceServerRecognizer nextRecognizer : specialRecognizers ) {
                    AppServerTypeBasedOnMainClass serverType = nextRecognizer.recognizeServerType();
                    if ( serverType != null ) {
                        return serverType.getServerName();
                    }
                }
            }
            return returnString;
        }

        @Override
        public IADLogger getLogger() {
            return logger;
        }
    }
