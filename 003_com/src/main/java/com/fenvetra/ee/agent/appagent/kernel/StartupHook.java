package com.fenvetra.ee.agent.appagent.kernel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets code that runs before the agent (another agent, a launcher, a test) be called back once
 * the agent knows its install layout and is about to set up logging and start its kernel.
 * Callbacks are registered with {@link #register(Runnable)} or named, as classes implementing
 * Runnable with a public no-argument constructor, in the comma separated system property
 * {@value #STARTUP_HOOK_PROPERTY}. Each callback runs once; a failing callback is reported and
 * does not stop the agent.
 */
public final class StartupHook
{
    public static final String STARTUP_HOOK_PROPERTY = "appdynamics.agent.startup.hook";

    private static final List<Runnable> callbacks = new ArrayList<Runnable>();

    private static boolean delivered;

    private StartupHook()
    {
    }

    /**
     * A callback registered after delivery runs at once.
     */
    public static void register(Runnable callback)
    {
        boolean runNow;
        synchronized (StartupHook.class)
        {
            runNow = delivered;
            if (!runNow)
            {
                callbacks.add(callback);
            }
        }
        if (runNow)
        {
            run(callback);
        }
    }

    public static void deliverCallBack()
    {
        List<Runnable> toRun;
        synchronized (StartupHook.class)
        {
            if (delivered)
            {
                return;
            }
            delivered = true;
            toRun = new ArrayList<Runnable>(callbacks);
            callbacks.clear();
        }
        toRun.addAll(callbacksFromProperty());
        for (Runnable callback : toRun)
        {
            run(callback);
        }
    }

    static List<Runnable> callbacksFromProperty()
    {
        List<Runnable> result = new ArrayList<Runnable>();
        String property = System.getProperty(STARTUP_HOOK_PROPERTY);
        if (property == null)
        {
            return result;
        }
        for (String className : property.split(","))
        {
            String name = className.trim();
            if (name.length() == 0)
            {
                continue;
            }
            try
            {
                Class<?> clazz = Class.forName(name, true, StartupHook.class.getClassLoader());
                result.add((Runnable) clazz.getConstructor().newInstance());
            }
            catch (Throwable t)
            {
                System.err.println("Unable to create agent startup hook " + name + ": " + t);
            }
        }
        return result;
    }

    private static void run(Runnable callback)
    {
        try
        {
            callback.run();
        }
        catch (Throwable t)
        {
            System.err.println("Agent startup hook " + callback.getClass().getName() + " failed: " + t);
        }
    }

    static synchronized void resetForTest()
    {
        delivered = false;
        callbacks.clear();
    }
}
