/*
 * Singleton URIExtractor for servlet payloads that hands the URI lookup, along with the logger, to
 * the HTTP error-code helper.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeInterceptorHelperLangSpecific;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServletURIExtractor implements URIExtractor
{
    @Inject
    public ServletURIExtractor()
    {
    }

    @Override
    public String getUri(IADLogger logger, Object payload)
    {
        return HTTPErrorCodeInterceptorHelperLangSpecific.getUriFromServletResponse(payload, logger);
    }
}
