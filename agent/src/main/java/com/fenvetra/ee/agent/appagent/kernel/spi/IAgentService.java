package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Flag interface use to mark all agent services. I.e. services that run on the Agent
 * 
 */
public interface IAgentService extends Service
{

}
