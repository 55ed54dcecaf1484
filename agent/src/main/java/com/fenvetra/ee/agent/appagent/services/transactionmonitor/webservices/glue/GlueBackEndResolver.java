/*
 * Glue backend resolver whose only addition to AWebserviceBackendResolver is the vendor name it
 * reports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Resolves backends called through Glue web services
 */
@Singleton
public class GlueBackEndResolver extends AWebserviceBackendResolver
{


    /**
     * No-argument constructor annotated for injection so the generated factory can build it with
     * new.
     */
    @Inject
    public GlueBackEndResolver() {

    }

    @Override
    protected String getVendorName()
    {
        return "Glue Webservices";
    }
}
