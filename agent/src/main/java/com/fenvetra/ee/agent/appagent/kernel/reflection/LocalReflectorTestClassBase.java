package com.fenvetra.ee.agent.appagent.kernel.reflection;

public class LocalReflectorTestClassBase
{
    /**
     * Private on purpose, so tests can check that reflection reaches base-class private methods.
     */
    private String getStringPrivateBaseClass()
    {
        return "i;am;in;base";
    }

    public String publicMethodTogetStringPrivateBaseClass()
    {
        return getStringPrivateBaseClass();
    }
}
