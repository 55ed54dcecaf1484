package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

/**
 * Maps an intercepted call to the object used to identify an async hand-off.
 */
interface IAsyncHandOffInterceptor {
    Object getIdentifyingObject(Object invokedObject, Object[] paramValues);
}
