/*
 * Makes ReactorNettyReflectorUtils usable as a URIExtractor. getUri passes the request object
 * straight to getURI.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyURIExtractor implements URIExtractor {
  private final ReactorNettyReflectorUtils reactorNettyReflectorUtils;

  @Inject
  public ReactorNettyURIExtractor(ReactorNettyReflectorUtils reactorNettyReflectorUtils) {
    this.reactorNettyReflectorUtils = reactorNettyReflectorUtils;
  }

  @Override
  public String getUri(IADLogger logger, Object object) {
    // Returns "" rather than null when the request, its netty request or the getUri call is
    // unavailable.
    return this.reactorNettyReflectorUtils.getURI(logger, object);
  }
}
