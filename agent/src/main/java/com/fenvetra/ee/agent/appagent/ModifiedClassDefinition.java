package com.fenvetra.ee.agent.appagent;

/**
 * A class name with the bytes to redefine it with.
 */
public class ModifiedClassDefinition
{
    private final String className;
    private final byte[] classBytes;

    public ModifiedClassDefinition(String className, byte[] classBytes)
    {
        this.className = className;
        this.classBytes = classBytes;
    }

    public String getClassName()
    {
        return className;
    }

    public byte[] getClassBytes()
    {
        // Returns the array itself, not a copy, so changing it changes this definition.
        return classBytes;
    }
}
