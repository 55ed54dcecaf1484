/*
 * Fetches this host's AWS instance id with a plain GET to the metadata URL through the shared
 * HttpInstanceIdClient, and reports it under the appdynamicsAwsInstanceId attribute.
 */
package com.fenvetra.ee.agent.cloud;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;

public class AwsInstanceIdResolver implements InstanceIdResolver {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AwsInstanceIdResolver");
    public static final String ATTRIBUTE_NAME = "appdynamicsAwsInstanceId";
    @VisibleForTesting
    static final String INSTANCE_ID_URL = "http://169.254.169.254/latest/meta-data/instance-id";

    private final HttpInstanceIdClient httpInstanceIdClient;

    AwsInstanceIdResolver(HttpInstanceIdClient httpInstanceIdClient) {
        this.httpInstanceIdClient = httpInstanceIdClient;
    }

    @Override
    public String getAttributeName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public String getInstanceId() {
        String awsInstanceId;
        try {
            // Passing null headers sends the GET with no headers set; a non-200 status or a
            // network failure reaches this code as an IOException.
            awsInstanceId = httpInstanceIdClient.getInstanceId(INSTANCE_ID_URL, logger, null);
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to obtain AWS instance id.", e);
            }
            // The failure is swallowed so the scheduled task returns null instead of throwing, and
            // the info line below is logged on both outcomes.
            awsInstanceId = null;
        }
        String msg = awsInstanceId != null
                ? "Agent AWS instance-id: " + awsInstanceId
                : "Unable to obtain AWS instance id; consider disabling appdynamics.aws.instance.enabled";
        logger.info(msg);
        return awsInstanceId;
    }
}
