/*
 * Dagger factory for JettyReflector held in a single enum constant; each get call builds a new
 * JettyReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import dagger.internal.Factory;

public enum JettyReflector_Factory implements Factory<JettyReflector>
{
    INSTANCE;

    @Override
    public JettyReflector get()
    {
        return new JettyReflector();
    }

    public static Factory<JettyReflector> create()
    {
        return INSTANCE;
    }

}
