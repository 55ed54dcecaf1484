package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.util.JavaVersionUtil;

import java.lang.instrument.Instrumentation;

/**
 * Static delegate that obtains Java 9 module access to a class, using the
 * {@link Instrumentation} saved here by the agent.
 */
public class Java9ModuleStaticDelegate
{
    private static volatile Instrumentation instrumentation;

    // created lazily on the first permission request
    private static volatile Java9PermissionObtainer java9PermissionObtainer;

    public static void setInstrumentation( Instrumentation instrumentation)
    {
        Java9ModuleStaticDelegate.instrumentation = instrumentation;
    }

    /**
     * Does nothing below Java 9; otherwise opens access to the given class through the saved
     * instrumentation.
     */
    public static void getJava9Permission(Class<?> clazz)
    {
        if ( JavaVersionUtil.isJava9orHigher() )
        {
            // Two threads can both see null and each build an obtainer; the last write wins, so
            // obtainer creation must tolerate running twice.
            if ( java9PermissionObtainer == null )
            { // make one
                // Uses whatever instrumentation was set, so setInstrumentation must run before the
                // first request on Java 9 or later.
                java9PermissionObtainer = new Java9Module( instrumentation ).getJava9PermissionObtainer();
            }
            java9PermissionObtainer.getAccessToClass( clazz );
        }
    }
}
