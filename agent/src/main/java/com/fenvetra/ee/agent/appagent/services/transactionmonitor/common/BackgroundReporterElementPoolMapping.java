/*
 * Maps each thread to the concurrent queue that serves as its pool of background reporter
 * elements, so that a thread's pool can be registered with put and later found again with get.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.concurrent.ConcurrentLinkedQueue;

class BackgroundReporterElementPoolMapping
{

    private AdaptableConcurrentHashMap<Thread, ConcurrentLinkedQueue<IBackgroundReporterQueueElement>> threadToElementPoolMap;

    BackgroundReporterElementPoolMapping()
    {
        threadToElementPoolMap = new AdaptableConcurrentHashMap<Thread, ConcurrentLinkedQueue<IBackgroundReporterQueueElement>>();
    }

    void put(Thread thread, ConcurrentLinkedQueue<IBackgroundReporterQueueElement> pool)
    {
        threadToElementPoolMap.put(thread, pool);
    }

    ConcurrentLinkedQueue<IBackgroundReporterQueueElement> get(Thread thread)
    {
        return threadToElementPoolMap.get(thread);
    }

}
