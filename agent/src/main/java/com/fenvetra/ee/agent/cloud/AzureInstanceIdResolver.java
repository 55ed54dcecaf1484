/*
 * Fetches this host's Azure VM id from the metadata service through the shared
 * HttpInstanceIdClient, and reports it under the appdynamicsAzureVmId attribute. The request
 * differs from the AWS one only in its URL and the header it adds.
 */
package com.fenvetra.ee.agent.cloud;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AzureInstanceIdResolver implements InstanceIdResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AzureInstanceIdResolver");
    @VisibleForTesting
    static final String ATTRIBUTE_NAME = "appdynamicsAzureVmId";
    @VisibleForTesting
    static final Header[] HTTP_HEADER = new BasicHeader[] { new BasicHeader("Metadata", "true")};
    @VisibleForTesting
    static final String INSTANCE_ID_URL = "http://169.254.169.254/metadata/instance/compute/vmId?api-version=2017-08-01&format=text";

    private final HttpInstanceIdClient httpInstanceIdClient;

    AzureInstanceIdResolver(HttpInstanceIdClient httpInstanceIdClient) {
        this.httpInstanceIdClient = httpInstanceIdClient;
    }

    @Override
    public String getAttributeName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public String getInstanceId() {
        String azureInstanceId;
        try {
            azureInstanceId = httpInstanceIdClient.getInstanceId(INSTANCE_ID_URL, logger, HTTP_HEADER);
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to obtain Azure instance id.", e);
            }
            // Any IOException, including one for a non-200 status, becomes null, so the scheduled
            // task never fails on a network error.
            azureInstanceId = null;
        }
        String msg = azureInstanceId != null
                ? "Agent Azure instance-id: " + azureInstanceId
                : "Unable to obtain Azure instance id; consider disabling appdynamics.azure.instance.enabled";
        logger.info(msg);
        return azureInstanceId;
    }
}
