/*
 * Builds Servlet3ConstructorArgs for Dagger by pulling one interceptor from each of five providers
 * and passing them straight to its constructor. Unlike the interceptor factories, it has no
 * members injector, so the object get() returns is exactly the one the constructor made. The
 * static create wraps the five providers in a new factory. Each get() asks the providers again and
 * builds a new holder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Servlet3ConstructorArgs_Factory implements
		Factory<Servlet3ConstructorArgs> {
	/**
	 * Each field is a provider, not an interceptor, so the interceptors are obtained only when
	 * get() runs; any sharing of instances across get() calls comes from the providers, not this
	 * class.
	 */
	private final Provider<Servlet3AsyncEntryMarkerInterceptor> servlet3AsyncEntryMarkerInterceptorProvider;
	private final Provider<Servlet3AsyncContextCompletionInterceptor> servlet3AsyncContextCompletionInterceptorProvider;
	private final Provider<Servlet3AsyncDispatchProducerInterceptor> servlet3AsyncDispatchProducerInterceptorProvider;
	private final Provider<Servlet3AsyncDispatchConsumerInterceptor> servlet3AsyncDispatchConsumerInterceptorProvider;
	private final Provider<JettyHandlerDispatchConsumerInterceptor> jettyHandlerDispatchConsumerInterceptorProvider;

	public Servlet3ConstructorArgs_Factory(
      Provider<Servlet3AsyncEntryMarkerInterceptor> servlet3AsyncEntryMarkerInterceptorProvider,
      Provider<Servlet3AsyncContextCompletionInterceptor> servlet3AsyncContextCompletionInterceptorProvider,
      Provider<Servlet3AsyncDispatchProducerInterceptor> servlet3AsyncDispatchProducerInterceptorProvider,
      Provider<Servlet3AsyncDispatchConsumerInterceptor> servlet3AsyncDispatchConsumerInterceptorProvider,
      Provider<JettyHandlerDispatchConsumerInterceptor> jettyHandlerDispatchConsumerInterceptorProvider) {
		// Null checks run only with assertions enabled; a null provider otherwise shows up as a
		// NullPointerException from get().
		assert servlet3AsyncEntryMarkerInterceptorProvider != null;
		this.servlet3AsyncEntryMarkerInterceptorProvider = servlet3AsyncEntryMarkerInterceptorProvider;
		assert servlet3AsyncContextCompletionInterceptorProvider != null;
		this.servlet3AsyncContextCompletionInterceptorProvider = servlet3AsyncContextCompletionInterceptorProvider;
		assert servlet3AsyncDispatchProducerInterceptorProvider != null;
		this.servlet3AsyncDispatchProducerInterceptorProvider = servlet3AsyncDispatchProducerInterceptorProvider;
		assert servlet3AsyncDispatchConsumerInterceptorProvider != null;
		this.servlet3AsyncDispatchConsumerInterceptorProvider = servlet3AsyncDispatchConsumerInterceptorProvider;
		assert jettyHandlerDispatchConsumerInterceptorProvider != null;
		this.jettyHandlerDispatchConsumerInterceptorProvider = jettyHandlerDispatchConsumerInterceptorProvider;
	}

	@Override
	public Servlet3ConstructorArgs get() {
		// Providers are called left to right in constructor parameter order: entry marker,
		// completion, dispatch producer, dispatch consumer, Jetty dispatch consumer. Each
		// parameter has a distinct type, so a swapped argument fails to compile.
		return new Servlet3ConstructorArgs(
        servlet3AsyncEntryMarkerInterceptorProvider.get(),
        servlet3AsyncContextCompletionInterceptorProvider.get(),
        servlet3AsyncDispatchProducerInterceptorProvider.get(),
        servlet3AsyncDispatchConsumerInterceptorProvider.get(),
        jettyHandlerDispatchConsumerInterceptorProvider.get());
	}

	/**
	 * Passes the providers through unchanged to the constructor.
	 */
	public static Factory<Servlet3ConstructorArgs> create(
      Provider<Servlet3AsyncEntryMarkerInterceptor> servlet3AsyncEntryMarkerInterceptorProvider,
      Provider<Servlet3AsyncContextCompletionInterceptor> servlet3AsyncContextCompletionInterceptorProvider,
      Provider<Servlet3AsyncDispatchProducerInterceptor> servlet3AsyncDispatchProducerInterceptorProvider,
      Provider<Servlet3AsyncDispatchConsumerInterceptor> servlet3AsyncDispatchConsumerInterceptorProvider,
      Provider<JettyHandlerDispatchConsumerInterceptor> jettyHandlerDispatchConsumerInterceptorProvider) {
		return new Servlet3ConstructorArgs_Factory(
        servlet3AsyncEntryMarkerInterceptorProvider,
        servlet3AsyncContextCompletionInterceptorProvider,
        servlet3AsyncDispatchProducerInterceptorProvider,
        servlet3AsyncDispatchConsumerInterceptorProvider,
        jettyHandlerDispatchConsumerInterceptorProvider);
	}
}
