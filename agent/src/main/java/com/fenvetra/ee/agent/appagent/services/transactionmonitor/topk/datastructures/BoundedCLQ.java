/*
 * Wraps a ConcurrentLinkedQueue with a separate atomic counter so offers can be refused once
 * MAX_SIZE elements are queued; a refused element is dropped, with a trace message through the
 * print handler if one is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BoundedCLQ<E> implements IBoundedBuffer<E> {
    private ILogger logger;
    private final ConcurrentLinkedQueue<E> clq = new ConcurrentLinkedQueue<E>();
    /**
     * Tracked separately because ConcurrentLinkedQueue.size walks the whole queue.
     */
    private final IAgentAtomicInteger size;
    private final int MAX_SIZE;
    private IPrintHandler printHandler;


    public BoundedCLQ(int MAX_SIZE, ILogger logger, IPrintHandler printHandler) {
        this.MAX_SIZE = MAX_SIZE;
        this.size = new AgentAtomicIntegerImpl(0);
        this.logger = logger;
        this.printHandler = printHandler;
    }

    @Override
    public void offer(E e) {
        if (size.get() < MAX_SIZE && clq.offer(e)) {
            size.incrementAndGet();
        } else {
            if (null != printHandler) {
                if (logger.isTraceEnabled()) {
                    printHandler.print(e, "######### The buffer is full ###########################");
                }

            }
        }
    }

    @Override
    public E poll() {
        // The counter drops only when an element was really removed, so polling an empty queue
        // leaves it unchanged.
        E e = clq.poll();
        if (e != null) {
            size.decrementAndGet();
        }
        return e;
    }
}
