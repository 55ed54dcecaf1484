/*
 * Queries every enabled cloud resolver in parallel on the agent scheduler and returns at most one
 * provider's attribute name together with its id. Each resolver becomes a task scheduled with zero
 * delay, and the futures are then waited on one after another, each for up to 3500 ms. Once a
 * lookup with resolvers finishes, the shared HTTP client is closed.
 */
package com.fenvetra.ee.agent.cloud;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudInstanceIdGetter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra." + CloudInstanceIdGetter.class.getSimpleName());

    @VisibleForTesting
    static final int TIME_OUT_IN_MILLIS = 3500;

    private final Map<String, InstanceIdResolver> instanceIdResolvers;
    private final IAgentScheduledExecutorService executor;
    private final HttpInstanceIdClient httpInstanceIdClient;

    CloudInstanceIdGetter(Map<String, InstanceIdResolver> instanceIdResolvers,
                          IAgentScheduledExecutorService executor,
                          HttpInstanceIdClient httpInstanceIdClient) {
        this.instanceIdResolvers = instanceIdResolvers;
        this.executor = executor;
        this.httpInstanceIdClient = httpInstanceIdClient;
    }

    public List<String> getCloudInstanceIdSafe() {
        // With no enabled resolvers, nothing is scheduled and the HTTP client is not closed.
        if (instanceIdResolvers.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return getCloudInstanceId();
        } finally {
            httpInstanceIdClient.close(logger);
        }
    }

    private List<String> getCloudInstanceId() {
        Map<String, IAgentScheduledFuture> agentScheduledFutures = new HashMap<String, IAgentScheduledFuture>();
        for (Map.Entry<String, InstanceIdResolver> entry : instanceIdResolvers.entrySet()) {
            agentScheduledFutures.put(entry.getKey(),
                    executor.schedule(new InstanceIdResolverCallable(entry.getValue()), 0L, AgentTimeUnit.SECONDS));
        }
        // Stays an empty immutable list when no resolver yields an id; otherwise it becomes a
        // two-element list [attribute name, id], such as [appdynamicsAwsInstanceId, i-0abc]. If
        // several resolvers succeed, the last one in HashMap iteration order replaces the earlier
        // ones.
        List<String> result = Collections.emptyList();
        for (Map.Entry<String, IAgentScheduledFuture> entry : agentScheduledFutures.entrySet()) {
            IAgentScheduledFuture instanceIdFuture = entry.getValue();
            String id = null;
            try {
                // All tasks started together, so later waits may return at once. A timeout, a task
                // exception or an interruption is logged and treated as no id.
                id = (String) instanceIdFuture.get(TIME_OUT_IN_MILLIS);
            } catch (Exception e) {
                logger.debug("Failed to read instance id for " + entry.getKey(), e);
            }
            if (id != null) {
                result = Arrays.asList(entry.getKey(), id);
            }
        }
        return result;
    }

    /**
     * Adapts a resolver to the scheduler's callable type; getInstanceId already turns IO failures
     * into null.
     */
    private static class InstanceIdResolverCallable implements IAgentCallable<String> {
        private final InstanceIdResolver instanceIdResolver;

        InstanceIdResolverCallable(InstanceIdResolver instanceIdResolver) {
            this.instanceIdResolver = instanceIdResolver;
        }

        @Override
        public String call() throws Exception {
            return instanceIdResolver.getInstanceId();
        }
    }

}
