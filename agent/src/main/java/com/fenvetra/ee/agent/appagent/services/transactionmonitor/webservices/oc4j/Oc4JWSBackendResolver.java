/*
 * Backend resolver for Oc4J web service exit calls that takes its behaviour from
 * AWebserviceBackendResolver and only supplies the vendor name "Oc4J Web Service".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Backend resolver for Oc4J web service exit calls.
 */
@Singleton public class Oc4JWSBackendResolver extends AWebserviceBackendResolver
{

  @Inject
  public Oc4JWSBackendResolver()
  {
    super();
  }

  @Override
  protected String getVendorName()
  {
    return "Oc4J Web Service";
  }

}
