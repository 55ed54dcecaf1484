/*
 * Runs thread dump capture operations one at a time. handleCaptureThreadDumpOperation reads the
 * sample count and interval from the operation's properties and picks a dump handler on first use.
 * It then either makes the operation active or, while another runs, puts it in a bounded queue. A
 * scheduled ThreadDumpSampler takes one dump per tick until the active operation reaches its
 * target count. processCompletedOperation, called repeatedly from outside, waits until samples are
 * both collected and written to disk. It then zips and uploads through the handler, records
 * SUCCESSFUL or FAILED in operationStatus and starts the next queued operation. activeOperation
 * and the queue are shared by caller and scheduler threads, and both are changed under the
 * instance lock.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.ThreadMXBeanHandler;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.spi.IThreadMXBeanHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ThreadDumpOperationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.spi.IFileUploadRequest;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FileUtils;

/**
 * Handler class that takes in AppAgentOperation op of RunbookOperationType.CAPTURE_THREAD_DUMP.<br>
 * Jstack is executed for the pid specified but the jstack executable needs to be in the PATH.<br>
 * 
 */
public class ThreadDumpCaptureHandler implements ThreadDumpConstants
{
    
    /**
     * Logger
     */
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ops.logs.ThreadDumpCaptureHandler");
    
    /**
     * Keys are operation ids. The values are AppAgentOperationStatus of the operation.
     * */
    private final ConcurrentMap<Long, AppAgentOperationStatus> operationStatus = new ConcurrentHashMap<Long, AppAgentOperationStatus>(
            1);
    
    /**
     * When true, each sampler tick returns at once without taking a dump or updating the active
     * operation.
     */
    private volatile boolean disabled = false;
    
    // The below are declared volatile so that updates are visible to other threads
    /**
     * If a thread dump operation is underway, this queue stores pending operations till the active operation completes.
     * The Operation info for the active task is in activeOperation, they are encapsulated as separate entities.
     */
    private volatile LinkedBlockingQueue<AppAgentOperation> pendingThreadDumpQueue;
    
    /**
     * The current active operation
     */
    private volatile ThreadDumpOperationInfo activeOperation = null;
    
    /**
     * Future of the periodic sampler for the active operation; null when no sampler is running,
     * and cleared by cancel() and processCompletedOperation.
     */
    private IAgentScheduledFuture threadSamplerFuture = null;
    /**
     * Task scheduled by startThreadSampler; a new one is created for each operation that becomes
     * active.
     */
    private ThreadDumpSampler threadSampler = null;
    
    /**
     * Handles getting thread dumps: FullAsyncThreadDumpTaskHandler when jstack can be run against this process,
     * otherwise ThreadMXBeanHandler.
     */
    private IThreadMXBeanHandler threadDumpMBeanHandler = null;
    
    /**
     * Together with port, the target of the file upload request in uploadFileAndDelete.
     */
    private final String controllerHost;
    
    private final String machineID;
    
    private final int port;
    
    /**
     * Passed to every event notification and used to read the node id when uploading.
     */
    private final IAgentServiceContext serviceContext;
    
    /**
     * Handed to the dump handlers; the upload reads the machine id from it.
     */
    private final IConfigurationChannel configChannel;
    
    private final IAgentInstallManager installManager;
    
    /**
     * Runs both the periodic sampler and the one-shot task that drains jstack output.
     */
    private final IAgentScheduledExecutorService scheduler;
    
    /**
     * Constructor, reads controller host, port and machine id from the kernel configuration and creates the operation
     * queue
     * @param serviceContext The service context
     * @param installManager The install manager
     * @param scheduler Executor service
     */
    public ThreadDumpCaptureHandler(IAgentServiceContext serviceContext, IAgentInstallManager installManager,
            IAgentScheduledExecutorService scheduler)
    {
        this.serviceContext = serviceContext;
        this.installManager = installManager;
        
        // The cast assumes the context's kernel is an IAgentKernel; any other kernel type throws
        // ClassCastException here.
        IAgentKernel agentKernel = (IAgentKernel) serviceContext.getKernel();
        configChannel = agentKernel.getConfigManager().getIConfigChannel();
        controllerHost = agentKernel.getConfigManager().getIConfigChannel().getControllerHost();
        machineID = agentKernel.getConfigManager().getIConfigChannel().getMachineID();
        port = agentKernel.getConfigManager().getIConfigChannel().getControllerPort();
        // Bounded to MAX_QUEUED_THREAD_DUMP_OPS (4); when it is full, new operations are skipped
        // rather than queued.
        pendingThreadDumpQueue = new LinkedBlockingQueue<AppAgentOperation>(MAX_QUEUED_THREAD_DUMP_OPS);
        this.scheduler = scheduler;
    }
    
    /**
     * Constructor with explicitly given connection settings and thread dump handler
     * @param serviceContext The service context
     * @param configChannel Config channel to get host / port
     * @param installManager The install manager
     * @param controllerHost The controller host
     * @param port Controller port
     * @param machineID Machine id
     * @param mxBeanHandler The thread dump handler
     * @param scheduler Executor Service
     */
    public ThreadDumpCaptureHandler(IAgentServiceContext serviceContext, IConfigurationChannel configChannel,
            IAgentInstallManager installManager, String controllerHost, int port,
            String machineID, IThreadMXBeanHandler mxBeanHandler, IAgentScheduledExecutorService scheduler)
    {
        this.serviceContext = serviceContext;
        this.configChannel = configChannel;
        this.installManager = installManager;
        this.controllerHost = controllerHost;
        this.machineID = machineID;
        this.port = port;
        // A handler given here is kept as is, so handleCaptureThreadDumpOperation never runs the
        // jstack probe to choose one.
        threadDumpMBeanHandler = mxBeanHandler;
        pendingThreadDumpQueue = new LinkedBlockingQueue<AppAgentOperation>(MAX_QUEUED_THREAD_DUMP_OPS);
        this.scheduler = scheduler;
    }
    
    /**
     * Checks if the operation has collected and synced all the samples to disk
     * @return true if the operation was successfully completed (ie. all threads dumps collected, written to disk and
     *         uploaded)
     */
    public boolean processCompletedOperation()
    {
        // No operation is running, so there is nothing to complete.
        if (activeOperation == null)
        {
            return false;
        }
        // The sampler sets the collected flag; the written-to-disk flag is read from the operation
        // info and is not set anywhere in this class.
        if (activeOperation.isTargetSamplesCollected() && activeOperation.isTargetSamplesWrittenToDisk())
        {
            // The sampler normally cancels itself on reaching the target. cancel(false) lets a
            // tick that is already running finish instead of interrupting it.
            if (!threadSamplerFuture.isCancelled())
            {
                threadSamplerFuture.cancel(false);
            }
            // Must run before finishActiveThreadDumpOperation, because the upload reads its ids
            // and GUIDs from activeOperation.
            boolean zipAndUploadSuccess = zipAndUploadThreadDumpSamples();
            
            // Id -1 marks an operation whose status is not tracked, so no entry is written to
            // operationStatus.
            if (activeOperation.getOperationId() != -1)
            {
                if (zipAndUploadSuccess)
                {
                    operationStatus.put(activeOperation.getOperationId(), AppAgentOperationStatus.SUCCESSFUL);
                    logger.info("Operation [" + activeOperation + "] completed successfully");
                }
                else
                {
                    operationStatus.put(activeOperation.getOperationId(), AppAgentOperationStatus.FAILED);
                    logger.info("Operation [" + activeOperation + "] failed.");
                }
            }
            
            // reset the thread dump facilities
            threadSampler = null;
            threadSamplerFuture = null;
            
            // Now run any pending thread dump operation
            finishActiveThreadDumpOperation();
            
            return zipAndUploadSuccess;
        }
        return false;
    }
    
    /**
     * Clears the active slot and starts the oldest queued operation. Clearing and polling happen
     * under the same lock that handleCaptureThreadDumpOperation uses. If a new operation takes the
     * slot between the poll and the call, the polled one is queued again.
     */
    public void finishActiveThreadDumpOperation()
    {
        
        AppAgentOperation nextOperation;
        synchronized (this)
        {
            activeOperation = null;
            nextOperation = pendingThreadDumpQueue.poll();
        }
        if (nextOperation != null)
        {
            // A false result (missing properties, a full queue or an error) marks the polled
            // operation FAILED, unless its id is -1.
            boolean successful = handleCaptureThreadDumpOperation(nextOperation);
            if (!successful)
            {
                failOperation(nextOperation.getId());
            }
        }
    }
    
    /**
     * Returns the live map, so callers see statuses written later.
     */
    public ConcurrentMap<Long, AppAgentOperationStatus> getOperationStatus()
    {
        return operationStatus;
    }
    
    public IThreadMXBeanHandler getThreadDumpMBeanHandler()
    {
        return threadDumpMBeanHandler;
    }
    
    /**
     * Cancels any execution in progress
     */
    public void cancel()
    {
        // Stops future sampler ticks without interrupting one in progress; activeOperation and the
        // queue are left unchanged.
        if (null != threadSamplerFuture)
        {
            threadSamplerFuture.cancel(false);
            threadSamplerFuture = null;
        }
    }
    
    /**
     * Starts thread dump samplers and processors
     * @param operation The operation
     * @return true if started successfully
     */
    public boolean handleCaptureThreadDumpOperation(AppAgentOperation operation)
    {
        
        // Retrieve the properties specified in the operation
        final NameValuePair[] props = operation.getProperties();
        
        // Convert NVPs into a map for easier access. The properties are expected to be :
        // 1. number of thread dump samples
        // 2. capture interval
        final Map<String, String> properties = NameValuePair.convertNameValuePairsToMap(props);
        
        // The handler is chosen once and kept for all later operations: the jstack-based handler
        // when the probe succeeds, otherwise ThreadMXBeanHandler. This runs outside the try, so an
        // exception here reaches the caller and no error notification is sent.
        if (threadDumpMBeanHandler == null)
        {
            if (canUseAttach())
            {
                threadDumpMBeanHandler = new FullAsyncThreadDumpTaskHandler(logger, configChannel, installManager);
            }
            else
            {
                threadDumpMBeanHandler = new ThreadMXBeanHandler(logger, configChannel, installManager);
            }
        }
        
        try
        {
            // Validate that props is specified correctly
            if (props == null || props.length == 0)
            {
                ThreadDumpCaptureEventHandler.notifyMissingConfiguration(operation, null,
                        this.serviceContext);
                return false;
            }
            
            int maxThreadDumpSamples = StringOperations.safeParseInteger(properties.get("number-of-thread-dump-samples"),
                    DEFAULT_THREAD_DUMP_SAMPLES);
            // Non-positive counts such as 0 or -3 are replaced by DEFAULT_THREAD_DUMP_SAMPLES (5).
            if (maxThreadDumpSamples <= 0)
            {
                logger.warn("Max thread samples " + maxThreadDumpSamples + " <= 0. Using default of: "
                        + DEFAULT_THREAD_DUMP_SAMPLES);
                maxThreadDumpSamples = DEFAULT_THREAD_DUMP_SAMPLES;
            }
            int threadDumpSamplingIntervalInMs = StringOperations.safeParseInteger(
                    properties.get("thread-dump-sampling-interval-in-millis"), DEFAULT_SAMPLING_INTERVAL_MS);
            // Non-positive intervals are replaced by DEFAULT_SAMPLING_INTERVAL_MS (10 ms).
            if (threadDumpSamplingIntervalInMs <= 0)
            {
                logger.warn("Sampling interval " + threadDumpSamplingIntervalInMs + " <= 0. Using default of: "
                        + DEFAULT_SAMPLING_INTERVAL_MS);
                threadDumpSamplingIntervalInMs = DEFAULT_SAMPLING_INTERVAL_MS;
            }
            
            // Built before the lock. A queued operation keeps only the raw AppAgentOperation, so
            // this info is dropped and rebuilt when the operation is dequeued.
            final ThreadDumpOperationInfo operationInfo = new ThreadDumpOperationInfo(
                    OperationInfo.OperationType.THREAD_DUMP, operation.getId(), maxThreadDumpSamples);
            
            // Copies the runbook GUIDs and policy id, which later go into failure notifications
            // and upload parameters.
            setRunbookParameters(operation, operationInfo, properties);
            
            synchronized (this)
            {
                // Check for an active thread dump operation under the lock so that two operations cannot start
                // at the same time
                if (activeOperation != null)
                {
                    
                    // With 4 operations already waiting, a fifth is reported as skipped and
                    // rejected.
                    if (pendingThreadDumpQueue.remainingCapacity() == 0)
                    {
                        
                        notifyOperationSkipped(operation, properties);
                        
                        return false;
                    }
                    
                    logger.info("Thread dump operation already active, queueing this operation");
                    
                    // add cannot fail for lack of room, because the capacity check and every add
                    // and poll of the queue happen under this lock.
                    pendingThreadDumpQueue.add(operation);
                    
                    // true here means accepted, not started, so the caller does not mark the
                    // operation failed.
                    return true;
                }
                
                // Set current operation's parameters
                activeOperation = operationInfo;
                
            }
            
            // A fresh sampler for this operation; startThreadSampler schedules it and gives it its
            // future.
            threadSampler = new ThreadDumpSampler();
            
            boolean samplerStarted = false;
            // If starting throws, the finally block cancels any future, clears the sampler, frees
            // the active slot and starts the next queued operation. The exception then reaches the
            // catch below, which sends an error notification and returns false.
            try
            {
                startThreadSampler(threadDumpSamplingIntervalInMs);
                samplerStarted = true;
            }
            finally
            {
                if (!samplerStarted)
                {
                    cancel();
                    threadSampler = null;
                    finishActiveThreadDumpOperation();
                }
            }
            
            logger.info("Started thread dump operation with number of samples [" + maxThreadDumpSamples
                    + "], sampling interval [" + threadDumpSamplingIntervalInMs + "] ms.");
            
            return true;
        }
        catch (Throwable t)
        {
            // Catches Throwable, so any failure after handler selection becomes an error
            // notification and a false result.
            ThreadDumpCaptureEventHandler.notifyErrorOccurred(operation, properties, t, this.serviceContext);
            return false;
        }
        
    }
    
    /**
     * Protected so that subclasses can change how a skipped operation is reported.
     */
    protected void notifyOperationSkipped(AppAgentOperation operation, Map<String, String> properties)
    {
        ThreadDumpCaptureEventHandler.notifyOperationToBeSkipped(operation, properties, this.serviceContext);
    }
    
    /**
     * Each value may be null. uploadFileAndDelete sends the runbook fields only when the action
     * GUID is non-null.
     */
    private void setRunbookParameters(AppAgentOperation operation, OperationInfo operationInfo,
            Map<String, String> properties)
    {
        
        String actionGUID = operation.getActionGUID();
        operationInfo.setActionGUID(actionGUID);
        
        String eventGuid = operation.getEventGUID();
        operationInfo.setEventGuid(eventGuid);
        
        String rsdGuid = operation.getRsdGUID();
        operationInfo.setRsdGuid(rsdGuid);
        
        String policyId = properties.get("policy-id");
        operationInfo.setPolicyId(policyId);
    }
    
    /**
     * This is controller operation to upload the thread dump samples to the controller.
     * 
     * Obtains the zip archive from the thread dump handler, uploads it to the Controller and deletes the temporary
     * folder.
     * */
    public boolean zipAndUploadThreadDumpSamples()
    {
        
        // Reads activeOperation without a null check, so it must be called while an operation is
        // still active, as processCompletedOperation does.
        long opId = activeOperation.getOperationId();
        String actionGuid = activeOperation.getActionGUID();
        String eventGuid = activeOperation.getEventGuid();
        String rsdGuid = activeOperation.getRsdGuid();
        String policyId = activeOperation.getPolicyId();
        
        String action = "app_agent_operation";
        
        try
        {
            
            // A non-null result is used as [temporary directory, zip file name].
            String[] tmpDirAndFileName = threadDumpMBeanHandler.finish();
            

            if (tmpDirAndFileName == null)
            {
                final String message = "Failed to obtain zip archive";
                ThreadDumpCaptureEventHandler.notifyOperationFailed("Failed to obtain zip archive", null, actionGuid, eventGuid, rsdGuid,
                        opId, policyId, this.serviceContext);
                return false;
            }

            // Nothing is uploaded for operation id -1
            if (opId == -1)
            {
                return true;
            }
            
            String tmpDir = tmpDirAndFileName[0];
            String fileName = tmpDirAndFileName[1];
            // uploadFileAndDelete removes tmpDir whether the upload succeeds or not.
            boolean success = uploadFileAndDelete(tmpDir, fileName, action, logger);            
            if (!success)
            {
                ThreadDumpCaptureEventHandler.notifyOperationFailed("Thread dump ZIP upload failed", null, actionGuid, eventGuid,
                        rsdGuid, opId, policyId, this.serviceContext);
            }
            
            return success;
        }
        catch (Throwable e)
        {
            
            ThreadDumpCaptureEventHandler.notifyOperationFailed(ERROR_DURING_ZIP_AND_UPLOAD_MSG, e, actionGuid, eventGuid,
                    rsdGuid, opId, policyId, this.serviceContext);
            return false;
        }
        
    }
    
    protected boolean uploadFileAndDelete(String tmpDir, String fileName, String action, ILogger logger)
    {
        
        try
        {
            // action and operation-id are always sent. The runbook fields and the node id are
            // added only when the operation carries an action GUID.
            List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new NameValuePair("action", action));
            paramsList.add(new NameValuePair("operation-id", String.valueOf(activeOperation.getOperationId())));
            
            // Send runbook fields
            if (activeOperation.getActionGUID() != null)
            {
                paramsList.add(new NameValuePair("action-guid", activeOperation.getActionGUID()));
                paramsList.add(new NameValuePair("event-guid", activeOperation.getEventGuid()));
                paramsList.add(new NameValuePair("rsd-guid", activeOperation.getRsdGuid()));
                paramsList.add(new NameValuePair("policy-id", activeOperation.getPolicyId()));
                long nodeID = this.serviceContext.getKernel().getConfigManager().getIConfigChannel().getNodeID();
                paramsList.add(new NameValuePair("node-id", nodeID));
            }
            
            IFileUploadRequest fileRequest = AgentRestRequestFactory.getAgentRESTRequestFactory().getFileUploadRequest(
                    controllerHost, port, configChannel.getMachineID(), logger, paramsList);
            
            // fileName is opened as given, not resolved under tmpDir.
            File fileToUpload = new File(fileName);
            fileRequest.addFile(fileToUpload);
            IHttpExecutionResponse httpExecutionResponse = fileRequest.sendRequest();
            // Both a non-OK HTTP status and an exception during sending count as failure.
            if (httpExecutionResponse.isStatusNotOk() || httpExecutionResponse.isExceptionHappened())
            {
                logger.error("FileUploadRequest failed - " + httpExecutionResponse.getExceptionMessage());
                return false;
            }
            return true;
        }
        finally
        {
            try
            {
                FileUtils.deleteDirectory(new File(tmpDir));
            }
            catch (IOException e)
            {
                logger.warn("Exception deleting tmpDir - ", e);
            }
        }
    }
    
    protected void startThreadSampler(int threadDumpSamplingIntervalInMs)
    {
        // The first tick runs after 1000 ms, then one every interval. For example, with 5 samples
        // at 10 ms, the ticks at 1000, 1010, 1020, 1030 and 1040 ms each take a dump, and the tick
        // at 1050 ms marks the target collected.
        threadSamplerFuture = scheduler.scheduleAtFixedRate(threadSampler, 1000, threadDumpSamplingIntervalInMs,
                AgentTimeUnit.MILLISECONDS);
        // The sampler keeps its own future so that it can cancel itself once the target is
        // reached.
        threadSampler.setThreadDumpSamplerFuture(threadSamplerFuture);
        // Relies on activeOperation having been set under the lock before this call.
        threadDumpMBeanHandler.startAsyncThreadDumpProcessor(activeOperation, threadDumpSamplingIntervalInMs);
    }
    
    private void failOperation(long operationID)
    {
        // Id -1 is never recorded in operationStatus.
        if (operationID != -1)
        {
            operationStatus.put(operationID, AppAgentOperationStatus.FAILED);
        }
    }
    
    protected boolean canUseAttach()
    {
        // Setting this system property to "true" (any case) forces the ThreadMXBeanHandler path
        // without running the probe.
        boolean legacyTdHandler = Boolean.parseBoolean(System.getProperty("appdynamics.legacy.tdhandler"));
        if (legacyTdHandler)
        {
            return false;
        }
        
        // -1 means the process id of this JVM could not be found.
        long pid = FullAsyncThreadDumpTaskHandler.getPid();
        if (pid == -1)
        {
            return false;
        }
        
        Runtime rt = Runtime.getRuntime();
        try
        {
            // Probes whether jstack, found on the PATH, can dump this JVM's own process.
            Process ps = rt.exec("jstack -l " + pid);
            
            // Standard output is drained on the scheduler so that the child cannot stall on a full
            // pipe while stderr is read here.
            consumeInputStream(ps.getInputStream());
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getErrorStream()));
            String line = null;
            // Blocks until jstack writes to stderr or closes it. An empty stderr counts as
            // success, and any line at all means fall back to the legacy handler.
            if ((line = reader.readLine()) == null)
            {
                return true;
            }
            
            logger.warn("Cannot run jstack from new process. Reverting to legacy handler");
            return false;
        }
        catch (IOException e)
        {
            logger.warn("Error running jstack from new process. Reverting to legacy handler", e);
        }
        
        return false;
    }
    
    private void consumeInputStream(InputStream inputStream)
    {
        InputStreamReaper inputStreamReaper = new InputStreamReaper(inputStream);
        scheduler.schedule(inputStreamReaper, 0, AgentTimeUnit.MILLISECONDS);
    }
    
    /**
     * One-shot task that reads the given stream line by line until it ends, logging each line at
     * trace level.
     */
    private class InputStreamReaper implements IAgentRunnable
    {
        
        private final InputStream inputStream;
        
        public InputStreamReaper(InputStream inputStream)
        {
            this.inputStream = inputStream;
        }
        
        @Override
        public void run()
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    // Drain the process output; lines are only logged at trace level.
                    logger.traceParams("Read line from preliminary jstack run: ", line);
                }
            }
            catch (IOException e)
            {
                // A read error is only logged; the task then ends.
                logger.warn("Error consuming input stream from jstack");
            }
        }
        
    }
    
    /**
     * Periodic task that takes thread dump samples until the target number of samples is collected
     * */
    private class ThreadDumpSampler implements IAgentRunnable
    {
        
        /**
         * Set by startThreadSampler right after scheduling and checked for null before use.
         */
        private IAgentScheduledFuture threadDumpSamplerFuture = null;
        
        public void setThreadDumpSamplerFuture(IAgentScheduledFuture threadDumpSamplerFuture)
        {
            this.threadDumpSamplerFuture = threadDumpSamplerFuture;
        }
        
        @Override
        public void run()
        {
            
            if (disabled)
            {
                return;
            }
            
            try
            {
                // Nothing to sample, for example after the active slot has been cleared.
                if (activeOperation == null)
                {
                    return;
                }
                // Number of iterations for this operation has completed, stop the execution
                else if (activeOperation.getNumOfThreadDumpSamples() >= activeOperation.getMaxThreadDumpSamples())
                {
                    activeOperation.setTargetSamplesCollected(true);
                    
                    if (threadDumpSamplerFuture != null)
                    {
                        threadDumpSamplerFuture.cancel(false);
                    }
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Taking thread dump");
                    }
                    // The count goes up only after takeThreadDump returns. A dump that throws is
                    // logged, not counted, and tried again on a later tick.
                    threadDumpMBeanHandler.takeThreadDump();
                    activeOperation.incrementNumOfThreadDumpSamples();
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Thread dump successful");
                    }

                }
            }
            catch (Throwable e)
            {
                // Errors are logged and this tick ends without changing the count.
                logger.error("Error occurred in thread dump sampler - ", e);
            }
        }
    }
}
