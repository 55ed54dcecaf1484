/*
 * Single-instance Dagger factory: the enum constant serves every create call, and each get builds
 * a fresh BTContextFactory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

public enum BTContextFactory_Factory implements Factory<BTContextFactory> {
    INSTANCE;

    public BTContextFactory get() {
        return new BTContextFactory();
    }

    public static Factory<BTContextFactory> create() {
        return INSTANCE;
    }
}
