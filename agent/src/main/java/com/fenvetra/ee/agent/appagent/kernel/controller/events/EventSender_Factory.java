/*
 * Supplies EventSender instances for Dagger: each get() constructs a new EventSender around the
 * IConfigurationChannel the stored provider returns, and create() is a static shorthand for the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventSender_Factory implements Factory<EventSender> {
  private final Provider<IConfigurationChannel> configChannelProvider;

  public EventSender_Factory(Provider<IConfigurationChannel> configChannelProvider) {
    // Enforced only with assertions enabled; otherwise a null provider surfaces as a
    // NullPointerException in get().
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
  }

  @Override
  public EventSender get() {
    return new EventSender(configChannelProvider.get());
  }

  public static Factory<EventSender> create(
      Provider<IConfigurationChannel> configChannelProvider) {
    return new EventSender_Factory(configChannelProvider);
  }
}
