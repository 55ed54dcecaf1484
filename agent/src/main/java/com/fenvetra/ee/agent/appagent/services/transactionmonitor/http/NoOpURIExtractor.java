/*
 * Always returns no URI, so the reporter uses only a URI stored on the thread or counts nothing
 * for that error.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NoOpURIExtractor implements URIExtractor
{
    @Inject
    public NoOpURIExtractor()
    {
    }

    @Override
    public String getUri(IADLogger logger, Object request) {
        return null;
    }
}
