/*
 * Fetches this host's Google Compute Engine instance id from the metadata server through the
 * shared HttpInstanceIdClient, and reports it under the appdynamicsGcpInstanceId attribute.
 */
package com.fenvetra.ee.agent.cloud;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class GcpInstanceIdResolver implements InstanceIdResolver {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GcpInstanceIdResolver");
    public static final String ATTRIBUTE_NAME = "appdynamicsGcpInstanceId";
    @VisibleForTesting
    static final Header[] HTTP_HEADER = new BasicHeader[] { new BasicHeader("Metadata-Flavor", "Google")};
    @VisibleForTesting
    static final String INSTANCE_ID_URL = "http://metadata.google.internal/computeMetadata/v1/instance/id";

    private final HttpInstanceIdClient httpInstanceIdClient;

    GcpInstanceIdResolver(HttpInstanceIdClient httpInstanceIdClient) {
        this.httpInstanceIdClient = httpInstanceIdClient;
    }

    @Override
    public String getAttributeName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public String getInstanceId() {
        String gcpInstanceId;
        try {
            gcpInstanceId = httpInstanceIdClient.getInstanceId(INSTANCE_ID_URL, logger, HTTP_HEADER);
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to obtain GCP instance id.", e);
            }
            // A failure becomes null, as in the other resolvers, so the getter treats GCP like any
            // provider that has no id.
            gcpInstanceId = null;
        }
        String msg = gcpInstanceId != null
                ? "Agent GCP instance-id: " + gcpInstanceId
                : "Unable to obtain GCP instance id; consider disabling appdynamics.aws.instance.enabled";
        logger.info(msg);
        return gcpInstanceId;
    }
}
