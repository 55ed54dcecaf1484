/*
 * Backend resolution for XFire web service exit calls is inherited from
 * AWebserviceBackendResolver. This subclass supplies only the vendor label that getVendorName
 * returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class XFireBackendResolver extends AWebserviceBackendResolver {

  @Inject
  public XFireBackendResolver() {
  }

	@Override
	protected String getVendorName() {
		return "XFire 1.x Web Service";
	}
}
