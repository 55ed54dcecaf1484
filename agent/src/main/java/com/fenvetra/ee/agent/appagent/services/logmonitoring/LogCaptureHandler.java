/*
 * Runs one agent log-upload operation at a time, with the volatile activeUploadLogOperation field
 * as the shared gate. handleCaptureLogOperation either starts a plain upload operation or raises a
 * named logger to a requested level for a duration, saving the old level in the OperationInfo.
 * resetLoggers restores that level, so it must run before finishOperation clears the field.
 * finishOperation zips logs and configuration into the runtime logs directory, uploads the zip to
 * the controller when the operation has a real id, and records the outcome in operationStatus.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgentLog4j2Helper;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgentLog4jHelper;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationInfo;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.AgentLoggerWrapper;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.log4j.Log4J2Logger;
import com.fenvetra.ee.agent.util.log4j.Log4JLogger;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.MachineEventData;
import com.fenvetra.ee.rest.controller.request.spi.IFileUploadRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.commons.IOUtils;

public class LogCaptureHandler implements LogCaptureConstants {
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ops.logs.LogCaptureHandler");

    private static final String CONF_DIR = "conf";
    private static final String LOGS_DIR = "logs";

    /**
     * Caps how many loggers this handler may create through createLogger for names that do not
     * already exist; it is public and volatile so it can be changed at runtime.
     */
    public static volatile int maxNewLoggers = 20;

    /**
     * Counts loggers created by this instance. It rises only after createLogger returns a non-null
     * logger.
     */
    private int nNewLoggersCreated;

    /**
     * Static and shared by all instances. Its next value is appended to every zip name, so two
     * zips made within the same second still get distinct names.
     */
    private static IAgentAtomicInteger nZipCreated = new AgentAtomicIntegerImpl(0);

    private final String controllerHost;
    private final int port;

    private final String agentRuntimeDir;
    private final String logsDir;
    private final String confDir;
    private final String runtimeConfDir;

    private final String tierName;
    private final String applicationName;
    private final String nodeName;

    private final boolean isLog4J2;

    /**
     * Maps an operation id to FAILED or SUCCESSFUL. Entries are only ever added here, and other
     * code reads them through getOperationStatus.
     */
    private final ConcurrentMap<Long, AppAgentOperationStatus> operationStatus = new ConcurrentHashMap<>(1);
    private final IEventGenerationService eventService;
    private final IConfigurationChannel iConfigChannel;
    /**
     * Non-null while an operation is in progress. handleCaptureLogOperation refuses new operations
     * until finishOperation sets it back to null.
     */
    private volatile OperationInfo activeUploadLogOperation;
    private final IAgentInstallManager installManager;

    /**
     * Reads directories, tier, application, node and controller address from the install manager
     * and config channel. It also keeps the event service so that zip or upload failures raise
     * machine events.
     */
    public LogCaptureHandler(IAgentServiceContext serviceContext, IAgentInstallManager installManager) {
        this.activeUploadLogOperation = null;
        this.nNewLoggersCreated = 0;

        this.installManager = installManager;
        this.agentRuntimeDir = installManager.getAgentRuntimeDir();

        this.confDir = installManager.getConfDirectory();
        this.runtimeConfDir = installManager.getRuntimeConfDirectory();

        this.logsDir = serviceContext.getKernel().getLogsDir();

        this.iConfigChannel = serviceContext.getKernel().getConfigManager().getIConfigChannel();
        this.tierName = iConfigChannel.getComponentName();
        this.applicationName = iConfigChannel.getApplicationName();
        this.nodeName = iConfigChannel.getComponentNodeName();

        this.controllerHost = iConfigChannel.getControllerHost();
        this.port = iConfigChannel.getControllerPort();
        this.eventService = serviceContext.getEventHandler().getEventService();
        this.isLog4J2 = ADLoggerFactory.isIsLog4J2();
    }

    /**
     * Takes every value directly and leaves eventService null, so failures are only logged and
     * raise no machine events.
     */
    public LogCaptureHandler(IAgentInstallManager installManager, String agentRuntimeDir, String logsDir, String confDir,
                             String runtimeConfDir, String tierName, String applicationName, String nodeName,
                             String controllerHost, int port, IConfigurationChannel iConfigChannel, boolean isLog4J2) {
        this.installManager = installManager;
        this.agentRuntimeDir = agentRuntimeDir;
        this.iConfigChannel = iConfigChannel;
        this.logsDir = logsDir;
        this.confDir = confDir;
        this.runtimeConfDir = runtimeConfDir;
        this.tierName = tierName;
        this.applicationName = applicationName;
        this.nodeName = nodeName;
        this.controllerHost = controllerHost;
        this.port = port;
        this.eventService = null;
        this.isLog4J2 = isLog4J2;
    }

    /**
     * Returns false only when another operation is already active. A validation failure still
     * returns true, because the failure is recorded as FAILED in operationStatus instead.
     */
    public boolean handleCaptureLogOperation(AppAgentOperation operation) {
        if (this.activeUploadLogOperation != null) {
            logger.warn("Dropping operation [" + operation + "] as an upload log operation is already active.");
            return false;
        }

        NameValuePair[] props = operation.getProperties();
        // With no properties the operation only uploads the current logs. No logger level changes
        // and no duration is set.
        if ((props == null) || (props.length == 0)) {
            OperationInfo operationInfo = new OperationInfo(OperationInfo.OperationType.UPLOAD_LOGS,
                    operation.getId());
            if (operation.getActionGUID() != null) {
                operationInfo.setActionGUID(operation.getActionGUID());
            }
            this.activeUploadLogOperation = operationInfo;
            logger.info("Operation to upload current logs started.");
            return true;
        }
        Map<String, String> properties = NameValuePair.convertNameValuePairsToMap(props);
        String logLevel = properties.get("logger-level");
        String loggerName = properties.get("logger-name");
        // A missing or unparsable duration gives 5 minutes. For example, "10" becomes 10 * 60 *
        // 1000 = 600000 ms in the OperationInfo.
        int durationInMins = StringOperations.safeParseInteger(properties.get("duration-in-minutes"), 5);

        // The logger name is checked first because that check may create the logger. The level is
        // checked only after the logger is known to exist.
        if (!(isLoggerNameValid(loggerName, operation))) {
            return true;
        }
        if (!(isLogLevelValid(logLevel, operation))) {
            return true;
        }

        IADLogger targetLogger = ADLoggerFactory.getLogger(loggerName);

        ADLevel level = EnumHelper.getEnum(ADLevel.class, logLevel.toUpperCase());

        OperationInfo operationInfo = new OperationInfo(System.currentTimeMillis(),
                durationInMins * 60 * 1000, OperationInfo.OperationType.UPLOAD_LOGS,
                operation.getId(), operation);

        operationInfo.setLoggerName(loggerName);
        // The current level is saved before it is changed, so that resetLoggers can later put it
        // back.
        operationInfo.setPreviousLevel(targetLogger.getLevel());
        this.activeUploadLogOperation = operationInfo;

        targetLogger.setLevel(level);

        String logCaptureStartedMsg = String.format("Capture log operation started for logger [%s], logLevel [%s], for [%d] mins.",
                loggerName, logLevel, Integer.valueOf(durationInMins));
        logger.info(logCaptureStartedMsg);

        return true;
    }

    /**
     * Accepts a name that ADLoggerFactory already knows, or one that is a dotted parent of a Log4j
     * 2 context logger. For example, "com.a" matches "com.a.B" but not "com.ab". Otherwise it
     * tries to create the logger, up to maxNewLoggers.
     */
    private boolean isLoggerNameValid(String loggerName, AppAgentOperation operation) {
        if (StringOperations.isEmpty(loggerName)) {
            logger.error("No logger name specified. The operation [" + operation + "] will not be executed.");
            failOperation(operation.getId());
            return false;
        }

        if (ADLoggerFactory.exists(loggerName) != null) {
            return true;
        }

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        for (Logger aLogger : context.getLoggers()) {
            if (aLogger.getName().startsWith(loggerName)) {
                // The character right after the prefix must be '.', so a mere string prefix such
                // as "com.a" in "com.ab" is not counted.
                if ((aLogger.getName().length() > loggerName.length()) &&
                        (aLogger.getName().charAt(loggerName.length()) == '.')) {
                    return true;
                }
            }
        }

        IADLogger targetLogger;
        try {
            // The cap is checked before creation. Once nNewLoggersCreated reaches maxNewLoggers,
            // every name that is still unknown fails the operation.
            if (this.nNewLoggersCreated >= maxNewLoggers) {
                logger.error("Maximum number [" + this.nNewLoggersCreated + "] of new loggers have been created." +
                        " Logger for loggerName [" +
                        loggerName + "] will not be created");
                failOperation(operation.getId());
                return false;
            }

            targetLogger = createLogger(loggerName);
        } catch (Exception e) {
            logger.error("Error creating a logger for loggerName [" + loggerName + "] - ", e);
            failOperation(operation.getId());
            return false;
        }

        if (targetLogger == null) {
            logger.error("The logger name [" + loggerName + "] doesn't exist. The operation [" + operation +
                    "] will not be executed.");
            failOperation(operation.getId());
            return false;
        }
        this.nNewLoggersCreated += 1;
        return true;
    }

    /**
     * Compares the upper-cased level, in the English locale, against eight fixed names, so "debug"
     * and "DEBUG" are both accepted.
     */
    private boolean isLogLevelValid(String logLevel, AppAgentOperation operation) {
        if (StringOperations.isEmpty(logLevel)) {
            logger.error("No target log level specified. The operation [" + operation + "] will not be executed.");
            failOperation(operation.getId());
            return false;
        }
        String s = StringOperations.toUppercaseEnglishLocale(logLevel);
        if ((!(s.equals("ALL"))) && (!(s.equals("DEBUG"))) && (!(s.equals("INFO"))) &&
                (!(s.equals("WARN"))) && (!(s.equals("ERROR"))) && (!(s.equals("FATAL"))) &&
                (!(s.equals("OFF"))) && (!(s.equals("TRACE")))) {
            logger.error("Invalid target log level [" + logLevel + "] specified. The operation [" + operation +
                    "] will not be executed.");
            failOperation(operation.getId());
            return false;
        }

        return true;
    }

    /**
     * An id of -1 means there is no controller operation to report, so nothing is recorded.
     */
    private void failOperation(long operationID) {
        if (operationID != -1L)
            this.operationStatus.put(operationID, AppAgentOperationStatus.FAILED);
    }

    /**
     * Unwraps an AgentLoggerWrapper and attaches an appender through the helper that matches the
     * active Log4j backend. It turns additivity off and sets the level to OFF, so nothing is
     * logged until the caller sets the requested level. It returns null when the logger type does
     * not match the backend.
     */
    private IADLogger createLogger(String loggerName) {
        IADLogger targetLogger = ADLoggerFactory.getLogger(loggerName);
        if (targetLogger instanceof AgentLoggerWrapper) {
            targetLogger = ((AgentLoggerWrapper) targetLogger).getBaseLogger();
        }

        if (this.isLog4J2) {
            if (!(targetLogger instanceof Log4J2Logger)) {
                logger.error("Logger is not Log4J2Logger! Cannot create appenders and loggers for " + loggerName);
                return null;
            }

            JavaAgentLog4j2Helper log4j2Helper = new JavaAgentLog4j2Helper();
            log4j2Helper.createAndAddAppender((Log4J2Logger) targetLogger);
            // With additivity off, this logger's events go only to the new appender and not to its
            // parents' appenders.
            targetLogger.setAdditivity(false);
            targetLogger.setLevel(ADLevel.OFF);

            return targetLogger;
        }

        if (targetLogger instanceof Log4JLogger) {
            JavaAgentLog4jHelper log4jHelper = new JavaAgentLog4jHelper();
            log4jHelper.createAndAddAppender((Log4JLogger) targetLogger);
            targetLogger.setAdditivity(false);
            targetLogger.setLevel(ADLevel.OFF);

            return targetLogger;
        }

        logger.error("Could not determine class of targetLogger. Cannot create logger for " + loggerName);
        return null;
    }

    public OperationInfo getActiveUploadLogOperation()
    {
        return this.activeUploadLogOperation;
    }

    public void setActiveUploadLogOperation(OperationInfo activeUploadLogOperation)
    {
        this.activeUploadLogOperation = activeUploadLogOperation;
    }

    public ConcurrentMap<Long, AppAgentOperationStatus> getOperationStatus()
    {
        return this.operationStatus;
    }

    /**
     * Returns true when the zip was built and either the upload succeeded or there was no
     * operation with a real id to upload for. Any Throwable gives false.
     */
    public boolean zipAndUploadAgentLogs()
    {
        try
        {
            File zipFile = zipAgentLogsAndConfiguration();
            if (zipFile == null) {
                return false;
            }
            OperationInfo activeOperation = this.activeUploadLogOperation;
            long operationId = (activeOperation != null) ? activeOperation.getOperationId() : -1L;
            // Without an active operation carrying a real id, the zip is neither uploaded nor
            // deleted, so it stays in the runtime logs directory.
            if ((activeOperation != null) && (operationId != -1L)) {
                String action = "app_agent_operation";
                return uploadFileAndDelete(zipFile, action, logger, operationId);
            }

            return true;
        } catch (Throwable e) {
            logger.error("Error during zip and upload", e);
        }
        return false;
    }

    /**
     * Delegates with no action, event or rsd GUIDs, so only the action and operation-id parameters
     * are sent.
     */
    protected boolean uploadFileAndDelete(File zipFile, String action, ILogger logger, long operationId)
    {
        return uploadFileAndDelete(zipFile, action, logger, operationId, null, null, null);
    }

    /**
     * Sends the zip as a multipart upload to the controller, tagged with the machine id. The GUID
     * parameters are added only when actionGuid is non-null, and then eventGuid and rsdGuid are
     * sent even if they are null. It returns false when the status is not OK or an exception was
     * reported.
     */
    protected boolean uploadFileAndDelete(File zipFile, String action, ILogger logger, long operationId, String actionGuid, String eventGuid, String rsdGuid)
    {
        try
        {
            List<NameValuePair> paramsList = new ArrayList<>();
            paramsList.add(new NameValuePair("action", action));
            paramsList.add(new NameValuePair("operation-id", String.valueOf(operationId)));
            if (actionGuid != null) {
                paramsList.add(new NameValuePair("action-guid", actionGuid));
                paramsList.add(new NameValuePair("event-guid", eventGuid));
                paramsList.add(new NameValuePair("rsd-guid", rsdGuid));
            }
            IFileUploadRequest request = AgentRestRequestFactory.getAgentRESTRequestFactory().getFileUploadRequest(this.controllerHost, this.port, this.iConfigChannel.getMachineID(), logger, paramsList);

            request.addFile(zipFile);
            IHttpExecutionResponse response = request.sendRequest();
            if ((response.isStatusNotOk()) || (response.isExceptionHappened())) {
                // The GUID-specific message is logged only when one of the GUIDs is present. The
                // generic failure line below is always logged.
                if ((actionGuid != null) || (eventGuid != null)) {
                    String format = "FileUploadRequest failed [actionGuid, eventGuid, rsdGuid]=[%s,%s,%s] - %s";
                    String message = String.format(format, actionGuid, eventGuid, rsdGuid, response.getExceptionMessage());
                    logger.error(message);
                }
                // A machine event is raised only when the handler was built with an event service,
                // that is, through the service-context constructor.
                if (this.eventService != null) {
                    String errorMessage = "Failed to upload agent log bundle: " + response.getExceptionMessage();
                    MachineEventData eventData = new MachineEventData(ClockUtils.getCurrentTime(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, Collections.emptyMap(), errorMessage, StringOperations.safeParseLong(this.iConfigChannel.getMachineID(), -1L));

                    this.eventService.addMachineEvent(eventData);
                }
                logger.error("FileUploadRequest failed - " + response.getExceptionMessage());

                return false;
            } return true;
        }
        finally {
            // The zip is deleted whether the upload succeeds, fails or throws.
            FileUtils.deleteQuietly(zipFile);
        }
    }

    /**
     * Builds a zip named tier_node_application_MMMddyyyy_HH_mm_ss_logs_N.zip inside the runtime
     * logs directory, with the name passed through FileUtil.makeValidFileName. When nodeName is
     * null, the node directory name is used instead. It returns null on any failure and deletes a
     * partly written zip.
     */
    private File zipAgentLogsAndConfiguration() {
        File zipFile = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMddyyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH_mm_ss");
            Date now = new Date();
            String dateFormattedString = dateFormat.format(now);
            String timeFormattedString = timeFormat.format(now);

            File agentRuntimeDirFile = new File(this.agentRuntimeDir);
            File logsDirInRuntimeDir = new File(agentRuntimeDirFile, "logs");
            String nodeNameDir = getNodeNameDir();

            StringBuilder sb = new StringBuilder();

            sb.append(this.tierName).append("_").append((this.nodeName == null) ? nodeNameDir : this.nodeName)
                    .append("_")
                    .append(this.applicationName).append("_").append(dateFormattedString).append("_")
                    .append(timeFormattedString)
                    .append("_").append("logs")
                    .append("_").append(nZipCreated.getAndIncrement());
            sb.append(".zip");
            String sanitizedZipFilename = FileUtil.makeValidFileName(sb.toString());
            zipFile = new File(logsDirInRuntimeDir, sanitizedZipFilename);
            sb.setLength(0);

            // The directory must exist before createNewFile, or that call would throw.
            if (!(logsDirInRuntimeDir.exists())) {
                logsDirInRuntimeDir.mkdirs();
            }

            // createNewFile returns false when a file with that name already exists, and the
            // method then gives up with null.
            if (!(zipFile.createNewFile())) {
                this.logger.error("Failed to create temporary zip file " + zipFile.getAbsolutePath() +
                        ".  Does the agent have write permissions on this directory?");
                return null;
            }

            File logsDirFile;
            // Without a configured logs directory, it falls back to the install manager's agent
            // log directory for this node.
            if (this.logsDir == null) {
                logsDirFile = new File(this.installManager.getAgentLogDirectory(nodeNameDir));
            } else {
                logsDirFile = new File(this.logsDir);
            }

            ArrayList<ZipEntrySource> entries = new ArrayList<>();

            // The zip's own name is excluded, because the zip may sit inside the logs directory
            // that is about to be gathered. The exclusion goes by file name only and applies in
            // every gathered directory.
            Set<String> excludedFiles = new HashSet<>();
            excludedFiles.add(zipFile.getName());

            // The logs directory is gathered with one level of subdirectories and conf with its
            // top-level files only. conf/jmx, conf/logging and the node's runtime conf directory
            // each get one level of subdirectories.
            gatherFilesInDir(logsDirFile, "logs", true, entries, excludedFiles);
            gatherFilesInDir(new File(this.confDir), "conf", false, entries, excludedFiles);

            gatherFilesInDir(new File(this.confDir, "jmx"), "conf" + File.separator + "jmx", true,
                    entries, excludedFiles);
            gatherFilesInDir(new File(this.confDir, "logging"), "conf" + File.separator + "logging",
                    true, entries, excludedFiles);

            gatherFilesInDir(new File(this.runtimeConfDir, nodeNameDir), "conf" + File.separator + nodeNameDir, true,
                    entries, excludedFiles);

            addEntriesToZip(zipFile, entries);

            this.logger.info("Created zip file [" + zipFile + "]");
            return zipFile;
        } catch (Throwable e) {
            this.logger.error("Error zipping up agent logs", e);
            if (this.eventService != null) {
                String errorMessage = "Error zipping up agent logs: " + e.getMessage();
                MachineEventData eventData = new MachineEventData(ClockUtils.getCurrentTime(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, Collections.emptyMap(), errorMessage, StringOperations.safeParseLong(this.iConfigChannel.getMachineID(), -1L));

                this.eventService.addMachineEvent(eventData);
            }
            if (zipFile != null) {
                FileUtils.deleteQuietly(zipFile);
            }
        }
        return null;
    }

    /**
     * Writes each gathered file as a zip entry. A file that fails is logged and skipped, so one
     * unreadable log does not abort the archive. finish() writes the zip directory, and both
     * streams are closed in finally with errors ignored.
     */
    private void addEntriesToZip(File zipFile, ArrayList<ZipEntrySource> entries) throws IOException {
        OutputStream outputStream = null;
        ZipOutputStream out = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(zipFile));
            out = new ZipOutputStream(outputStream);
            for (ZipEntrySource entrySource : entries) {
                try {
                    addEntryToZip(entrySource, out);
                } catch (Exception ex) {
                    this.logger.warn("Unable to pack " + entrySource.getPath(), ex);
                }
            }
            out.flush();
            out.finish();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                outputStream.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Adds a FileSource for each regular file whose name is not excluded, with entry paths built
     * as prefix + separator + file name. A missing path or a non-directory adds nothing. recursive
     * descends only one level, because the nested call passes false.
     */
    private void gatherFilesInDir(File dir, String relativePathPrefix, boolean recursive, List<ZipEntrySource> entries, Set<String> excludedFiles)
    {
        if ((!(dir.exists())) || (!(dir.isDirectory()))) {
            return;
        }

        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                if (recursive)
                    gatherFilesInDir(file, relativePathPrefix + File.separator + file.getName(), false, entries, excludedFiles);
            }
            else if (!(excludedFiles.contains(file.getName()))) {
                String relativePath = relativePathPrefix + File.separator + file.getName();
                entries.add(new FileSource(relativePath, file));
            }
        }
    }

    /**
     * Returns an empty string when there is no install manager, which happens only if the second
     * constructor was given null.
     */
    private String getNodeNameDir()
    {
        return this.installManager != null ? this.installManager.getNodeDirName() : "";
    }

    /**
     * Zips and uploads, records SUCCESSFUL or FAILED, then clears the active operation so a new
     * one can start. It needs an active operation, because setSuccessFlag dereferences it.
     */
    public void finishOperation() {
        boolean success = zipAndUploadAgentLogs();
        setSuccessFlag(this.activeUploadLogOperation, success);
        setActiveUploadLogOperation(null);
    }

    /**
     * Puts the logger back to the level saved when the capture started. It reads
     * activeUploadLogOperation, so it has to run before finishOperation sets that field to null.
     */
    public void resetLoggers() {
        String loggerName = this.activeUploadLogOperation.getLoggerName();
        ADLevel level = this.activeUploadLogOperation.getPreviousLevel();

        IADLogger targetLogger = ADLoggerFactory.getLogger(loggerName);

        targetLogger.setLevel(level);
    }

    private void setSuccessFlag(OperationInfo activeUploadLogOperation, boolean success) {
        // An operation id of -1 means nothing is recorded and nothing is logged.
        if (activeUploadLogOperation.getOperationId() != -1L)
            if (success) {
                this.operationStatus.put(activeUploadLogOperation.getOperationId(),
                        AppAgentOperationStatus.SUCCESSFUL);

                this.logger.info("Operation [" + activeUploadLogOperation + "] completed successfully");
            } else {
                this.operationStatus.put(activeUploadLogOperation.getOperationId(),
                        AppAgentOperationStatus.FAILED);

                this.logger.info("Operation [" + activeUploadLogOperation +
                        "] failed. Look at the logs for more details.");
            }
    }

    /**
     * The entry is always opened and closed, so a source without an input stream still produces an
     * empty entry in the zip.
     */
    private static void addEntryToZip(ZipEntrySource entry, ZipOutputStream out)
            throws IOException {
        out.putNextEntry(entry.getEntry());

        InputStream in = entry.getInputStream();
        if (in != null) {
            try {
                IOUtils.copy(in, out);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        out.closeEntry();
    }
}
