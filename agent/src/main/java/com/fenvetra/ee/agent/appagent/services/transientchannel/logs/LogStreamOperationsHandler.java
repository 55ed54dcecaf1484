/*
 * Runs the log-tail operations of a transient LOGS session. Each LOGS_TAIL_LOG request replaces
 * the set of tailed files: it starts a per-file tailer for new paths, updates the regex on tailers
 * already running and terminates any tailer no longer requested. Only the most recent such
 * operation is kept, and its presence marks the session as active. endSession for that session id
 * stops every tailer and clears the operation. getEventsToSend builds one event that holds the
 * latest result of each tailer plus any path errors, and each error is sent once and then dropped.
 * Both maps are read and written only while holding the logData lock, while operation is volatile
 * and read without it.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.logs;

import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationCallback;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParametersFileNameAndRegex;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogStreamOperationsHandler implements ITransientSessionOperationsHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.LogsStream");


    private final IAgentScheduledExecutorService scheduler;
    /**
     * The last accepted LOGS_TAIL_LOG operation; null means no session is active.
     */
    private volatile ITransientOperationInfo operation;
    /**
     * One tailer per existing, non-directory file, keyed by its File handle.
     */
    private final Map<File, LogsStreamingDataPerLogFile> logData = new HashMap<File, LogsStreamingDataPerLogFile>();
    /**
     * Holds the first error seen for each path until the next getEventsToSend clears it.
     */
    private final Map<String, String> fileNameVsErrorMsg = new HashMap<String, String>();

    /**
     * Returns a handle only for an existing regular path. A missing path or a directory gives
     * null, as does any exception, and the reason is recorded for the caller's error report.
     */
    private File getFileHandle(String fileNameWithPath) {
        try {
            File file = new File(fileNameWithPath);
            if (file.exists() && !file.isDirectory()) {
                return file;
            } else {
                String errorMessage = "Path: " + fileNameWithPath + " is either a directory OR does not exist.";
                logAndInsertErrorMessage(fileNameWithPath, errorMessage);
            }

        } catch (Exception ex) {
            String errorMessage = "Exception: " + ex.getMessage() + " while getting attributes for " + fileNameWithPath;
            logAndInsertErrorMessage(fileNameWithPath, errorMessage);
        }
        return null;
    }

    private void logAndInsertErrorMessage(String fileNameWithPath, String errorMessage) {
        logger.warn(errorMessage);
        // Only the first message for a path is stored; later ones for the same path are only
        // logged.
        if (!fileNameVsErrorMsg.containsKey(fileNameWithPath)) {
            fileNameVsErrorMsg.put(fileNameWithPath, errorMessage);
        }
    }

    public LogStreamOperationsHandler(IAgentScheduledExecutorService globalScheduler) {
        scheduler = globalScheduler;
    }

    public TransientOperationConstants.SESSION_TYPE getTransientOperationsSessionType() {
        return TransientOperationConstants.SESSION_TYPE.LOGS;
    }

    private void syncLogFilesBeingTailed(ITransientOperationInfo operationInfo) {
        ITransientOperationParameters[] operationParameters = operationInfo.getNvpList();

        // Files named by this request; any tailer whose file is missing from this set is pruned
        // below.
        Set<File> fileHandlesToTail = new HashSet<File>();

        synchronized (logData) {
            for (ITransientOperationParameters operationParameter : operationParameters) {
                if (operationParameter instanceof TailLogsOnNodeParameters) {
                    TailLogsOnNodeParameters tailLogsOnNodeParameters = (TailLogsOnNodeParameters) operationParameter;

                    // iterate through the requested log files
                    for (TailLogsOnNodeParametersFileNameAndRegex tailLogsOnNodeParametersFileNameAndRegex : tailLogsOnNodeParameters.getLogFilesToTail()) {
                        String filenameToTail = tailLogsOnNodeParametersFileNameAndRegex.getFullFileNameWithPath();
                        File fileHandle = getFileHandle(filenameToTail);
                        if (fileHandle != null) {
                            fileHandlesToTail.add(fileHandle);
                            String regex = tailLogsOnNodeParametersFileNameAndRegex.getRegex();                            
                            
                            LogsStreamingDataPerLogFile logsStreamingDataPerLogFile = logData.get(fileHandle);

                            // An existing tailer keeps its read position and its scheduled task,
                            // and only its regex changes.
                            if (logsStreamingDataPerLogFile != null) {
                                // this is a file we already have a handle to. Just sync it up with any regex changes
                                logsStreamingDataPerLogFile.setRegex(regex);
                            } else {
                                // Creating the tailer also schedules it on the shared scheduler.
                                logsStreamingDataPerLogFile = new LogsStreamingDataPerLogFile(filenameToTail, regex, scheduler);
                                logData.put(fileHandle, logsStreamingDataPerLogFile);
                            }
                        }
                    }
                }
            }

            // now that we known the relative difference between what exists and what the new operation requires, let's kill everything else
            Iterator<Map.Entry<File, LogsStreamingDataPerLogFile>> iterator = logData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<File, LogsStreamingDataPerLogFile> entry = iterator.next();
                File fileHandle = entry.getKey();

                // test if this is a valid fileHandle 
                if (!fileHandlesToTail.contains(fileHandle)) {
                    LogsStreamingDataPerLogFile logsStreamingDataPerLogFile = entry.getValue();

                    if (logsStreamingDataPerLogFile != null) {
                        logsStreamingDataPerLogFile.terminateLogTailing();
                    }
                    // Removing through the iterator lets entries be dropped while the map is being
                    // iterated.
                    iterator.remove();
                }
            }
        }
    }

    public TransientEventData executeOperationSynchronously(ITransientOperationInfo operationInfo) {

        // Other operation names are ignored, and this method returns null for every input.
        if (operationInfo.getOperation().equals(TransientOperationConstants.OPERATIONS.LOGS_TAIL_LOG.name())) {
            // The operation is stored before syncing, so the session counts as active even if no
            // requested file exists.
            operation = operationInfo;
            syncLogFilesBeingTailed(operationInfo);
        }

        return null;
    }

    /**
     * Because the single-operation call always returns null, a non-empty input gives an empty set.
     */
    public Set<TransientEventData> executeOperationsSynchronously(Set<ITransientOperationInfo> operations) {
        if(operations != null && !operations.isEmpty()){
            Set<TransientEventData> dataSet = new HashSet<TransientEventData>();
            for(ITransientOperationInfo operationInfo: operations){
                TransientEventData transientEventData = executeOperationSynchronously(operationInfo);
                if(transientEventData != null){
                    dataSet.add(transientEventData);
                } else if(logger.isDebugEnabled()){
                    logger.debug("null result for " + operation);
                }
            }
            return dataSet;
        }
        // Returns null for null or empty input.
        return null;
    }

    public void executeOperationsAsynchronously(final Set<ITransientOperationInfo> operations, final ITransientSessionOperationCallback callback) {
        if(operations == null || operations.size() == 0){
            return;
        }
        // Runs once after a one-second delay, and the callback is invoked only when the result is
        // non-empty.
        scheduler.schedule(new IAgentRunnable() {
            public void run() {
                Set<TransientEventData> result = LogStreamOperationsHandler.this.executeOperationsSynchronously(operations);
                if(callback != null && result != null && !result.isEmpty()){
                    callback.addOperationResults(TransientOperationConstants.SESSION_TYPE.LOGS, result);
                }
            }
        },1L, AgentTimeUnit.SECONDS);
    }

    /**
     * Wraps the single operation in a set and delegates to the set-based method.
     */
    public void executeOperationAsynchronously(ITransientOperationInfo operationInfo, ITransientSessionOperationCallback callback) {
        Set<ITransientOperationInfo> set = new HashSet<ITransientOperationInfo>();
        set.add(operationInfo);
        executeOperationsAsynchronously(set, callback);
    }

    public void startSession(String sessionID) {
        //do nothing
    }

    public void endSession(String sessionID) {
        // A call for any other session id, or a call with no active operation, changes nothing.
        if (operation != null && operation.getSessionId().equals(sessionID)) {
            synchronized (logData) {
                for (Map.Entry<File, LogsStreamingDataPerLogFile> entry : logData.entrySet()) {
                    LogsStreamingDataPerLogFile logsStreamingDataPerLogFile = entry.getValue();

                    if (logsStreamingDataPerLogFile != null) {
                        logsStreamingDataPerLogFile.terminateLogTailing();
                    }
                }

                // Clearing the map and nulling the operation happen under the lock, after which
                // isTransientOperationsSessionActive reports false.
                logData.clear();
                operation = null;
            }
        }
    }

    public String getSessionID() {
        return operation != null ? operation.getSessionId() : null;
    }

    public boolean isTransientOperationsSessionActive() {
        return operation != null;
    }

    public List<TransientEventData> getEventsToSend() {
        // endSession may clear the field meanwhile, so it is read once.
        final ITransientOperationInfo operation = this.operation;
        // No active session means no events to send.
        if (operation == null) {
            return null;
        }

        TransientEventData transientEventData = new TransientEventData();
        transientEventData.setOperation(operation.getOperation());
        transientEventData.setOpId(operation.getOpId());
        transientEventData.setSessionId(operation.getSessionId());
        transientEventData.setSessionType(operation.getSessionType());

        // Collects one result per tailer, followed by one error-only result per failed path.
        List<TailLogsOnNodeResult> tailLogsOnNodeResultList = new LinkedList<TailLogsOnNodeResult>();
        synchronized (logData) {
            for (Map.Entry<File, LogsStreamingDataPerLogFile> entry : logData.entrySet()) {
                LogsStreamingDataPerLogFile logsStreamingDataPerLogFile = entry.getValue();

                if (logsStreamingDataPerLogFile != null) {
                    TailLogsOnNodeResult tailLogsOnNodeResult = logsStreamingDataPerLogFile.getResultForFile();
                    // Tailer results that come back null are skipped.
                    if (tailLogsOnNodeResult != null) {
                        tailLogsOnNodeResultList.add(tailLogsOnNodeResult);
                    }
                }
            }

            // insert on transmission
            for (Map.Entry<String, String> entry : fileNameVsErrorMsg.entrySet()) {
                TailLogsOnNodeResult tailLogsOnNodeResult = new TailLogsOnNodeResult();
                tailLogsOnNodeResult.setLogFileName(entry.getKey());
                tailLogsOnNodeResult.setErrorMessage(entry.getValue());
                tailLogsOnNodeResultList.add(tailLogsOnNodeResult);
            }

            // all errors will be communicated to the client 1 time and 1 time only
            fileNameVsErrorMsg.clear();
        }

        // The results are copied into an ITransientOperationResult array to serve as the event's
        // data.
        transientEventData.setData(tailLogsOnNodeResultList.toArray(new ITransientOperationResult[tailLogsOnNodeResultList.size()]));

        // Every active poll returns exactly one event, even when it carries no results.
        return Arrays.asList(new TransientEventData[]{transientEventData});
    }
}
