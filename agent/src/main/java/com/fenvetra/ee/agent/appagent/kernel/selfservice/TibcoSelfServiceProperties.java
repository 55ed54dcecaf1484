/*
 * Reads the wrapper.tra.file system property once at construction and keeps the tra file name
 * without directory or extension, so /opt/app/Orders.tra becomes Orders. The value is null when
 * the property is unset or empty.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TibcoSelfServiceProperties {

    private static final String TRA_FILE_PROPERTY_NAME = "wrapper.tra.file";
    private final String traFileNodeValue;

	@Inject
    public TibcoSelfServiceProperties() {
        String traFile = System.getProperty(TRA_FILE_PROPERTY_NAME);
        if (traFile != null) {
            traFileNodeValue = TibcoSelfServiceHelper
                    .getTraName(traFile);
        } else {
            traFileNodeValue = traFile;
        }
    }

	public String getTraFileNodeValue() {
		return traFileNodeValue;
	}
}
