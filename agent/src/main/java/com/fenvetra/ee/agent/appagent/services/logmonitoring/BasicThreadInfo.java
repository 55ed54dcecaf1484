package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * What a thread dump sample keeps of a thread: id, name, state, priority and daemon flag, copied
 * when the sample is taken so the sample holds no reference to the Thread. Equal when the id and
 * name are equal.
 */
public class BasicThreadInfo
{
    private final long id;

    private final String name;

    private final Thread.State state;

    private final int priority;

    private final boolean daemon;

    public BasicThreadInfo(Thread thread)
    {
        this.id = thread.getId();
        this.name = thread.getName();
        // The state is a snapshot taken at construction, so the thread may have moved on by the
        // time the sample is read.
        this.state = thread.getState();
        this.priority = thread.getPriority();
        this.daemon = thread.isDaemon();
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Thread.State getState()
    {
        return state;
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean isDaemon()
    {
        return daemon;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof BasicThreadInfo))
        {
            return false;
        }
        BasicThreadInfo other = (BasicThreadInfo) o;
        return id == other.id && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals and folds the 64-bit id the way Long.hashCode does. A
        // null name adds 0.
        return (int) (id ^ (id >>> 32)) * 31 + (name == null ? 0 : name.hashCode());
    }

    /**
     * The header line of the thread in a dump: "name" Id=.. STATE (daemon) prio=..
     */
    @Override
    public String toString()
    {
        // For example, "main" Id=1 RUNNABLE prio=5, with " daemon" inserted after the state for
        // daemon threads.
        return "\"" + name + "\" Id=" + id + " " + state + (daemon ? " daemon" : "") + " prio=" + priority;
    }
}
