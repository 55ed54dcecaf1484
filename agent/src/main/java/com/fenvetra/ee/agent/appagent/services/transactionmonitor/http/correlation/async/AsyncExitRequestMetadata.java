package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;

import java.lang.ref.WeakReference;

/**
 * Request data store metadata holding a weak reference to the payload of an async exit.
 */
public class AsyncExitRequestMetadata implements RequestDataStoreMetadata
{
    /**
     * Weak reference, so this metadata does not keep the payload alive after the request is done.
     */
    private final WeakReference<Object> payLoad;

    public AsyncExitRequestMetadata(Object payLoad)
    {
        this.payLoad = new WeakReference<Object>(payLoad);
    }

    public Object getPayLoad()
    {
        // Returns null once the payload has been garbage collected.
        return payLoad.get();
    }
}
