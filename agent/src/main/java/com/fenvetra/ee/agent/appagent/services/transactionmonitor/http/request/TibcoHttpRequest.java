package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.net.URI;
import java.net.URISyntaxException;

public class TibcoHttpRequest extends ApacheHttpRequest {
  private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TibcoHttpRequest");

  public String getUri() {
    try {
      String uri = super.getUri();
      return uri == null ? null : new URI(uri).getPath();
    } catch (URISyntaxException e) {
      logger.warn("Invalid Uri syntax", e);
      return null;
    }
  }
}
