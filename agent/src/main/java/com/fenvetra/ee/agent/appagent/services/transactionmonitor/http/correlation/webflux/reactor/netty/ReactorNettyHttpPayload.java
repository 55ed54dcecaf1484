/*
 * A request wrapper whose query parameters come from the request reflector's getParamMap rather
 * than from its own parsing. The map is fetched lazily once and then used for lookups.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

public class ReactorNettyHttpPayload extends ServletRequest {

  @Override
  protected synchronized void createMapOfParametersFromQueryString() {
    if (mapOfParameterValuesFromQueryString == null) {
      // The check-then-set is synchronized, so concurrent readers fetch the map only once. A null
      // result leaves the field null, and the next call tries again.
      mapOfParameterValuesFromQueryString = requestReflector.getParamMap(requestObject);
    }
  }

  @Override
  public String[] getParameterValues(String name) {
    createMapOfParametersFromQueryString();
    if (mapOfParameterValuesFromQueryString != null) {
      if (mapOfParameterValuesFromQueryString.containsKey(name)) {
        return mapOfParameterValuesFromQueryString.get(name);
      }
    }
    return null;
  }

}
