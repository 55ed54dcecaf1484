/*
 * Writes agent-chosen cookies and headers onto a Reactor Netty response object for the
 * asynchronous response-reflector base class. Both methods fetch the response's header container
 * once through ReactorNettyReflectorUtils, then add entries to it one at a time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyHttpResponseReflector extends AAsyncCustomHttpResponseReflector {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http..ReactorHttpResponseReflector");

  private final ReactorNettyReflectorUtils reactorNettyReflectorUtils;

  @Inject
  public ReactorNettyHttpResponseReflector(ReactorNettyReflectorUtils reactorNettyReflectorUtils) {
    this.reactorNettyReflectorUtils = reactorNettyReflectorUtils;
  }

  @Override
  protected void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
    // A null response, a null map or an empty map means there is nothing to write, so the header
    // container is not fetched at all.
    if (response != null && cookieMap != null && cookieMap.size() > 0) {
      Object headers = reactorNettyReflectorUtils.getResponseHeader(logger, response);
      for (Iterator<String> it = cookieMap.keySet().iterator(); it.hasNext();) {
        // Each cookie is encoded and handed to addResponseHeader under the name Set-Cookie, with
        // one call per cookie. The map keys are used only to look the cookies up.
        String cookieStr = CookieUtility.encode(cookieMap.get(it.next()));
        reactorNettyReflectorUtils.addResponseHeader(logger, headers, "Set-Cookie", cookieStr);
      }
    }
  }

  @Override
  protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
    if (response != null && headerMap != null && headerMap.size() > 0) {
      Object headers = reactorNettyReflectorUtils.getResponseHeader(logger, response);
      for (Entry<String, String> entry : headerMap.entrySet()) {
        // Each map entry is passed to addResponseHeader under its own name and value, in the map's
        // iteration order.
        reactorNettyReflectorUtils.addResponseHeader(logger, headers, entry.getKey(), entry.getValue());
      }

    }
  }
}
