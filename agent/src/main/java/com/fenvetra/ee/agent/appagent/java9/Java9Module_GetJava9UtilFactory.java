/*
 * Adapts Java9Module.getJava9Util to a Factory with no caching. Each get() calls the module again
 * and throws NullPointerException if the result is null.
 */
package com.fenvetra.ee.agent.appagent.java9;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class Java9Module_GetJava9UtilFactory implements Factory<IJava9Util> {
    private final Java9Module module;

    public Java9Module_GetJava9UtilFactory(Java9Module module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public IJava9Util get() {
        return Preconditions.checkNotNull(module.getJava9Util(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<IJava9Util> create(Java9Module module) {
        return new Java9Module_GetJava9UtilFactory(module);
    }
}
