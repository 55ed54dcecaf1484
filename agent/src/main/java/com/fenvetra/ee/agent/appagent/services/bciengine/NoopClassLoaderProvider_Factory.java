/*
 * Dagger factory that hands out a new NoopClassLoaderProvider on each get call, through the one
 * enum constant that create returns.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import dagger.internal.Factory;

public enum NoopClassLoaderProvider_Factory implements Factory<NoopClassLoaderProvider> {
    INSTANCE;

    @Override
    public NoopClassLoaderProvider get() {
        return new NoopClassLoaderProvider();
    }

    public static Factory<NoopClassLoaderProvider> create() {
        return INSTANCE;
    }
}
