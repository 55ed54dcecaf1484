package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;

/**
 * The directory getters below are deprecated; new code should get paths from IAgentEnvironment or
 * IConfigManager instead.
 */
public interface IAgentKernel extends IKernel
{
    /**
     * Deprecated, although IConfigManager still declares getAgentRuntimeDir.
     */
    @Deprecated
    public String getAgentRuntimeDir();
    @Deprecated
    public String getConfDir();
    
    @Deprecated
    public String getRuntimeConfDir();
    @Deprecated
    public String getBaseConfDir();
    

    /** 
     * Returns the name of the directory of the node in which the agent is active.
     * It could be the entire installation directory of the node if it is in disconnected mode,
     * or it could be the relative path to the node's installation, if it is in connected mode
     */
    @Deprecated
    public String getNodeDirName();   
 
    
    /**
     * Provides an inline agent with an agent communicator to work with.
     * @return the agent call back instance
     */
    public IAgentCommunicator getInlineAgentCommunicator();
}
