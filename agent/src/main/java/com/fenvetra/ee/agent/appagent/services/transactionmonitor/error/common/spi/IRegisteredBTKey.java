package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * The agent uses this interface for the purpose of laying down hashCode and equal methods for the registered BTKey for
 * internal use
 */
public interface IRegisteredBTKey
{
}
