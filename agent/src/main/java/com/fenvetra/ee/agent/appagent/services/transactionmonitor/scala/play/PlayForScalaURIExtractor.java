/*
 * Supplies no URI for Play for Scala requests: getUri ignores its arguments and always returns
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class PlayForScalaURIExtractor implements URIExtractor {

    @Override
    public String getUri(IADLogger logger, Object request) {
        return null;
    }
}
