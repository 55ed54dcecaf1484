/*
 * Accepts text messages from callers, encodes them into pooled byte buffers and queues them on a
 * bounded queue that a fixed number of sink writer tasks drain on a scheduled thread pool. Whether
 * a regular or an agentless setup is used depends on whether an event service URL is set, and that
 * choice sizes the queue, the pool, the batch limit and the sink type. The constructor only builds
 * these parts; start() must run before anything is consumed, since it creates one sink per task,
 * schedules the tasks and registers the JMX beans. flush() encodes a message, checks its size and
 * offers it; buffers that are not queued go straight back to the pool, while sinks return queued
 * ones through resetAndReturn(). destroy() unregisters the beans, stops the tasks (draining first
 * if graceful), then clears the queue and pool and closes the sinks.
 */
package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerThreadPoolExecutorFactory;
import com.fenvetra.ee.agent.configuration.spi.AgentThreadListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.service.analytics.common.Pool;
import com.fenvetra.ee.service.analytics.common.Util;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class WriterMaster implements Pool<ByteBuffer[]>, WriterMasterMBean {
    /**
     * Amount of time to wait before dropped message events can be written out<p>
     * This is to avoid flooding the log if many message drops are seen.
     */
    final static long DROPPED_MESSAGE_LOG_INTERVAL = 5 * 60 * 1000;

    // Poison; this is to signal the background task to stop when enqueued as the last message
    private final static ByteBuffer[] ASYNC_TASK_STOP_POISON_INPUT = new ByteBuffer[0];

    /**
     * Thread name handed to the executor factory for the sink writer pool.
     */
    private static final String NAME_WRITER_THREAD = "appdynamics-analytics-writer";

    /**
     * JMX object name for this instance, registered in start() and unregistered in destroy().
     */
    private static final String WRITER_MASTER_MBEAN_NAME = "AppDynamics:type=Analytics,name=WriterMaster";
    /**
     * Each sink is registered under this template with its zero-based index, giving a distinct
     * name per sink; destroy() rebuilds the same names from the sink count.
     */
    private static final String SINK_MBEAN_NAME_TEMPLATE = "AppDynamics:type=Analytics,name=Sink-%s";

    private static final IADLogger LOGGER = ADLoggerFactory.getLogger("com.fenvetra.ee.service.analytics.writer.WriterMaster");

    private final WriterParameters parameters;
    private final SinkParameters sinkParameters;
    /**
     * Bounded hand-off between flush() callers and the sink tasks; acceptInput() uses a
     * non-blocking offer, so a full queue drops the message instead of stalling the caller.
     */
    private final ArrayBlockingQueue<ByteBuffer[]> pendingWriteByteBuffers;
    // This thread pool will contain only as many threads as there are sinks
    private final IAgentScheduledThreadPoolExecutor sinkWriterThreadPool;
    /**
     * Supplies the list that flush() casts to ArrayList<ByteBuffer> and passes to the UTF-8
     * encoder.
     */
    private final TlsByteBufferList tlsByteBufferList;
    /**
     * Passed to the encoder twice and takes buffers back in resetAndReturn(); created with
     * capacity maxPooledBuffers and cleared in destroy().
     */
    private final BufferSupplierAndPool bufferSupplierAndPool;
    
    // Count of messages dropped, including those dropped due to the queue being full
    private final IAgentAtomicLong numDroppedMessages;
    // Count of messages that were dropped because the queue was full
    private final IAgentAtomicLong numDroppedMsgsQueueFull;
    // Count of messages that were dropped because the size of the message exceeded the size limit
    private final IAgentAtomicLong numDroppedMsgsSizeExceeded;
    
    // This list is used to inspect (e.g. stats) about thread 
    // It will have as many entries as there are sinks
    private final List<Sink> sinks = CollectionHelper.createCopyOnWriteList();
    /**
     * Futures of the scheduled sink tasks, index-aligned with sinks; a non-empty list is what
     * start() treats as already started.
     */
    private final List<IAgentScheduledFuture> sinkWriterTaskRefs = CollectionHelper.createCopyOnWriteList();
    /**
     * Set only in acceptInput() when a drop is actually logged, which spaces those error logs at
     * least DROPPED_MESSAGE_LOG_INTERVAL apart.
     */
    private final IAgentAtomicLong lastDroppedMessageAt;

    /**
     * Builds the queue, thread pool, buffer pool and counters but schedules no tasks; nothing
     * drains the queue until start() is called.
     */
    public WriterMaster(
            WriterParameters parameters,
            SinkParameters sinkParameters) {
        this.parameters = parameters;
        this.sinkParameters = sinkParameters;

        // isAgentlessEnabled() reads sinkParameters, so that field must be assigned before this
        // check runs.
        if(!isAgentlessEnabled()){
        	this.pendingWriteByteBuffers = new ArrayBlockingQueue<ByteBuffer[]>(parameters.getMaxUnflushedInputsInQ());
        }
        else{
        	this.pendingWriteByteBuffers = new ArrayBlockingQueue<ByteBuffer[]>(parameters.getAgentlessMaxUnflushedInputsInQ());
        }
        
        List<AgentThreadListener> agentThreadListeners = new ArrayList<AgentThreadListener>(0);
        AgentExecutorFactory agentExecutorFactory = new AgentExecutorFactory();
        AgentSchedulerThreadPoolExecutorFactory agentSchedulerThreadPoolExecutorFactory =
                new AgentSchedulerThreadPoolExecutorFactory(agentExecutorFactory);
        // Uses the same condition as start() picks its task count with, so the pool has one thread
        // for each sink task.
        int threadPoolSize = 0;
        if(!isAgentlessEnabled()){
        	threadPoolSize = parameters.getNumOfSinkWriterTasks();
        }
        else{
        	threadPoolSize = parameters.getAgentlessNumOfSinkWriterTasks();
        }
        sinkWriterThreadPool = agentSchedulerThreadPoolExecutorFactory
                .createExecutor(
                		threadPoolSize,
                        NAME_WRITER_THREAD,
                        agentThreadListeners,
                        LOGGER);
        bufferSupplierAndPool =
                new BufferSupplierAndPool(parameters.maxPooledBuffers);
        tlsByteBufferList = new TlsByteBufferList();
        numDroppedMessages = new AgentAtomicLongImpl();
        lastDroppedMessageAt = new AgentAtomicLongImpl();
        numDroppedMsgsQueueFull = new AgentAtomicLongImpl();
        numDroppedMsgsSizeExceeded = new AgentAtomicLongImpl();
        LOGGER.info(
                "Initialized with writer parameters ["
                        + parameters
                        + "] and sink parameters ["
                        + sinkParameters
                        + "]");
    }

    WriterParameters getParameters() {
        return parameters;
    }

    int getNumPendingWriteItems() {
        return pendingWriteByteBuffers.size();
    }

    int getNumByteBufferFreePool() {
        return bufferSupplierAndPool.size();
    }
    
    public List<IAgentScheduledFuture> getSinkWriterTaskRefs() {
        return sinkWriterTaskRefs;
    }
    
    /**
     * Synchronized so two concurrent callers cannot both pass the started check and schedule a
     * second set of tasks; later calls return at once.
     */
    public synchronized void start() throws IOException {
        if (sinkWriterTaskRefs.size() > 0) {
            // Already started
            return;
        }
        LOGGER.info("Starting");
        int numOfSinkWriterTasks = 0;
        if(!isAgentlessEnabled()){
        	numOfSinkWriterTasks = parameters.getNumOfSinkWriterTasks();
        }
        else{
        	numOfSinkWriterTasks = parameters.getAgentlessNumOfSinkWriterTasks();
        }
        List<Sink> tempSinks = new ArrayList<Sink>(numOfSinkWriterTasks);
        List<IAgentScheduledFuture> tempSinkWriterTaskRefs =
                new ArrayList<IAgentScheduledFuture>(numOfSinkWriterTasks);
        // Stays 0 unless random registration delay is enabled, in which case each task draws its
        // own delay before being scheduled.
        int delay = 0;
        for (int i = 0; i < numOfSinkWriterTasks; i++) {
            SinkWriterTask sinkWriterTask = getNewSinkWriterTask(
                    parameters.inputPollMillis,
                    pendingWriteByteBuffers,
                    ASYNC_TASK_STOP_POISON_INPUT,
                    this,
                    sinkParameters,
                    numDroppedMessages);
            if (sinkParameters.isEnableRandomRegistrationDelay()) {
                delay = SinkUtil.getRandomInitialDelayMillis();
                LOGGER.debug("SinkWriterTask will run after ["+delay+"] millis");
            }
            IAgentScheduledFuture sinkWriterTaskRef =
                    sinkWriterThreadPool.schedule(sinkWriterTask, delay, AgentTimeUnit.MILLISECONDS);
            // Sink and future are added at the same position, which keeps the two lists
            // index-aligned for the MBean and shutdown loops.
            tempSinks.add(sinkWriterTask.getSink());
            tempSinkWriterTaskRefs.add(sinkWriterTaskRef);
        }
        // These can now be shared with other objects safely
        CollectionHelper.addAll(sinks, tempSinks);
        // Tasks are collected locally and copied into the shared lists only after the loop, so if
        // getNewSinkWriterTask throws partway the shared lists stay empty and the started check
        // still sees zero tasks.
        CollectionHelper.addAll(sinkWriterTaskRefs, tempSinkWriterTaskRefs);
        try {
            // MBean support
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(WRITER_MASTER_MBEAN_NAME);
            // Registration failures are only logged; if the WriterMaster bean fails, the loop for
            // the sink beans is skipped as well.
            mbs.registerMBean(this, name);
            // Also register beans for individual sinks
            for (int i = 0; i < numOfSinkWriterTasks; i++) {
                // Sink beans are numbered by loop position, e.g. three tasks give names ending
                // Sink-0, Sink-1 and Sink-2.
                name = new ObjectName(String.format(SINK_MBEAN_NAME_TEMPLATE, i));
                mbs.registerMBean(sinks.get(i), name);
            }            
        } catch (Error e) {
            // Just log and continue
            LOGGER.warn("Error occurred while registering MBean", e);
        } catch (Exception e) {
            LOGGER.warn("Exception occurred while registering MBean", e);
        }
        LOGGER.info("Started");
    }

    /**
     * Builds an HttpSink with getSendBatchMax() when no event service URL is set, otherwise an
     * EventsServiceSink with getAgentlessSendBatchMax() that also receives the shared
     * dropped-message counter; protected so a subclass can supply another task.
     */
    protected SinkWriterTask getNewSinkWriterTask(
            long inputPollMillis,
            BlockingQueue<ByteBuffer[]> pendingWriteByteBuffers,
            ByteBuffer[] asyncTaskStopPoisonInput,
            Pool<ByteBuffer[]> pool,
            SinkParameters sinkParameters,
            IAgentAtomicLong numDroppedMessages) throws IOException {
    	SinkWriterTask sinkWriterTask;
    	
    	if(!isAgentlessEnabled()){
	    	//By default use SinkHttp when agentless configurations are missing.    	
	        LOGGER.info("Using HttpSink");
	        
	    	Sink sink = new HttpSink(
	                inputPollMillis,
	                pendingWriteByteBuffers,
	                asyncTaskStopPoisonInput,
	                pool,
	                sinkParameters);
	
	    	sinkWriterTask = new SinkWriterTask(sink, sinkParameters.getSendBatchMax());	    			
    	}
    	else{
    		LOGGER.info("Using EventsServiceSink");
    		
    		Sink sink = new EventsServiceSink(
    				inputPollMillis,
    				pendingWriteByteBuffers,
    				asyncTaskStopPoisonInput,
    				pool,
    				sinkParameters,
    				numDroppedMessages);
    		
        	sinkWriterTask = new SinkWriterTask(sink, sinkParameters.getAgentlessSendBatchMax());
    	}
        
        return sinkWriterTask;
    }

    /**
     * Returns false only when the queue rejects the message; an empty builder, an empty encoding
     * and an oversized message all return true. On success the buffers belong to the queue, and in
     * every case, including an encoding exception, the builder is emptied in the finally block.
     */
    public boolean flush(StringBuilder sb)
            throws CharacterCodingException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Enqueing message to send to analytics: " + sb);
        }

        // The return here still passes through the finally block, so even an empty builder gets
        // its capacity trimmed.
        if(sb.length() == 0){
        	return true;
        }

        try {        
        	// First convert the characters into bytes
	        ByteBuffer[] byteBuffers =
	                Util.utf8Encode(sb,
	                (ArrayList<ByteBuffer>) tlsByteBufferList.get(),
	                bufferSupplierAndPool,
	                bufferSupplierAndPool);
	        
	        int byteBuffersLength = 0;
	        // Assigns the array length inside the condition so the null check guards the length
	        // read.
	        if (byteBuffers == null || (byteBuffersLength = byteBuffers.length) <= 0) {
	            // Nothing to do
	            return true;
	        }
	        // Need to check if this message exceeds the message limit
	        int totalBytes = 0;
	        ByteBuffer byteBuffer;
	        // Size is the sum of remaining() over all encoded buffers, e.g. buffers with 4096 and
	        // 100 bytes remaining give 4196, which is dropped when maxMessageSizeBytes is 4096.
	        for (int i = 0; i < byteBuffersLength; i++) {
	            byteBuffer = byteBuffers[i];
	            totalBytes += byteBuffer.remaining();
	        }
	        int maxMessageSizeBytes = parameters.maxMessageSizeBytes;
	        if (totalBytes > maxMessageSizeBytes) {
	            // Skip queueing this one
	            numDroppedMsgsSizeExceeded.incrementAndGet();
	            LOGGER.warn(
	                    String.format("Message of size [%d] bytes was not placed on the Writer Master queue since it exceeded the max message size of [%d] bytes",
	                            totalBytes,
	                            maxMessageSizeBytes));
	            // The buffers never reach the queue, so they must go back to the pool here or be
	            // lost to it.
	            resetAndReturn(byteBuffers);
                // We consider this as a 'success' since it would anyway not
                // endup in the queue and 'false' indicates internal buffers
                // are full
	            return true;
	        } else {
		        // Put this input on the queue
		        boolean success = acceptInput(byteBuffers);
		        // Return whether our input was accepted
		        if (success) {
		        	// The bytebuffer will be returned to the pool later, after the write
	                return true;
		        } else {
		            // Clear up the resources for garbage collection
		        	resetAndReturn(byteBuffers);
		            // false tells the caller the queue is full; acceptInput() has already counted
		            // the drop.
		            return false;
		        }
	        }
        }
        finally {
            // Trim down and clear StringBuilder if required so we dont
            // create memory leak
        	trimDownStringBuilder(sb);
        }
    }

    /**
     * Empties the builder without queuing it, with the same capacity trimming flush() applies.
     */
    public void discard(StringBuilder sb) {
    	trimDownStringBuilder(sb);
    }
    
    /**
     * Hands each buffer back to the pool and nulls its slot, so the array keeps no reference to
     * pooled buffers; the caller must not use the buffers afterwards.
     */
    @Override
    public void resetAndReturn(ByteBuffer[] byteBuffers) {
        for (int i = 0; i < byteBuffers.length; i++) {
            ByteBuffer byteBuffer = byteBuffers[i];
            bufferSupplierAndPool.resetAndReturn(byteBuffer);
            byteBuffers[i] = null;
        }
    }



    // ---------------- MBean implementation below -----------------

    // MBean interface methods - remember to add to WriterMasterMBean

    public int getNumRunningSinks() {
        // Counts only futures that are not done, so a task that finished, failed or was cancelled
        // is not counted as running.
        int numOfRunningSinks = 0;
        IAgentScheduledFuture sinkWriterTaskRef;
        for (int i = 0, size = sinkWriterTaskRefs.size(); i < size; i++) {
            sinkWriterTaskRef = sinkWriterTaskRefs.get(i);
            if (sinkWriterTaskRef != null && !sinkWriterTaskRef.isDone()) {
                numOfRunningSinks++;
            }
        }
        return numOfRunningSinks;
    }

    public int getNumPendingMessages() {
        return pendingWriteByteBuffers.size();
    }

    /**
     * Fixed value; it is not read from the buffer pool or the parameters.
     */
    public int getBufferSizeBytes() {
        return 4096;
    }

    /**
     * Sums getNumSentMessages() over all sinks; the total is empty-list safe and returns 0 before
     * start().
     */
    public long getNumSentMessages() {
        long numOfSentMessages = 0;
        Sink sink;
        for (int i = 0, size = sinks.size(); i < size; i++) {
            sink = sinks.get(i);
            if (sink != null) {
                numOfSentMessages += sink.getNumSentMessages();
            }
        }
        return numOfSentMessages;
    }
    
    public long getNumDroppedMessages() {
        return numDroppedMessages.get();
    }
    
    /**
     * Sums send errors across sinks, skipping null entries as the other aggregates do.
     */
    public long getNumSendErrors() {
        long numOfSendErrors = 0;
        Sink sink;
        for (int i = 0, size = sinks.size(); i < size; i++) {
            sink = sinks.get(i);
            if (sink != null) {
                numOfSendErrors += sink.getNumSendErrors();
            }
        }
        return numOfSendErrors;
    }
    
    /**
     * Total throughput is the sum of each sink's rate, since the sinks drain the same queue in
     * parallel.
     */
    public double getThroughputMsgsPerSec() {
        double throughputMsgsPerSec = 0;
        Sink sink;
        for (int i = 0, size = sinks.size(); i < size; i++) {
            sink = sinks.get(i);
            if (sink != null) {
                throughputMsgsPerSec += sink.getThroughputMsgsPerSec();
            }
        }
        return throughputMsgsPerSec;
    }
    
    long getLastDroppedMessageAt() {
        return lastDroppedMessageAt.get();
    }
    
    /**
     * Averages getLatencyMillis() over non-null sinks with integer division, e.g. latencies 10 and
     * 15 plus a null sink give count 2 and 25 / 2 = 12; returns 0 when there are no sinks.
     */
    public long getAvgLatency()
    {
    	long latency = 0;
    	int count = sinks.size();
    	if (count == 0)
    	{
    		return latency;
    	}
    	
    	for (int i = 0; i < sinks.size(); i++)
        {
        	Sink sink = sinks.get(i);
        	if (sink != null)
        	{
        		
        		latency += sink.getLatencyMillis();
        	}
        	else
        	{
        		--count;
        	}
        }
    	
    	// Guards the division when every entry was null and count dropped to zero.
    	if (count > 0)
    	{
    		latency /= count;
    	}

    	return latency;
    }

    public long getNumDroppedMsgsQueueFull() {
        return numDroppedMsgsQueueFull.get();
    }
    
    public long getNumDroppedMsgsSizeExceeded() {
        return numDroppedMsgsSizeExceeded.get();
    }
    
    /**
     * Resets each sink's counters and numDroppedMessages; the queue-full and size-exceeded counts
     * and lastDroppedMessageAt keep their values.
     */
    @Override
    public void clearCounters() {
        Sink sink;
        for (int i = 0, size = sinks.size(); i < size; i++) {
            sink = sinks.get(i);
            if (sink != null) {
                sink.clearCounters();
            }
        }
        numDroppedMessages.set(0);
    }

    /**
     * When capacity exceeds maxTlsCharBufferLength, the builder is cut to that length and trimmed
     * so one very large message does not keep a large backing array alive; it is then emptied in
     * every case.
     */
    private void trimDownStringBuilder(StringBuilder sb) {
        // Trim down if required so we dont create memory leak
        if (StringOperations.capacity(sb) > parameters.maxTlsCharBufferLength) {
            StringOperations.setLength(sb, parameters.maxTlsCharBufferLength);
            StringOperations.trimToSize(sb);
        }
        // Empty the StringBuilder
        StringOperations.setLength(sb, 0);
    }

    /**
     * On a rejected offer both the overall and the queue-full drop counters go up; the caller
     * keeps ownership of the buffers and must return them.
     */
    boolean acceptInput(ByteBuffer[] byteBuffers) {
        boolean success = pendingWriteByteBuffers.offer(byteBuffers);
        if (!success) {
            // The queues are full, we will have to drop this message and log this event
            long count = numDroppedMessages.incrementAndGet();
            numDroppedMsgsQueueFull.incrementAndGet();
            // Log only intermittently
            if (count % 1000 == 0 || count == 1) {
                long now = ClockUtils.getCurrentTime();
                if (now - lastDroppedMessageAt.get() >= DROPPED_MESSAGE_LOG_INTERVAL) {
                    lastDroppedMessageAt.set(now);
                    LOGGER.error("Internal buffers are full. So far failed ["
                    + count + "] time(s) while offering messages to the write queue.");
                }
            }
        }
        return success;
    }

    /**
     * Works whether or not start() ran, since the loops then see empty lists. Tasks are stopped
     * before the queue is cleared so a graceful stop can drain it, and the count left afterwards
     * is reported as unsent.
     */
    public void destroy(boolean graceful) {
        LOGGER.info("Stopping");
        // Unregister from MBean server
        int numOfSinks = sinks.size();
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(WRITER_MASTER_MBEAN_NAME);
            mbs.unregisterMBean(name);
            // Also deregister beans for individual sinks
            for (int i = 0; i < numOfSinks; i++) {
                name = new ObjectName(String.format(SINK_MBEAN_NAME_TEMPLATE, i));
                mbs.unregisterMBean(name);
            }
        } catch (Exception e) {
            LOGGER.warn("Error occurred while unregistering MBean", e);
        }
        // Must come before clearing the queue and pool, otherwise running tasks could still poll
        // buffers while they are being discarded.
        stopAsyncChannelWriterTask(graceful);
        int size = pendingWriteByteBuffers.size();
        pendingWriteByteBuffers.clear();
        bufferSupplierAndPool.clear();
        // Also close off channels if possible
        Sink sink;
        for (int i = 0; i < numOfSinks; i++) {
            sink = sinks.get(i);
            if (sink != null) {
                sink.close();
            }
        }
        if (size > 0) {
            LOGGER.info("Stopped but ["+size+"] messages could not be written out in the time given");
        } else {
            LOGGER.info("Stopped");
        }
    }

    // Stop and shutdown class-private helpers
    private void stopAsyncChannelWriterTask(boolean graceful) {
        // For a graceful stop, each task gets up to 10 rounds of offering the poison array and
        // waiting on its future with a timeout of 1000, so one task can delay shutdown by about
        // ten waits; every task is then cancelled with interruption regardless.
        IAgentScheduledFuture asyncTask;
        // First stop the tasks
        for (int i = 0, size = sinkWriterTaskRefs.size(); i < size; i++) {
            asyncTask = sinkWriterTaskRefs.get(i);
            if (asyncTask != null) {
                // Sequence in that we give priority to trying to finish processing
                // existing messages which could take time
                if (graceful) {
                    int attempt = 0;
                    while (attempt < 10) {
                        // A fresh poison array is offered on each round because an earlier offer
                        // may have failed on a full queue.
                        boolean success = pendingWriteByteBuffers.offer(ASYNC_TASK_STOP_POISON_INPUT);
                        if (!success) {
                            LOGGER.info("Queue appears to be full. Special 'stop' message could not be enqueued");
                        }
                        LOGGER.info("Waiting for background writer task to process enqueued messages");
                        // Wait for some time to process messages
                        try {
                            // A normal return, an interrupt or any other exception ends the wait
                            // for this task; only a timeout leads to another round.
                            asyncTask.get(1000L);
                            // There were no issues
                            break;
                        } catch (InterruptedException e) {
                            // We dont have to wait here any more and continue destroying
                            break;
                        } catch (TimeoutException e) {
                            // Nothing to do as this just indicates we will have to attempt to wait again
                            // after trying to enqueue the special input
                            attempt++;
                        } catch (Exception e) {
                            LOGGER.warn("Background writer task has already exited as it appears to have encountered an exception", e);
                            // No point waiting anymore here
                            break;
                        }
                    }
                }
                // Now cancel the tasks explicitly
                asyncTask.cancel(true);
            }
        }
        // Now shutdown the thread pool
        sinkWriterThreadPool.shutdownNow();
        try {
            // Waits in one-second steps with no upper bound until every pool thread has ended.
            while (!sinkWriterThreadPool.awaitTermination(1, AgentTimeUnit.SECONDS)) {
                LOGGER.info("Waiting for background task to complete their processing");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status so callers of destroy() can still see that the thread
            // was interrupted.
            ThreadUtil.interruptCurrentThread();
            LOGGER.warn("Stop routine was interrupted before the background task could be shutdown", e);
        }
    }
    
    /**
     * Agentless mode is on whenever the event service URL is non-empty; it is re-read on each
     * call, and every sizing and sink choice in this class depends on it.
     */
    boolean isAgentlessEnabled(){
    	String eventUrlHttp = sinkParameters.getEventServiceUrl();
        return StringOperations.isNotEmpty(eventUrlHttp);	
	}    
}
