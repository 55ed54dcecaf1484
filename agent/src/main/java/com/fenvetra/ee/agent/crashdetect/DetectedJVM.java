/*
 * Detects what became of a monitored JVM that has exited, and reports its crash files to the
 * controller or restarts it. collectCrashData first checks a saved process persistence file for
 * pid, controller, account and host, and takes node and naming data from it. It then looks for a
 * Hotspot error log, an IBM javacore file and a JRockit dump, in that order, and builds event
 * details from the first one whose analyzer matches the pid. noLongerActive uploads the files and
 * sends the error event, or schedules retries every 60 seconds when the upload fails. Directory
 * listings run on daemon FileSearcher threads bounded by a configurable timeout, and restart
 * relaunches the saved command line through one process builder shared by all instances.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.util.StringEncoder;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.FileUploadRequest;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one exited JVM's pid, command line, environment and directories, and turns them into crash
 * data, uploads and a restart.
 */
public class DetectedJVM {
    /**
     * Used only to hash the current account key with SHA-1, so it can be compared with the hashed
     * key kept in the persistence file.
     */
    private final StringEncoder stringEncoder;

    /**
     * FileSearcher searches for files in directories.
     * A thread is used to do the file search to avoid potentially blocking calls in accessing a directory.
     */
    private class FileSearcher extends Thread {
        /**
         * Volatile, so the array written by the search thread is visible to the caller once join
         * returns; it stays null if the thread is stopped or listFiles fails.
         */
        private volatile File[] files;
        private File directory;
        private String simpleFileName;
        /**
         * Used only when simpleFileName is null; each entry is a full-name regular expression, and
         * a file is accepted if any one of them matches.
         */
        private String[] fileNameRegexs;

        /**
         * Constructor that is used to search for a single file
         */
        FileSearcher(File directory, String simpleFileName) {
            this.directory = directory;
            this.simpleFileName = simpleFileName;
            // Daemon, so a search thread stuck on a slow directory can never keep the JVM from
            // exiting.
            setDaemon(true);
        }

        /**
         * Constructor that is used to search for multiple file patterns
         */
        FileSearcher(File directory, String[] fileNameRegexs) {
            this.directory = directory;
            this.fileNameRegexs = fileNameRegexs;
            setDaemon(true);
        }

        @Override
        public void run() {
            // The pause comes from the pause-before-searching property and is counted inside the
            // caller's join timeout. A pause as long as that timeout makes the search time out.
            if (pauseBeforeSearchingTime != 0) {
                try {
                    Thread.sleep(pauseBeforeSearchingTime);
                } catch (InterruptedException e) {
                    logger.debug(e.toString(), e);
                }
            }
            // listFiles with a filter returns null when the path is not a readable directory, and
            // callers treat null as no match.
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    boolean bReturn = false;
                    // The single-name constructor sets simpleFileName, so a null name selects
                    // regex mode: String.matches must match the whole file name, not just part of
                    // it.
                    if (simpleFileName == null) {
                        for (String nextRegex : fileNameRegexs) {
                            if (file.getName().matches(nextRegex)) {
                                bReturn = true;
                                break;
                            }
                        }
                    } else {
                        bReturn = file.getName().equals(simpleFileName);
                    }
                    return bReturn;
                }
            });
            this.files = files;
        }

        File[] getFiles() {
            return files;
        }
    }

    /**
     * Prefix of the Hotspot option that sets a custom crash log path; the text after it is the
     * path pattern.
     */
    private static final String HOTSPOT_ERROR_FILE_ARGUMENT = "-XX:ErrorFile=";

    /**
     * Applied in row order with replaceAll: "%%" is first hidden as two tabs, then "%p" becomes
     * the pid, then the tabs become one "%". For example, with pid 1234, "/logs/hs_%p_%%.log"
     * becomes "/logs/hs_1234_%.log".
     */
    private static final String[][] ERROR_FILE_ARGUMENT_SUBSTITUTION = new String[][]{
            // Escape non-substition double percent sign string
            {"%%", // Original string
                    "\t\t"}, // Turned into two tab characters
            // %p is replaced with the PID of the process
            {"%p", "PID"},
            // Replace tab characters with percent sign
            {"\\t\\t", "%"}
    };
    /**
     * Row and column in the substitution table of the "PID" placeholder that
     * getFileFromErrorFileArgument overwrites with the real pid.
     */
    private static final int[] PID_INDEX_IN_ARG_SUBSTITUTION = new int[]{1, 1};
    /**
     * Applied in order with String.replace. "%" must come first, otherwise the "%" added by the
     * later pairs would be escaped again. For example, "my app/x" becomes "my%20app%2Fx".
     */
    private static String[][] URL_QUERY_STRING_REPLACE_STRINGS = {
            {"%", "%25"},
            {" ", "%20"},
            {"\"", "%22"},
            {"\\", "%5C"},
            {":", "%3A"},
            {"/", "%2F"},
            {"<", "%3C"},
            {">", "%3E"},
            {"#", "%23"},
            {"{", "%7B"},
            {"}", "%7D"},
            {"|", "%7C"},
            {"^", "%5E"},
            {"~", "%7E"},
            {"[", "%5B"},
            {"]", "%5D"},
            {"`", "%60"},
            {";", "%3B"},
            {"?", "%3F"},
            {"@", "%40"},
            {"=", "%3D"},
            {"&", "%26"},
            {"$", "%24"},
            {"+", "%2B"}
    };

    /**
     * Matches only dotted-quad IPv4 text; any other host string is resolved through DNS by
     * normalizeHost.
     */
    private final String INET_ADDRESS_REGEX = "\\d+\\.\\d+\\.\\d+\\.\\d+";

    /**
     * Filled in with the pid using String.format, so for pid 4321 it matches names such as
     * "javacore.123.456.4321.0001.txt".
     */
    private static final String IBM_JAVA_DUMP_FILE_REGEX_FORMAT_STRING_WINDOWS_LINUX = "javacore\\.[\\d]+\\.[\\d]+\\.%d.*\\.txt";
    private static final String IBM_JAVACORE_DIR_ENV_VAR = "IBM_JAVACOREDIR";
    private static final String IBM_WORKING_DIR_PROP = "-DWORKING_DIR=";
    /**
     * Filled in with the pid, so for pid 4321 it matches names such as "javacore4321.99.txt".
     */
    private static final String IBM_JAVA_DUMP_FILE_REGEX_FORMAT_STRING_AIX = "javacore%d\\.[\\d]+\\.txt";
    private static final String[] IBM_JAVA_DUMP_FILE_REGEX_FORMAT_STRINGS = {IBM_JAVA_DUMP_FILE_REGEX_FORMAT_STRING_WINDOWS_LINUX,
            IBM_JAVA_DUMP_FILE_REGEX_FORMAT_STRING_AIX};
    /**
     * Five seconds, in milliseconds; used when the search-time property is absent, unparsable or
     * negative.
     */
    private static final long DEFAULT_MAX_TIME_TO_LOCATE_CRASH_LOG = 5 * 1000;
    /**
     * Value is read as whole seconds. Zero removes the time limit, and then the search joins
     * without a timeout.
     */
    private static final String MAX_TIME_TO_LOCATE_CRASH_LOG_PROP = "appdynamics.crashdetect.max.search.time";
    private static final String PAUSE_BEFORE_SEARCHING_PROP = "appdynamics.crashdetect.pause.before.searching";
    private static ProcessBuilder processBuilder;
    private static ThreadGroup startedProcessThreadGroup;
    private static List<String> processBuilderCommandLineArgs;
    private final long pid;
    private String homeDirectory;
    private final String nodeDirectory;
    private String appName;
    private String tierName;
    private String nodeName;
    private String hashedAccountKeyFromFile; // To compare against given hashed account

    private final String[] javaCommandLineOptions;
    private Map<String, String> environmentVars;
    final ILogger logger;
    private JVMProcessPersistenceFile processPersistenceFile;
    /**
     * Both timing values are read from system properties once, when the class loads; later
     * property changes have no effect.
     */
    static long maxTimeToSearchForCrashLogs = getMaxTimeToSearchForCrashLogs();
    static long pauseBeforeSearchingTime = getPauseBeforeSearchingTime();

    // Limits the number of deferred upload requests that may be pending at the same time
    static final AgentAtomicIntegerImpl numberOfDeferredUploadRequests = new AgentAtomicIntegerImpl(); // Initial value 0
    /**
     * Upper bound on the static counter above. The counter is shared by all instances, so at most
     * five crashed JVMs can be retrying uploads at once.
     */
    private static final int MAX_DEFERRED_UPLOAD_REQUESTS = 5;
    /**
     * numUploadAttempts counts the first failed upload as 1, so up to 59 background retries run,
     * one per minute, before the event is sent without files.
     */
    private static final int MAX_UPLOAD_ATTEMPTS = 60;
    private IAgentScheduledFuture future;
    /**
     * Volatile because it is set on the caller's thread and then updated by the scheduler thread
     * that runs the retries.
     */
    private volatile int numUploadAttempts;
    /**
     * Time the JVM was first seen. Crash files last modified before it are treated as left over
     * from an earlier run.
     */
    private final long timeDetected;

    /**
     * Obtain a global override value for the max time to spend search for crash log files
     */
    private static long getMaxTimeToSearchForCrashLogs() {
        long returnValue = DEFAULT_MAX_TIME_TO_LOCATE_CRASH_LOG;
        String strProp = System.getProperty(MAX_TIME_TO_LOCATE_CRASH_LOG_PROP);
        if (strProp != null) {
            // Parse failure yields -1, so a bad value leaves the default in place; a valid value
            // in seconds is turned into milliseconds, so "10" gives 10000.
            int maxSearchTimeOverride = StringOperations.safeParseInteger(strProp, -1);
            if (maxSearchTimeOverride >= 0) {
                returnValue = maxSearchTimeOverride * 1000L;
            }
        }
        return returnValue;
    }

    /**
     * Returns the optional pause in milliseconds before each directory search. It defaults to 0,
     * and an unparsable or negative property also gives 0.
     */
    private static long getPauseBeforeSearchingTime() {
        long returnValue = 0;
        String strProp = System.getProperty(PAUSE_BEFORE_SEARCHING_PROP);
        if (strProp != null) {
            int pauseBeforeSearchingTime = StringOperations.safeParseInteger(strProp, 0);
            if (pauseBeforeSearchingTime >= 0) {
                returnValue = pauseBeforeSearchingTime * 1000L;
            }
        }
        return returnValue;
    }

    /**
     * Application, tier and node names come from the registration info when it is given.
     * collectCrashData may replace them with the values stored in the persistence file.
     */
    public DetectedJVM(long pid,
                       String nodeDirectory,
                       String homeDirectory,
                       String[] javaCommandLineOptions,
                       Map<String, String> environmentVars,
                       AgentRegistrationInfo agentRegistrationInfo,
                       long timeDetected,
                       StringEncoder stringEncoder,
                       ILogger logger) {
        this.pid = pid;
        this.nodeDirectory = nodeDirectory;
        this.homeDirectory = homeDirectory;
        this.javaCommandLineOptions = javaCommandLineOptions;
        this.environmentVars = environmentVars;
        this.logger = logger;
        this.timeDetected = timeDetected;
        this.stringEncoder = stringEncoder;

        if (agentRegistrationInfo != null) {
            this.appName = agentRegistrationInfo.getApplicationName();
            this.tierName = agentRegistrationInfo.getApplicationComponentName();
            this.nodeName = agentRegistrationInfo.getApplicationComponentNodeName();
        }
    }

    /**
     * Collects crash data, uploads the files and sends the error event. It returns true whenever
     * crash files were found, even if the upload was deferred to a background retry.
     */
    public boolean noLongerActive(ICrashDetectEventHelper eventGenerator) {
        boolean bReturn = false;
        logger.info(String.format("Detected that JVM for PID %d is no longer active", pid));
        // Returns without doing anything when the persistence file rejects this process, or when
        // no matching crash file exists.
        JvmCrashData collectedData = collectCrashData(eventGenerator.getControllerHost(), eventGenerator.getAccountKey(), eventGenerator.getUniqueHostID());
        if (collectedData != null && !collectedData.getFilesToUpload().isEmpty()) {
            Map<String, String> uploadedFiles = null;
            boolean okToSendError = true;
            // A failed upload holds back the event. The scheduled task sends it later, either
            // after a successful upload or once the retries run out.
            if (collectedData.getCrashAnalyzer() != null) {
                try {
                    uploadedFiles = uploadFilesAndAddToEventDetails(collectedData.getFilesToUpload(), collectedData.getEventDetailsMap(), eventGenerator);
                } catch (UnableToUploadFilesException e) {
                    scheduleFutureFileUpload(eventGenerator, collectedData.getFilesToUpload(), collectedData.getEventDetailsMap(), collectedData.getMachineId(), collectedData.getNodeId());
                    okToSendError = false;
                }
            }
            if (okToSendError) {
                sendError(eventGenerator, collectedData.getEventDetailsMap(), uploadedFiles, collectedData.getMachineId(), collectedData.getNodeId());
                logger.info("JVM Crash event was sent to controller");
            }
            // The result tells only whether crash files were found; it does not tell whether the
            // event has already been sent.
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * Runs the same collection as noLongerActive but does no upload or event. It returns null
     * unless at least one crash file was found.
     */
    public JvmCrashData getJVMCrashData(String curControllerHost, String curAccountKey, String curUniqueHostId) {
        logger.info(String.format("Detected that JVM for PID %d is no longer active", pid));
        JvmCrashData collectedData = collectCrashData(curControllerHost, curAccountKey, curUniqueHostId);
        if (collectedData != null && !collectedData.getFilesToUpload().isEmpty()) {
            return collectedData;
        }
        return null;
    }

    /**
     * Returns null when the persistence file belongs to another pid, controller, account or host.
     * Otherwise it returns crash data, whose file list is empty when no crash log matched.
     */
    private JvmCrashData collectCrashData(String curControllerHost, String curAccountKey, String curUniqueHostId) {
        JvmCrashData crashData = null;
        long nodeId = 0;
        String machineId = null;

        // The persistence file can only be located with both a node directory and a node name;
        // without them no identity checks run and nodeId stays 0.
        if (nodeDirectory != null && nodeName != null) {
            // A file set through setProcessPersistenceFile, or read on an earlier call, is reused
            // and not read again.
            if (processPersistenceFile == null) {
                processPersistenceFile = JVMProcessPersistenceFile.read(nodeDirectory, nodeName, logger);
            }
            if (processPersistenceFile != null) {
                // Check that the PPF is for current process, controller, and account
                if (processPersistenceFile.getPid() != pid) {
                    // The message mentions the machine id, but only the pid is compared at this
                    // point.
                    logger.info(String.format("JVM Process Persistence file %s does not match PID and/or machine id - ignored", processPersistenceFile));
                    return crashData;
                }

                // Use environment variables from PPF
                if (environmentVars == null) {
                    // The persistence file's environment is used only when none was captured. The
                    // IBM and JRockit lookups and the temp-directory search depend on it.
                    environmentVars = processPersistenceFile.getEnvironmentVars();
                }
                // Use home directory from PPF, if it differs from the current one
                String homeDirectoryFromPPF = processPersistenceFile.getHomeDirectory();
                if (homeDirectoryFromPPF != null && !homeDirectoryFromPPF.equals(homeDirectory)) {
                    logger.info(String.format("Home directory %s from ProcessPersistenceFile for pid %d is used instead of original value %s",
                            homeDirectoryFromPPF,
                            pid,
                            homeDirectory != null ? homeDirectory : "null"));
                    homeDirectory = homeDirectoryFromPPF;
                }

                // Check controller
                String controllerHost = processPersistenceFile.getControllerHost();
                // Kept in a field as well, since it holds the hashed key of the account that was
                // current when the file was written.
                hashedAccountKeyFromFile = processPersistenceFile.getAccountKey();
                // Get the current account access key and its SHA-1 hash
                String currentAccountKeyHash = null;
                try {
                    // If hashing fails the hash stays null, so any persistence file that stores a
                    // hashed key will be seen as a mismatch below.
                    currentAccountKeyHash = stringEncoder.calculateSha1(curAccountKey);
                } catch (NoSuchAlgorithmException e) {
                    logger.warn("Account access key cannot be hashed");
                }
                // PPF has Hashed access key
                if ((controllerHost != null && !normalizeHost(controllerHost).equals(normalizeHost(curControllerHost))) ||
                        (hashedAccountKeyFromFile != null && !hashedAccountKeyFromFile.equals(currentAccountKeyHash))) {
                    // Either check applies only when the file has that value. Hosts are compared
                    // after resolving names to addresses, so a host name and its IP address count
                    // as equal.
                    logger.info(String.format("JVM Process Persistence file %s does not match current controller or account - ignored", processPersistenceFile));
                    return crashData;
                }

                String uniqueHostIdFromPPF = processPersistenceFile.getUniqueHostId();
                String currentUniqueHostId = curUniqueHostId;
                // The host ids are compared only when both are known; if either one is missing,
                // this check is skipped.
                if (uniqueHostIdFromPPF != null && currentUniqueHostId != null) {
                    if (!uniqueHostIdFromPPF.equals(currentUniqueHostId)) {
                        logger.info(String.format("JVM Process Persistence file %s is ignored, because unique host id does not match current unique host id %s",
                                processPersistenceFile,
                                currentUniqueHostId));
                        return crashData;
                    }
                }

                // After all checks pass, the names stored in the file replace the ones from
                // registration and are used in the event and upload.
                nodeId = processPersistenceFile.getNodeID();
                machineId = processPersistenceFile.getMachineId();
                appName = processPersistenceFile.getAppName();
                tierName = processPersistenceFile.getTierName();
                nodeName = processPersistenceFile.getNodeName();

                // Deleted once accepted, so a later call reads nothing and does not report the
                // same crash again.
                processPersistenceFile.delete();
                logger.info(String.format("JVM Process Persistence file %s has been deleted", processPersistenceFile));
            }
        }

        // Check for crash log files
        ICrashAnalyzer crashAnalyzer = null;
        Map<String, String> eventDetails = new HashMap<String, String>();
        List<File> listOfFilesToUpload = new ArrayList<File>();

        // Check for and analyze a Hotspot error file
        File hotspotErrorFile = getHotspotErrorFile();
        // A found file is used only if it is newer than the detection time and its analyzer
        // reports the same pid; otherwise the IBM search runs.
        if (hotspotErrorFile != null) {
            logger.info(String.format("Hotspot error log file %s was found", hotspotErrorFile));
            if (wasFileCreatedAfterProcessDiscovery(hotspotErrorFile)) {
                crashAnalyzer = getHotspotCrashAnalyzer(hotspotErrorFile);
                // crashAnalyzer is set even when the pid does not match, so it may refer to a
                // rejected file while the upload list stays empty.
                if (!crashAnalyzer.matchesPID(pid)) {
                    logger.info(String.format("Hotspot error log file %s does not match pid %d - ignored",
                            hotspotErrorFile,
                            pid));
                } else {
                    listOfFilesToUpload.add(hotspotErrorFile);
                }
            }
        }

        // Each later JVM type is tried only while no earlier one produced a file, so at most one
        // crash file is ever collected.
        if (listOfFilesToUpload.isEmpty()) {
            // Check for and analyze an IBM Java Core file
            File ibmDumpFile = getIBMJavaCoreFile();
            if (ibmDumpFile != null) {
                logger.info(String.format("IBM error log file %s was found", ibmDumpFile));
                if (wasFileCreatedAfterProcessDiscovery(ibmDumpFile)) {
                    crashAnalyzer = getIbmCrashAnalyzer(ibmDumpFile);
                    if (!crashAnalyzer.matchesPID(pid)) {
                        logger.info(String.format("IBM error log file %s does not match pid %d - ignored",
                                ibmDumpFile,
                                pid));
                    } else {
                        listOfFilesToUpload.add(ibmDumpFile);
                    }
                }
            }

            if (listOfFilesToUpload.isEmpty()) {
                // Check for and analyze a JRockit crash file
                File jRockitCrashFile = getJRockitCrashFile();
                // The last fallback, used only when neither a Hotspot nor an IBM file was
                // accepted.
                if (jRockitCrashFile != null) {
                    logger.info(String.format("JRockit error log file %s was found", jRockitCrashFile));
                    if (wasFileCreatedAfterProcessDiscovery(jRockitCrashFile)) {
                        crashAnalyzer = getjRockitCrashAnalyzer(jRockitCrashFile);
                        if (!crashAnalyzer.matchesPID(pid)) {
                            logger.info(String.format("JRockit error log file %s does not match pid %d - ignored",
                                    jRockitCrashFile,
                                    pid));
                        } else {
                            listOfFilesToUpload.add(jRockitCrashFile);
                        }
                    }
                }
            }
        }

        // Event details are filled in only when a file was accepted. Otherwise the map stays empty
        // and callers see an empty file list.
        if (!listOfFilesToUpload.isEmpty() && crashAnalyzer != null) {
            String crashReason = crashAnalyzer.getCrashReason();
            if (crashReason != null) {
                eventDetails.put("Crash Reason", crashReason);
            }

            long crashTimeStamp = crashAnalyzer.getCrashTimestamp();
            // A timestamp of zero or less is taken to mean the analyzer found no time, and the
            // entry is left out.
            if (crashTimeStamp > 0) {
                eventDetails.put("Crash Date/Time", new Date(crashTimeStamp).toString());
            }

            eventDetails.put("PID", Long.toString(pid));

            if (appName != null) {
                eventDetails.put("appName", appName);
            }

            if (tierName != null) {
                eventDetails.put("tierName", tierName);
            }

            if (nodeName != null) {
                eventDetails.put("nodeName", nodeName);
            }

            // Joins the options with single spaces; if no options were given, the value is an
            // empty string.
            eventDetails.put("Command line", createStringFromJVMArgs());

            // A failed lookup leaves out the IP address and host name, and the other details are
            // still reported.
            try {
                eventDetails.put("IP Address", InetAddress.getLocalHost().getHostAddress());
                eventDetails.put("Host name", SystemUtils.getLocalHostName());

            } catch (UnknownHostException e) {
                logger.warn("Unable to resolve IP Address and/or Host name because of " + e.toString(), e);
            }
        }

        return new JvmCrashData(nodeId, machineId, eventDetails, crashAnalyzer, listOfFilesToUpload);
    }

    /**
     * Protected factory methods that each create an analyzer for one JVM type, so a subclass can
     * supply its own analyzers.
     */
    protected ICrashAnalyzer getjRockitCrashAnalyzer(File jRockitCrashFile) {
        return new JRockitCrashAnalyzer(jRockitCrashFile, logger);
    }

    protected ICrashAnalyzer getIbmCrashAnalyzer(File ibmDumpFile) {
        return new IBMCrashAnalyzer(ibmDumpFile, logger);
    }

    protected ICrashAnalyzer getHotspotCrashAnalyzer(File hotspotErrorFile) {
        return new HotspotCrashAnalyzer(hotspotErrorFile, logger);
    }

    /**
     * Hands this instance and the details to the helper, which sends the event; uploadedFiles may
     * be null when no upload succeeded.
     */
    private void sendError(ICrashDetectEventHelper helper,
                           Map<String, String> eventDetails,
                           Map<String, String> uploadedFiles,
                           String machineId,
                           long nodeID) {
        helper.sendError(this, eventDetails, uploadedFiles, machineId, nodeID);
        logger.info("JVM Crash event is queued for the controller");
    }

    /**
     * Throws before changing eventDetails if the upload fails. On success it adds "File_0",
     * "File_1" and so on, each holding the target path the controller returned, in the HashMap's
     * iteration order.
     */
    private Map<String, String> uploadFilesAndAddToEventDetails(List<File> listOfFilesToUpload, Map<String, String> eventDetails, ICrashDetectEventHelper helper) throws UnableToUploadFilesException {
        Map<String, String> uploadedFiles = uploadFilesToController(listOfFilesToUpload, helper);
        int fileIndex = 0;
        for (String nextFile : uploadedFiles.keySet()) {
            eventDetails.put("File_" + Integer.toString(fileIndex++), nextFile);
        }
        return uploadedFiles;
    }

    /**
     * Increments the shared counter first and checks it after, so two threads cannot both slip
     * past the limit. Each exit path that schedules nothing takes its increment back.
     */
    private void scheduleFutureFileUpload(final ICrashDetectEventHelper helper,
                                          final List<File> listOfFilesToUpload,
                                          final Map<String, String> eventDetails,
                                          final String machineId,
                                          final long nodeID) {
        // Enforce maximum upload request limit
        if (numberOfDeferredUploadRequests.incrementAndGet() > MAX_DEFERRED_UPLOAD_REQUESTS) {
            // Takes back this caller's increment, so the counter still counts only requests that
            // were really scheduled.
            numberOfDeferredUploadRequests.decrementAndGet();
            logger.warn(String.format("Unable to schedule deferred file upload for crashed JVM with pid %d because maximum deferred requests is reached",
                    pid));
        } else {
            // With no scheduler, the event for this crash is never sent, because noLongerActive
            // has already skipped the immediate send.
            IAgentScheduledExecutorService scheduler = helper.getScheduler();
            if (scheduler != null) {
                // The immediate failed upload counts as the first attempt.
                numUploadAttempts = 1;
                future = scheduler.scheduleAtFixedRate(
                        new IAgentRunnable() {
                            @Override
                            public void run() {
                                uploadFilesAndSendErrorInBackground(helper, listOfFilesToUpload, eventDetails, machineId, nodeID);
                            }
                        }, 60, 60, AgentTimeUnit.SECONDS); // Wait 60 seconds, then repeat every 60 seconds
            } else {
                numberOfDeferredUploadRequests.decrementAndGet();
                logger.warn(String.format("Unable to schedule deferred file upload for crashed JVM with pid %d because no scheduler is available",
                        pid));
            }
        }
    }

    /**
     * Runs on the scheduler's thread once a minute until it either sends the event or is
     * cancelled; it relies on future having been set by scheduleFutureFileUpload.
     */
    void uploadFilesAndSendErrorInBackground(ICrashDetectEventHelper helper,
                                             List<File> listOfFilesToUpload,
                                             Map<String, String> eventDetails,
                                             String machineId,
                                             long nodeID) {
        boolean sendEvent = true;
        Map<String, String> uploadedFileMap = null;

        // Deleted files are dropped from the shared list. If none are left, no upload is tried and
        // the event is sent with a null upload map.
        trimNonExistentFiles(listOfFilesToUpload);
        if (listOfFilesToUpload.size() > 0) {
            try {
                uploadedFileMap = uploadFilesAndAddToEventDetails(listOfFilesToUpload, eventDetails, helper);
            } catch (UnableToUploadFilesException e) {
                // Limit number of re-tries
                if (++numUploadAttempts >= MAX_UPLOAD_ATTEMPTS) {
                    logger.warn(String.format("Maximum number of file upload attempts reached for crashed JVM pid %d", pid));
                } else {
                    // Returns without sending, so the fixed-rate task runs this method again after
                    // the next 60-second period.
                    sendEvent = false;
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Still unable to upload files to controller for crashed JVM pid %d",
                                pid),
                                e);
                    }
                }
            }
        }

        // Reached after a successful upload, once the attempt limit is hit, or when no files
        // remain. In each case the event is sent once and the schedule ends.
        if (sendEvent) { // Stop regularly scheduled task
            sendError(helper, eventDetails, uploadedFileMap, machineId, nodeID);
            future.cancel(false); // No need to interrupt, because this is the thread
            future = null;
            // Frees this request's slot in the shared limit on deferred uploads.
            numberOfDeferredUploadRequests.decrementAndGet();
        }
    }

    /**
     * Removes entries whose file no longer exists, changing the given list through its iterator.
     */
    private void trimNonExistentFiles(List<File> listOfFiles) {
        Iterator<File> fileIter = listOfFiles.iterator();
        while (fileIter.hasNext()) {
            File file = fileIter.next();
            if (!file.exists()) {
                logger.warn(String.format("File %s no longer exists - cannot be uploaded", file));
                fileIter.remove();
            }
        }
    }

    /**
     * Looks first at the path named by the error-file option, and falls back to the default log
     * name when that path is missing or is a directory. Returns null if neither exists.
     */
    private File getHotspotErrorFile() {
        File returnFile = null;
        String errorFileArgument = getHotspotErrorFileArgument();

        if (errorFileArgument != null) {
            returnFile = getFileFromErrorFileArgument(errorFileArgument);
            // A directory is rejected because the option is expected to name a single log file.
            if (returnFile != null && (!returnFile.exists() || returnFile.isDirectory())) {
                returnFile = null;
            }
        }

        // The default search runs both when the option is absent and when the path it names is
        // unusable.
        if (returnFile == null) {
            returnFile = getDefaultHotspotErrorLog();
        }

        // If file doesn't exist, then set return value to null
        if (returnFile != null && !returnFile.exists()) {
            returnFile = null;
        }

        return returnFile;
    }

    /**
     * Arguments are trimmed before the prefix test, and only the first matching argument is used.
     */
    private String getHotspotErrorFileArgument() {
        String returnString = null;
        if (javaCommandLineOptions != null) {
            for (String nextArg : javaCommandLineOptions) {
                nextArg = nextArg.trim();
                if (nextArg.startsWith(HOTSPOT_ERROR_FILE_ARGUMENT)) {
                    returnString = nextArg.substring(HOTSPOT_ERROR_FILE_ARGUMENT.length());
                    break;
                }
            }
        }
        return returnString;
    }

    /**
     * Turns the option's path pattern into a File for this pid, using the substitution table; the
     * file may not exist.
     */
    private File getFileFromErrorFileArgument(String errorFileArg) {
        // Copy the table of substitute strings and put the PID into it
        String[][] argSubstitutionArray = new String[ERROR_FILE_ARGUMENT_SUBSTITUTION.length][ERROR_FILE_ARGUMENT_SUBSTITUTION[0].length];
        // System.arraycopy copies the row references, not the strings in each row.
        System.arraycopy(ERROR_FILE_ARGUMENT_SUBSTITUTION, 0, argSubstitutionArray, 0, ERROR_FILE_ARGUMENT_SUBSTITUTION.length);
        argSubstitutionArray[PID_INDEX_IN_ARG_SUBSTITUTION[0]][PID_INDEX_IN_ARG_SUBSTITUTION[1]] = Long.toString(pid);

        // replaceAll treats the first column as a regular expression, which is why the last row
        // finds the two tabs with the pattern "\t\t".
        for (String[] subStrings : argSubstitutionArray) {
            errorFileArg = errorFileArg.replaceAll(subStrings[0], subStrings[1]);
        }
        return new File(errorFileArg);
    }

    /**
     * Searches for hs_err_pid<pid>.log in the home directory, then the OS temp directory, then
     * java.io.tmpdir. It stops at the first directory that has the file.
     */
    private File getDefaultHotspotErrorLog() {
        File returnFile = null;
        // For example, pid 1234 gives "hs_err_pid1234.log", and the name must match exactly.
        String simpleFileName = String.format("hs_err_pid%d.log", pid);
        if (homeDirectory != null) {
            returnFile = searchForFileInDirectory(new File(homeDirectory), simpleFileName);
        }

        if (returnFile == null) {
            // Check temp directory
            File tempDir = getTempDirectory();
            if (tempDir != null) {
                returnFile = searchForFileInDirectory(tempDir, simpleFileName);
            }
        }

        if (returnFile == null) {
            // Check temp directory again, now with temp dir system property as a precaution
            String tempDir = System.getProperty("java.io.tmpdir");
            if (tempDir != null) {
                returnFile = searchForFileInDirectory(new File(tempDir), simpleFileName);
            }
        }

        return returnFile;
    }

    /**
     * Searches only one directory: IBM_JAVACOREDIR from the environment, otherwise the WORKING_DIR
     * option, otherwise the home directory. A higher-priority setting that points at a directory
     * with no file does not fall through to the next one.
     */
    private File getIBMJavaCoreFile() {
        File returnFile = null;
        String[] ibmDumpRegexStrings = new String[IBM_JAVA_DUMP_FILE_REGEX_FORMAT_STRINGS.length];
        for (int i = 0; i < ibmDumpRegexStrings.length; i++) {
            // Both the Windows/Linux and the AIX file-name patterns get the pid, so a file in
            // either style is found.
            ibmDumpRegexStrings[i] = String.format(IBM_JAVA_DUMP_FILE_REGEX_FORMAT_STRINGS[i], pid);
        }

        String javaCoreDir = (environmentVars != null) ? environmentVars.get(IBM_JAVACORE_DIR_ENV_VAR) : null;
        if (javaCoreDir != null) {
            returnFile = searchForIBMJavaCoreFiles(new File(javaCoreDir), ibmDumpRegexStrings);
        } else {
            // Unlike the Hotspot option lookup, this one does not trim arguments, so an option
            // with a leading space is not recognised.
            javaCoreDir = getIBMWorkingDirProp();
            if (javaCoreDir != null) {
                returnFile = searchForIBMJavaCoreFiles(new File(javaCoreDir), ibmDumpRegexStrings);
            } else {
                if (homeDirectory != null) {
                    returnFile = searchForIBMJavaCoreFiles(new File(homeDirectory), ibmDumpRegexStrings);
                }
            }
        }

        return returnFile;
    }

    private String getIBMWorkingDirProp() {
        String returnString = null;
        if (javaCommandLineOptions != null) {
            for (String nextOption : javaCommandLineOptions) {
                if (nextOption.startsWith(IBM_WORKING_DIR_PROP)) {
                    returnString = nextOption.substring(IBM_WORKING_DIR_PROP.length());
                    break;
                }
            }
        }
        return returnString;
    }

    /**
     * Returns null when the path is not a directory, the search times out, or nothing matches.
     */
    private File searchForIBMJavaCoreFiles(File directoryToSearch, String[] ibmDumpRegexStrings) {
        File returnFile = null;
        if (directoryToSearch != null && directoryToSearch.isDirectory()) {
            File[] matchingFiles = searchForFilePatternInDirectory(directoryToSearch, ibmDumpRegexStrings);
            if (matchingFiles != null && matchingFiles.length > 0) {
                if (matchingFiles != null && matchingFiles.length == 1) {
                    returnFile = matchingFiles[0];
                } else {
                    // With several matches, File's natural ordering sorts them by path name and
                    // the last one is taken.
                    Arrays.sort(matchingFiles);
                    returnFile = matchingFiles[matchingFiles.length - 1];
                }
            }
        }
        return returnFile;
    }

    /**
     * Looks for jrockit.<pid>.dump in JROCKIT_DUMP_PATH, then in the home directory. It checks
     * each path directly, without a search thread or timeout.
     */
    private File getJRockitCrashFile() {
        File returnFile = null;

        String crashFileName = String.format("jrockit.%d.dump", pid);
        String crashDir = getJRockitCrashDirectory();
        if (crashDir != null) {
            returnFile = new File(new File(crashDir), crashFileName);
            if (!returnFile.exists()) {
                returnFile = null;
            }
        }
        // The home directory is also tried when JROCKIT_DUMP_PATH is set but the file is not in
        // it.
        if (returnFile == null && homeDirectory != null) {
            returnFile = new File(new File(homeDirectory), crashFileName);
            if (!returnFile.exists()) {
                returnFile = null;
            }
        }
        return returnFile;
    }

    /**
     * Read only from the captured environment, so the result is null when no environment was
     * captured or read from the persistence file.
     */
    private String getJRockitCrashDirectory() {
        return (environmentVars != null) ? environmentVars.get("JROCKIT_DUMP_PATH") : null;
    }

    /**
     * Protected, so a subclass can replace the file-system search. Returns the file only when the
     * listing produced exactly one match.
     */
    protected File searchForFileInDirectory(File directory, String simpleFileName) {
        File returnFile = null;

        // Starting up a thread, so we can terminate, if file system access take too long to complete
        FileSearcher fileSearcher = new FileSearcher(directory, simpleFileName);
        fileSearcher.start();
        try {
            // A limit of 0 means the method waits as long as the search takes.
            if (maxTimeToSearchForCrashLogs > 0) {
                fileSearcher.join(maxTimeToSearchForCrashLogs);
            } else {
                fileSearcher.join();
            }

            // A searcher still running after the timeout is stopped, and the result counts as not
            // found.
            if (fileSearcher.isAlive()) {
                fileSearcher.stop();
            } else {
                File[] files = fileSearcher.getFiles();
                if (files != null && files.length == 1) {
                    returnFile = files[0];
                }
            }
        } catch (InterruptedException e) {
            logger.error(e.toString(), e); // Unexpected behavior
        }

        return returnFile;
    }

    /**
     * Same bounded-search approach as searchForFileInDirectory, but it returns every match and
     * returns null on timeout or listing failure.
     */
    private File[] searchForFilePatternInDirectory(File directory, String[] fileRegexStrings) {
        File[] files = null;
        FileSearcher fileSearcher = new FileSearcher(directory, fileRegexStrings);
        fileSearcher.start();
        try {
            if (maxTimeToSearchForCrashLogs > 0) {
                fileSearcher.join(maxTimeToSearchForCrashLogs);
            } else {
                fileSearcher.join();
            }

            if (fileSearcher.isAlive()) {
                fileSearcher.stop();
            } else {
                files = fileSearcher.getFiles();
            }
        } catch (InterruptedException e) {
            logger.error(e.toString(), e); // Unexpected behavior
        }

        return files;
    }

    /**
     * On Windows it uses TMP and then TEMP from the captured environment; on any other OS it uses
     * /tmp. The result must be an existing directory, otherwise it is null.
     */
    private File getTempDirectory() {
        File returnFile = null;
        // Reads this agent's own os.name, so the choice assumes the crashed JVM ran on the same
        // OS.
        if (System.getProperty("os.name").startsWith("Windows")) {
            // Windows environment, obtain TMP or TEMP
            if (environmentVars != null) {
                String tempDirName = environmentVars.get("TMP");
                if (tempDirName == null) {
                    tempDirName = environmentVars.get("TEMP");
                }
                if (tempDirName != null) {
                    returnFile = new File(tempDirName);
                }
            }
        } else {
            // Assume Linux or UNIX, use /tmp
            returnFile = new File("/tmp");
        }

        if (returnFile != null && (!returnFile.exists() || !returnFile.isDirectory())) {
            returnFile = null;
        }

        return returnFile;
    }

    /**
     * Sends all files in one request with escaped naming parameters, and returns a map from each
     * target path to its download URL. Any failure becomes UnableToUploadFilesException, which
     * callers use as the trigger to retry.
     */
    private Map<String, String> uploadFilesToController(List<File> filesToUpload,
                                                        ICrashDetectEventHelper crashEventGenerator) throws UnableToUploadFilesException {
        List<NameValuePair> listOfNVPairs = new ArrayList<NameValuePair>();
        // Missing names are sent as "unknown", so every request carries all three naming
        // parameters.
        listOfNVPairs.add(new NameValuePair("action",
                "jvmcrashupload"));
        listOfNVPairs.add(new NameValuePair("jvmcrashappname",
                editQueryStringParm(appName != null ? appName : "unknown")));
        listOfNVPairs.add(new NameValuePair("jvmcrashtiername",
                editQueryStringParm(tierName != null ? tierName : "unknown")));
        listOfNVPairs.add(new NameValuePair("jvmcrashnodename",
                editQueryStringParm(nodeName != null ? nodeName : "unknown")));
        listOfNVPairs.add(new NameValuePair("jvmcrashpid",
                Long.toString(pid)));
        // The account key parameter is added only when the helper returns a non-empty key.
        if (!StringOperations.isEmpty(crashEventGenerator.getAccountKey())) {
            listOfNVPairs.add(new NameValuePair("accountkey",
                    editQueryStringParm(crashEventGenerator.getAccountKey())));
        }

        try {
            FileUploadRequest uploadRequest = new FileUploadRequest(crashEventGenerator.getControllerHost(),
                    crashEventGenerator.getControllerPort(),
                    crashEventGenerator.getMachineId(),
                    logger, listOfNVPairs);
            for (File file : filesToUpload) {
                uploadRequest.addFile(file);
            }
            IHttpExecutionResponse execResponse = uploadRequest.sendRequest();
            // A non-OK status and a reported exception are treated the same way, so both lead to a
            // deferred retry.
            if (execResponse.isStatusNotOk() || execResponse.isExceptionHappened()) {
                String message = String.format("Failed to send Java crash files to controller: %s",
                        execResponse.getExceptionMessage());
                logger.error(message);
                throw new UnableToUploadFilesException(message, null);
            }
            for (File file : filesToUpload) {
                logger.info(String.format("File %s was uploaded to controller", file));
            }

            // A success response that cannot be parsed gives an empty map. The event is then sent
            // without any File_ entries.
            return createFileUploadMapFromServletResponse(execResponse.getResponseBody());
        } catch (UnableToUploadFilesException e) {
            // Rethrown unchanged so the catch below does not wrap it a second time.
            throw e;
        } catch (Throwable t) {
            // Any other throwable, including runtime errors thrown while building or sending the
            // request, is wrapped so the caller only ever sees one exception type.
            String message = String.format("Failed to send Java crash files to controller: %s", t.toString());
            logger.error(message);
            throw new UnableToUploadFilesException(message, t);
        }
    }

    /**
     * Expects exactly one crashFileTransfers element; any other count gives an empty map. Each
     * crashFile child adds a pair from target path to URL.
     */
    private Map<String, String> createFileUploadMapFromServletResponse(String servletResponse) {
        Map<String, String> fileUploadMap = new HashMap<String, String>();

        try {
            Document doc = XMLParseUtility.getXmlDocumentFromString(servletResponse);
            NodeList nl = doc.getElementsByTagName("crashFileTransfers");
            if (nl != null && nl.getLength() == 1) {
                Node outerNode = nl.item(0);
                String GUID = null;
                if (outerNode instanceof Element) {
                    Element outerElement = (Element) outerNode;
                    // The guid attribute, when present, becomes a directory prefix joined with the
                    // platform separator, such as "g1/core.txt" on Unix.
                    GUID = outerElement.getAttribute("guid");

                }
                nl = outerNode.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node innerNode = nl.item(i);
                    if (innerNode instanceof Element) {
                        Element innerElement = (Element) innerNode;
                        if (innerElement.getNodeName().equals("crashFile")) {
                            String targetFile = (GUID != null) ? GUID + File.separator : "";
                            targetFile = targetFile + innerElement.getAttribute("target");
                            String downloadURL = innerElement.getAttribute("url");
                            if (targetFile != null && downloadURL != null) {
                                fileUploadMap.put(targetFile, downloadURL);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A parse failure is logged and the method returns the pairs collected so far, so an
            // upload that succeeded is never turned into a failure.
            logger.error("Unable to parse response from ServletUpload request: " + t.toString(), t);
        }

        return fileUploadMap;
    }

    /**
     * Escapes reserved URL characters one after another; the input must not be null.
     */
    private static String editQueryStringParm(String originalString) {
        String returnString = originalString;
        for (String[] substitutionPair : URL_QUERY_STRING_REPLACE_STRINGS) {
            returnString = returnString.replace(substitutionPair[0], substitutionPair[1]);
        }
        return returnString;
    }

    /**
     * Lets a caller supply the persistence file, so collectCrashData does not read it from
     * nodeDirectory.
     */
    void setProcessPersistenceFile(JVMProcessPersistenceFile processPersistenceFile) {
        this.processPersistenceFile = processPersistenceFile;
    }

    private String createStringFromJVMArgs() {
        StringBuilder sb = new StringBuilder();
        if (javaCommandLineOptions != null) {
            for (String nextCommandLineArg : javaCommandLineOptions) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(nextCommandLineArg);
            }
        }
        return sb.toString();
    }

    /**
     * Resolves a host name to its IP address so it can be compared with an address. Dotted-quad
     * input is kept as it is, and a failed lookup returns the original text.
     */
    private String normalizeHost(String hostNameOrAddress) {
        String returnString = hostNameOrAddress;
        if (!hostNameOrAddress.matches(INET_ADDRESS_REGEX)) {
            try {
                InetAddress address = InetAddress.getByName(hostNameOrAddress);
                returnString = address.getHostAddress();
            } catch (UnknownHostException uhe) {
                // Just log warning and continue
                logger.warn(String.format("%s exception caught trying to resolve host name %s",
                        uhe.toString(),
                        hostNameOrAddress));
            }
        }
        return returnString;
    }

    /**
     * Uses the last-modified time in place of a creation time; a file modified exactly at
     * timeDetected still counts as new.
     */
    private boolean wasFileCreatedAfterProcessDiscovery(File fileToTest) {
        boolean bReturn = true;
        if (fileToTest.lastModified() < timeDetected) {
            logger.info(String.format("Error log file %s was created before JVM was detected - ignored", fileToTest));
            bReturn = false;
        }
        return bReturn;
    }

    /**
     * Relaunches the process with its recorded options as the full command, the first option being
     * the program. It also uses the home directory as the working directory and the recorded
     * environment. Returns false and logs when anything fails.
     */
    public boolean restart() {
        ProcessBuilder processBuilder;
        boolean bReturn = false;
        try {
            // Obtain global process builder instance
            processBuilder = getProcessBuilder();
            ThreadGroup threadGroup = getThreadGroupForStartedProcesses();
            // The builder is shared by all instances, so setting command, directory and
            // environment and then calling start must be done as one locked step.
            synchronized (processBuilder) {
                List<String> args = processBuilder.command();
                // The command list is reused, so it is cleared first to remove the arguments of
                // the previous restart.
                args.clear();
                if (javaCommandLineOptions != null) {
                    args.addAll(Arrays.asList(javaCommandLineOptions));
                }

                // A null directory makes the child start in this JVM's current directory.
                processBuilder.directory((homeDirectory != null) ? new File(homeDirectory) : null);

                Map<String, String> envVars = processBuilder.environment();
                // Cleared first so nothing from the agent's own environment leaks into the child.
                // With no recorded environment, the child starts with an empty one.
                envVars.clear();
                if (environmentVars != null) {
                    envVars.putAll(environmentVars);
                }

                Process process = processBuilder.start();
                // Output must be read continuously, or the child can block once its pipe buffer
                // fills.
                createReaderThreadForProcess(process, threadGroup);
                bReturn = true;
            }
        } catch (Throwable t) {
            logger.error("Unable to restart process because of " + t.toString(), t);
        }
        return bReturn;
    }

    /**
     * Created once and synchronized at class level. stderr is merged into stdout, so one reader
     * thread drains both.
     */
    private synchronized static ProcessBuilder getProcessBuilder() {
        if (processBuilder == null) {
            processBuilderCommandLineArgs = new ArrayList<String>();
            processBuilder = new ProcessBuilder(processBuilderCommandLineArgs);
            processBuilder.redirectErrorStream(true);
        }
        return processBuilder;
    }

    /**
     * Created on first use as a child of the calling thread's group, so all reader threads share
     * one named group.
     */
    private synchronized static ThreadGroup getThreadGroupForStartedProcesses() {
        if (startedProcessThreadGroup == null) {
            startedProcessThreadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(),
                    "AD DetectedJVM Started Process ThreadGroup");
        }
        return startedProcessThreadGroup;
    }

    /**
     * Starts a daemon thread that reads the child's merged output line by line until end of
     * stream. Lines are logged only at trace level and otherwise dropped.
     */
    private void createReaderThreadForProcess(Process process, ThreadGroup threadGroup) {
        final Process process_fin = process; // to allow usage in inner class
        Thread t = new Thread(threadGroup, String.format("Read thread for process %s", process)) {
            @Override
            public void run() {
                try {
                    InputStream stdOutInputStream = process_fin.getInputStream();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(stdOutInputStream));
                    String nextLine;
                    // readLine returns null only when the child closes its output, usually on
                    // exit, so the thread ends with the process.
                    while ((nextLine = bReader.readLine()) != null) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(nextLine);
                        }
                    }
                } catch (IOException e) {
                    logger.error(String.format("%s caught in read thread for process %s", e, process_fin), e);
                }
            }
        };
        // Daemon, so reader threads of long-running children never keep the agent JVM from
        // exiting.
        t.setDaemon(true);
        t.start();
    }
}
