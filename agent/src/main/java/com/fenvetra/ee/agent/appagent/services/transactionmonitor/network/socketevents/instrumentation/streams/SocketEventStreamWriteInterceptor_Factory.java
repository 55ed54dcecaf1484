/*
 * Dagger factory that builds the write interceptor. Its get() asks the provider for the exit
 * notification handler, passes it to the constructor, then runs the members injector on the new
 * object. The static create() is how callers get a factory without calling the constructor
 * directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SocketEventStreamWriteInterceptor_Factory implements Factory<SocketEventStreamWriteInterceptor> {
  private final MembersInjector<SocketEventStreamWriteInterceptor> socketEventStreamWriteInterceptorMembersInjector;
  private final Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider;

  public SocketEventStreamWriteInterceptor_Factory(
      MembersInjector<SocketEventStreamWriteInterceptor>
          socketEventStreamWriteInterceptorMembersInjector,
      Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise null arguments are
    // stored unchecked.
    assert socketEventStreamWriteInterceptorMembersInjector != null;
    this.socketEventStreamWriteInterceptorMembersInjector =
        socketEventStreamWriteInterceptorMembersInjector;
    assert netVizExitNotificationHandlerProvider != null;
    this.netVizExitNotificationHandlerProvider = netVizExitNotificationHandlerProvider;
  }

  @Override
  public SocketEventStreamWriteInterceptor get() {
    // Each call builds a new interceptor and gets a handler from the provider.
    return MembersInjectors.injectMembers(
        socketEventStreamWriteInterceptorMembersInjector,
        new SocketEventStreamWriteInterceptor(netVizExitNotificationHandlerProvider.get()));
  }

  /**
   * Static entry point that wraps the two dependencies in a new factory.
   */
  public static Factory<SocketEventStreamWriteInterceptor> create(
      MembersInjector<SocketEventStreamWriteInterceptor>
          socketEventStreamWriteInterceptorMembersInjector,
      Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider) {
    return new SocketEventStreamWriteInterceptor_Factory(
        socketEventStreamWriteInterceptorMembersInjector, netVizExitNotificationHandlerProvider);
  }
}
