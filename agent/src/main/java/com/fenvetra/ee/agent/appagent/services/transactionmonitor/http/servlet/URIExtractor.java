package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

public interface URIExtractor
{
    /**
     * Returns the URI associated with the given payload.
     * @param logger
     * @param payload
     * @return
     */
    public String getUri(IADLogger logger, Object payload);
}
