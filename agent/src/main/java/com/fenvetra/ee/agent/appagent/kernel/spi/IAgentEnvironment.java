package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The environmental variables that are relevant to the services that are potentially specific to a runtime environment i.e. Java v/s CLR.
 * 
 */
public interface IAgentEnvironment {

	/**
	 * Absolute path to the bci installation directory
	 */
	public String getInstallDir();
	
    /**
     * Absolute path to the agent installation directory
     * @return String
     */
    public String getAgentInstallDir();   

	/**
	 * Absolute path to the default log directory
	 */
	public String getDefaultLogDirectory();

	/**
	 * Returns <code>true</code> if the monitored process is a JVM that is deadlock prone, false otherwise
	 */
	public boolean isDeadlockProneJVM();
	
	/**
	 * Returns <code>true</code> if remote attach was used to attach the agent to a running java process. 
	 */
	public boolean isRemoteAttached();

    /**
     * The loader returned here is the one whose methods AgentClassLoaderReflector calls
     * reflectively.
     */
    public ClassLoader getAgentClassLoader();
    
    public String getJavaAgentEntryJarName();

    public String getAgentVersion();

    /**
     * Used together with isIBMJVM to detect a mismatch between the binary and the JVM.
     */
    boolean isIBMBinary();

    boolean isIBMJVM();
}
