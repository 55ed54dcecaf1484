/*
 * Builds VertxMarkerInterceptor objects for Dagger. Each get() call takes a VertxHttpConfiguration
 * from the provider, passes it to the constructor, then runs the members injector on the new
 * object before returning it. The static create method only wraps the two dependencies in a new
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxMarkerInterceptor_Factory implements Factory<VertxMarkerInterceptor> {
	private final MembersInjector<VertxMarkerInterceptor> vertxMarkerInterceptorMembersInjector;
	private final Provider<VertxHttpConfiguration> configurationProvider;

	public VertxMarkerInterceptor_Factory(
			MembersInjector<VertxMarkerInterceptor> vertxMarkerInterceptorMembersInjector,
			Provider<VertxHttpConfiguration> configurationProvider) {
		assert vertxMarkerInterceptorMembersInjector != null;
		this.vertxMarkerInterceptorMembersInjector = vertxMarkerInterceptorMembersInjector;
		assert configurationProvider != null;
		this.configurationProvider = configurationProvider;
	}

	@Override
	public VertxMarkerInterceptor get() {
		// Constructor injection runs first and member injection second, so fields set by the
		// members injector are not yet filled while the constructor runs.
		return MembersInjectors.injectMembers(
				vertxMarkerInterceptorMembersInjector,
				new VertxMarkerInterceptor(configurationProvider.get()));
	}

	public static Factory<VertxMarkerInterceptor> create(
			MembersInjector<VertxMarkerInterceptor> vertxMarkerInterceptorMembersInjector,
			Provider<VertxHttpConfiguration> configurationProvider) {
		return new VertxMarkerInterceptor_Factory(
				vertxMarkerInterceptorMembersInjector,
				configurationProvider);
	}
}
