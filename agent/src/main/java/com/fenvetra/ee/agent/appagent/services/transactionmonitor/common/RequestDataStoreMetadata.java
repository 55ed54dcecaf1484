package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 *
 * Represent the metadata objects that are present in RequestDataStore Map.
 * 
 */
public interface RequestDataStoreMetadata
{
 
}
