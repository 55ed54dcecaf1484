/*
 * Builds a CloudInstanceIdGetter wired to the resolvers that the agent system properties enable.
 * Each call creates one HTTP client with a 3000 ms timeout, shared by every resolver and by the
 * getter that closes it. The map is keyed by each resolver's attribute name, and the three names
 * differ, so no provider overwrites another.
 */
package com.fenvetra.ee.agent.cloud;

import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.HashMap;
import java.util.Map;

public class CloudInstanceIdGetterFactory {

    /**
     * Applied separately to the connection-request, connect and socket timeouts, so one request
     * can take longer than 3000 ms in total.
     */
    static final int CLIENT_TIME_OUT_IN_MILLIS = 3000;

    public CloudInstanceIdGetter getInstance(IADLogger logger,
                                             AgentSystemProperties agentSystemProperties,
                                             IAgentScheduledExecutorService agentExecutorService) {
        final HttpInstanceIdClient httpInstanceIdClient = HttpInstanceIdClient.HttpInstanceIdClientBuilder.aHttpInstanceIdClient()
                .withTimeoutMills(CLIENT_TIME_OUT_IN_MILLIS)
                .build();
        final boolean awsInstanceIdEnabled = agentSystemProperties.isAwsInstanceIdEnabled();
        logger.info("Agent AWS instance-id retrieval enabled: " + awsInstanceIdEnabled);

        final boolean azureInstanceIdEnabled = agentSystemProperties.isAzureInstanceIdEnabled();
        logger.info("Agent Azure instance-id retrieval enable:" + azureInstanceIdEnabled);

        final boolean gcpInstanceIdEnabled = agentSystemProperties.isGCPInstanceIdEnabled();
        logger.info("Agent GCP instance-id retrieval enable:" + gcpInstanceIdEnabled);

        // When all three flags are false, the map stays empty and the getter returns an empty list
        // without sending any request.
        Map<String, InstanceIdResolver> resolverMap = new HashMap<String, InstanceIdResolver>();

        if (awsInstanceIdEnabled) {
            AwsInstanceIdResolver awsInstanceIdResolver = new AwsInstanceIdResolver(httpInstanceIdClient);
            resolverMap.put(awsInstanceIdResolver.getAttributeName(), awsInstanceIdResolver);
        }

        if (azureInstanceIdEnabled) {
            AzureInstanceIdResolver azureInstanceIdResolver = new AzureInstanceIdResolver(httpInstanceIdClient);
            resolverMap.put(azureInstanceIdResolver.getAttributeName(), azureInstanceIdResolver);
        }

        if (gcpInstanceIdEnabled) {
            GcpInstanceIdResolver gcpInstanceIdResolver = new GcpInstanceIdResolver(httpInstanceIdClient);
            resolverMap.put(gcpInstanceIdResolver.getAttributeName(), gcpInstanceIdResolver);
        }

        // The getter takes ownership of the client and closes it after its lookup.
        return new CloudInstanceIdGetter(resolverMap, agentExecutorService, httpInstanceIdClient);
    }
}
