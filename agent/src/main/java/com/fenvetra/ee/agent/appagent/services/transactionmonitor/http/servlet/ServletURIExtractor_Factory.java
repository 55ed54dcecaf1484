package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import dagger.internal.Factory;

/**
 * Enum singleton Dagger factory; create returns INSTANCE, and each get call builds a new
 * extractor.
 */
public enum ServletURIExtractor_Factory implements Factory<ServletURIExtractor>
{
    INSTANCE;

    @Override
    public ServletURIExtractor get()
    {
        return new ServletURIExtractor();
    }

    public static Factory<ServletURIExtractor> create()
    {
        return INSTANCE;
    }
}
