package com.fenvetra.ee.agent.appagent.kernel;

/**
 * The Java specific part of the agent properties: the JVM vendor flag and whether the agent is
 * still starting inside premain.
 */
public class JavaAgentProperties
{
    /**
     * Volatile, so a flag set on one thread is seen by other threads without locking.
     */
    private volatile boolean sunJVM;

    private volatile boolean inPremain;

    public boolean isSunJVM()
    {
        return sunJVM;
    }

    public void setSunJVM(boolean sunJVM)
    {
        this.sunJVM = sunJVM;
    }

    public boolean isInPremain()
    {
        return inPremain;
    }

    public void setInPremain(boolean inPremain)
    {
        this.inPremain = inPremain;
    }
}
