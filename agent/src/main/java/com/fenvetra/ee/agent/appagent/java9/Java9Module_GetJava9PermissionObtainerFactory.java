/*
 * Adapts Java9Module.getJava9PermissionObtainer to a Factory, calling it on every get() and
 * rejecting a null result with NullPointerException and the given message. DaggerJava9Component
 * wraps it in DoubleCheck, so there it runs once per component when it succeeds.
 */
package com.fenvetra.ee.agent.appagent.java9;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class Java9Module_GetJava9PermissionObtainerFactory implements Factory<Java9PermissionObtainer> {
    private final Java9Module module;

    public Java9Module_GetJava9PermissionObtainerFactory(Java9Module module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public Java9PermissionObtainer get() {
        return Preconditions.checkNotNull(module.getJava9PermissionObtainer(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Java9PermissionObtainer> create(Java9Module module) {
        return new Java9Module_GetJava9PermissionObtainerFactory(module);
    }
}
