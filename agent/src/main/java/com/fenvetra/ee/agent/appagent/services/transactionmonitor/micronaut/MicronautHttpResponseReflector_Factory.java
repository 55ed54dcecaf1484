/*
 * Dagger factory that creates a new MicronautHttpResponseReflector on each get(), passes it
 * through the supplied MembersInjector and returns the injected instance. The constructor asserts
 * that the injector is non-null, a check that runs only when assertions are enabled. create()
 * simply wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class MicronautHttpResponseReflector_Factory implements Factory<MicronautHttpResponseReflector> {
    private final MembersInjector<MicronautHttpResponseReflector> micronautHttpResponseReflectorMembersInjector;

    public MicronautHttpResponseReflector_Factory(MembersInjector<MicronautHttpResponseReflector> micronautHttpResponseReflectorMembersInjector) {
        assert micronautHttpResponseReflectorMembersInjector != null;
        this.micronautHttpResponseReflectorMembersInjector = micronautHttpResponseReflectorMembersInjector;
    }

    @Override
    public MicronautHttpResponseReflector get() {
        // Injection runs after construction, so members set by the injector are not yet available
        // inside the constructor.
        return MembersInjectors.injectMembers(micronautHttpResponseReflectorMembersInjector, new MicronautHttpResponseReflector());
    }

    public static Factory<MicronautHttpResponseReflector> create(MembersInjector<MicronautHttpResponseReflector> micronautHttpResponseReflectorMembersInjector) {
        return new MicronautHttpResponseReflector_Factory(micronautHttpResponseReflectorMembersInjector);
    }
}
