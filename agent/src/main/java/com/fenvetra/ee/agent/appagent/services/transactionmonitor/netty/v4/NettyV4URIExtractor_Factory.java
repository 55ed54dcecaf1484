/*
 * Dagger factory that builds a new NettyV4URIExtractor on every get(), handing it the provider's
 * current ATEPConstructorArgs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NettyV4URIExtractor_Factory implements Factory<NettyV4URIExtractor> {
  private final Provider<ATEPConstructorArgs> argsProvider;  
  
  public NettyV4URIExtractor_Factory(Provider<ATEPConstructorArgs> argsProvider) {  
    // Checked only when assertions are enabled.
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }
  
  @Override
  public NettyV4URIExtractor get() {
    return new NettyV4URIExtractor(argsProvider.get());
  }

  public static Factory<NettyV4URIExtractor> create(Provider<ATEPConstructorArgs> argsProvider) {    
    return new NettyV4URIExtractor_Factory(argsProvider);
  }
}
