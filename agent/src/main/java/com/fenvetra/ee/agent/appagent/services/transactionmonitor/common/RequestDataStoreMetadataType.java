package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * This class happens to be a place where various metadata types required for the BTs are centralized.
 * For Types of BT like ASYNC BTs, these metadata Types need to be replicated to the current request store
 * of the ASYNC Thread.
 * For types of BTs like cross component, these metadata types need to be read only when the BT is a cross component one.
 *
 */
public enum RequestDataStoreMetadataType
{
    /**
     * Metadatatype associated with Non suspendable mongodb exit calls like
     * getserverstatus, admin_command etc.
     */
    MONGODBEXIT,
    /**
     * Metadata type associated with async metadata that needs to be be saved on BT Creation..
     * for eg correlation id 
     */
    ASYNCEXIT,
    /**
     * Metadata type associated with play frameworks async Thread states, so the ACTION_STATE type 
     * of data can be reused again.
     */
    PLAY_ASYNC_PAYLOAD,
    /**
     * Metadata type associated with BackChannelServer Handlers for NETTY SDK channels
     * for eg BackChannelHeader.
     */
    NETTY,
    /**
     * Metadata type associated with Kafka Consumer.
     */
    KAFKA_CONSUMER,
    /**
     * These three entries carry no description; their names are the only guide to their use.
     */
    AKKA_METRICS_SERIALIZATION_KEY,
    AKKA_METRICS_CONSUMER_KEY,
    /**
     * Inserting or reordering constants changes ordinal values, which matters to any code that
     * stores or compares ordinals.
     */
    IBM_MQ_CONSUMER,
    /**
     * Metadata type associated with WebSphere BPM BPD and Task
     * for eg IbmBpmTask, IbmBpmProcess and IbmBpmBPD
     */
    IBM_BPM_TASK_KEY, IBM_BPM_BPD_KEY, IBM_BPM_PROJECT_KEY, IBM_BPM_PROCESS_KEY,
    /**
     * Metadata type associated with vertx async data.
     */
    VERTX_ASYNC_PAYLOAD, 
    /**
     * MetaData associated with cookie header data.
     */
    COOKIE_HEADER_MAP
}
