/*
 * Dagger factory that holds a provider of NettyV4HttpRequestReflector and, on each get, builds a
 * new WSO2HttpURIExtractor around a reflector freshly obtained from that provider; create is a
 * static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WSO2HttpURIExtractor_Factory implements Factory<WSO2HttpURIExtractor> {
  private final Provider<NettyV4HttpRequestReflector> requestReflectorProvider;

  public WSO2HttpURIExtractor_Factory(
      Provider<NettyV4HttpRequestReflector> requestReflectorProvider) {
    // Checked only when assertions are enabled; without them a null provider surfaces as a
    // NullPointerException at the first get.
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
  }

  @Override
  public WSO2HttpURIExtractor get() {
    return new WSO2HttpURIExtractor(requestReflectorProvider.get());
  }

  public static Factory<WSO2HttpURIExtractor> create(
      Provider<NettyV4HttpRequestReflector> requestReflectorProvider) {
    return new WSO2HttpURIExtractor_Factory(requestReflectorProvider);
  }
}
