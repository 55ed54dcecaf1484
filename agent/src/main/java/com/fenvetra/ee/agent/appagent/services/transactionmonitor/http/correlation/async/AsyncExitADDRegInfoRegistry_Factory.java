/*
 * Dagger factory whose single enum constant is returned by create, and whose get builds a new
 * AsyncExitADDRegInfoRegistry on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import dagger.internal.Factory;

public enum AsyncExitADDRegInfoRegistry_Factory implements Factory<AsyncExitADDRegInfoRegistry> {
    INSTANCE;

    public AsyncExitADDRegInfoRegistry get()
    {
        return new AsyncExitADDRegInfoRegistry();
    }

    public static Factory<AsyncExitADDRegInfoRegistry> create() {
        return INSTANCE;
    }
}
