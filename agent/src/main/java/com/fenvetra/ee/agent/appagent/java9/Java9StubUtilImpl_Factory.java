/*
 * A single shared enum factory whose get() builds a new Java9StubUtilImpl on every call.
 */
package com.fenvetra.ee.agent.appagent.java9;

import dagger.internal.Factory;

public enum Java9StubUtilImpl_Factory implements Factory<Java9StubUtilImpl> {
    INSTANCE;

    @Override
    public Java9StubUtilImpl get() {
        return new Java9StubUtilImpl();
    }

    public static Factory<Java9StubUtilImpl> create() {
        return INSTANCE;
    }
}
