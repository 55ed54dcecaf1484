/*
 * Hands out the two objects of Java9Component from a Java9Module supplied through the builder. The
 * builder must be given a non-null module before build() is called, and the constructor then wires
 * one provider per interface method.
 */
package com.fenvetra.ee.agent.appagent.java9;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerJava9Component implements Java9Component {
    private Provider<Java9PermissionObtainer> getJava9PermissionObtainerProvider;

    private Provider<IJava9Util> getJava9UtilProvider;

    private DaggerJava9Component(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        // DoubleCheck caches the first obtainer, so every getJava9PermissionObtainer call on this
        // component returns the same object.
        this.getJava9PermissionObtainerProvider = DoubleCheck.provider(Java9Module_GetJava9PermissionObtainerFactory.create(builder.java9Module));
        // This provider is not cached: each getJava9Util call runs Java9Module.getJava9Util again
        // and gets a new instance.
        this.getJava9UtilProvider = Java9Module_GetJava9UtilFactory.create(builder.java9Module);
    }

    @Override
    public Java9PermissionObtainer getJava9PermissionObtainer() {
        return getJava9PermissionObtainerProvider.get();
    }

    @Override
    public IJava9Util getJava9Util() {
        return getJava9UtilProvider.get();
    }

    public static final class Builder {
        private Java9Module java9Module;

        private Builder() {
        }

        public Java9Component build() {
            if (java9Module == null) {
                // A missing module fails here, at build time, rather than at the first lookup.
                throw new IllegalStateException(Java9Module.class.getCanonicalName() + " must be set");
            }
            return new DaggerJava9Component(this);
        }

        public Builder withJava9Module(Java9Module java9Module) {
            // Null is rejected here with NullPointerException, so the null check in build only
            // catches a module that was never set.
            this.java9Module = Preconditions.checkNotNull(java9Module);
            return this;
        }
    }
}
