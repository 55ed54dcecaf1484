/*
 * Periodic task that turns listener data into streamed events. Once reschedule has scheduled it,
 * it runs every 5 seconds. Each run polls every listener, wraps the results in a single
 * TransientEventData stamped with the time adjusted for controller skew, and adds it to the shared
 * queue. The listener array is never changed in place; it is replaced as a whole and read once per
 * run, so each run works on one consistent set. clear cancels the schedule and drops the operation
 * and the listeners.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.metrics;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.StreamingMetricData;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class StreamingMetricsCollector implements IAgentRunnable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.StreamingMetricsCollector");
    private static final ILogger ilogger = logger;
    /**
     * When the queue holds more than 10 events, run returns before calling getData. Listeners
     * therefore keep accumulating values until the queue is drained.
     */
    private static final int MAX_QUEUE_SIZE = 10;
    private static final RawMetricValue NO_DATA = new RawMetricValue(0, 0, 0, 0, 0);

    private final IAgentScheduledExecutorService scheduler;
    private final LinkedBlockingQueue<TransientEventData> queue;
    private final IControllerTimeSkewHandler skewHandler;
    private volatile IAgentScheduledFuture myFuture;
    private volatile ITransientOperationInfo operation;
    private volatile AggregatorListener[] aggregatorListeners = new AggregatorListener[0];

    public StreamingMetricsCollector(IAgentScheduledExecutorService scheduler, LinkedBlockingQueue<TransientEventData> queue, IControllerTimeSkewHandler skewHandler) {
        this.scheduler = scheduler;
        this.queue = queue;
        this.skewHandler = skewHandler;

    }

    public void run() {
        // Reads the volatile array once, so a concurrent addSniffers or clear cannot change the
        // set partway through the loop.
        AggregatorListener[] l_aggregatorListeners = this.aggregatorListeners;
        if (l_aggregatorListeners == null) return;
        if (queue.size() > MAX_QUEUE_SIZE) {
            logger.debug("Queue full, not aggregating anymore.");
            return;
        }        
        long currentTime = ClockUtils.getCurrentTime();
        // The same skew-adjusted timestamp goes on every metric entry and on the event itself.
        long timestamp = skewHandler.adjustWithSkew(currentTime);
        List<ITransientOperationResult> results = new ArrayList<ITransientOperationResult>();
        for (AggregatorListener sniffer : l_aggregatorListeners) {
            RawMetricValue data = sniffer.getData(ilogger);
            if (logger.isDebugEnabled()) {
                logger.debug(sniffer.getPath() + " " + sniffer.getMetricId()+" data:"+data);
            }
            StreamingMetricData metricData = new StreamingMetricData();
            metricData.setMetricId(sniffer.getMetricId());
            metricData.setMetricName(sniffer.getPath());
            metricData.setType(sniffer.getType());
            metricData.setTimeStamp(new Date(timestamp));
            // A listener with nothing new still produces an entry, with a null raw value.
            metricData.setRawMetricValue((data == null) ? null : data);
            results.add(metricData);
        }
        TransientEventData tdata = new TransientEventData();
        tdata.setOperation(operation.getOperation());
        tdata.setOpId(operation.getOpId());
        tdata.setSessionId(operation.getSessionId());
        tdata.setSessionType(operation.getSessionType());
        tdata.setTimestamp(timestamp);
        tdata.setData(results.toArray(new ITransientOperationResult[results.size()]));
        // The queue is unbounded, so this add always succeeds; only the size check above limits
        // how many events build up.
        queue.add(tdata);
    }

    public void addSniffers(List<AggregatorListener> snifferList) {
        // Listeners are only added while an operation is set. The array is grown by copying and
        // then published through the volatile field: for example, 2 existing listeners plus 3 new
        // ones become a new array of 5.
        if (operation != null) {
            final AggregatorListener[] newArray = new AggregatorListener[aggregatorListeners.length + snifferList.size()];
            System.arraycopy(aggregatorListeners, 0, newArray, 0, aggregatorListeners.length);
            int start = aggregatorListeners.length;
            for (AggregatorListener aggregatorListener : snifferList) {
                newArray[start++] = aggregatorListener;
            }
            this.aggregatorListeners = newArray;
        }
    }

    /**
     * Synchronized together with reschedule so that the checks and updates of myFuture cannot
     * interleave. cancel(false) lets a run that is already in progress finish.
     */
    public synchronized void clear() {
        if (myFuture != null) {
            myFuture.cancel(false);
            myFuture = null;
        }
        operation = null;
        this.aggregatorListeners = new AggregatorListener[0];
    }

    public synchronized void reschedule() {
        if (myFuture == null) {
            // Does nothing if a schedule already exists. Otherwise the first run happens after 5
            // seconds, and each later run starts 5 seconds after the previous one finishes.
            myFuture = scheduler.scheduleWithFixedDelay(this, 5, 5, AgentTimeUnit.SECONDS);
        }
    }


    public void setOperation(ITransientOperationInfo operation) {
        this.operation = operation;
    }

    public ITransientOperationInfo getOperation() {
        return operation;
    }
}
