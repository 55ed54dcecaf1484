/*
 * Pairs a time value with a set of class names, both fixed at construction; the set reference is
 * kept as passed, so later changes to that set show through getClassNames.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import java.util.Set;

public class RemainingTimeAndClassNamesToRemoveConstructorInstrumentation
{
    private long time;
    private Set<String> classNames;
    
    public RemainingTimeAndClassNamesToRemoveConstructorInstrumentation(long time, Set<String> classNames)
    {
        this.time = time;
        this.classNames = classNames;
    }

    public long getTime()
    {
        return time;
    }

    public Set<String> getClassNames()
    {
        return classNames;
    }
}
