/*
 * Chooses the IJava9Util implementation by the running Java version and builds the permission
 * obtainer from it, using the Instrumentation given at construction.
 */
package com.fenvetra.ee.agent.appagent.java9;

import com.fenvetra.ee.agent.util.JavaVersionUtil;

import dagger.CustomImpl;
import dagger.Module;
import dagger.Provides;

import java.lang.instrument.Instrumentation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Module
@CustomImpl
@Singleton
public class Java9Module {

    private final Instrumentation instrumentation;

    @Inject
    public Java9Module(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    @Provides
    public IJava9Util getJava9Util() {
        // The version is checked on each call, and on Java 9 or later each call builds a new
        // Java9UtilImpl, which loads its delegate again.
        if (JavaVersionUtil.isJava9orHigher()) {
            return new Java9UtilImpl(instrumentation);
        } else {
            return new Java9StubUtilImpl();
        }
    }

    @Provides
    @Singleton
    public Java9PermissionObtainer getJava9PermissionObtainer() {
        // This calls getJava9Util directly, so a new util is built each time, yet getInstance
        // keeps only the first obtainer ever created.
        return Java9PermissionObtainer.getInstance(getJava9Util());
    }
}
