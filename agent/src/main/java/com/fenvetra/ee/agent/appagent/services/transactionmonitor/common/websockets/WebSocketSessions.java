/*
 * Keeps two process-wide maps from live objects to the request path captured when a session
 * opened. One is keyed by the listener or endpoint instance and is read when a message arrives.
 * The other is keyed by the session's basic remote. Both compare keys by identity, so two distinct
 * objects that are equal() still get separate entries. Each map is built with an upper limit of
 * 2000 entries and its own property name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.EnumSet;

/**
 * Utility class to maintain mappings of live WebSocket connections to their server side resources.
 */
public class WebSocketSessions
{
    // Map the MessageListener instances to the request URIs
    private static AdaptableConcurrentHashMap<Object, String> LISTENER_MAPPINGS
            = (AdaptableConcurrentHashMap<Object, String>)new BoundedConcurrentReferenceHashMapBuilder()
              .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
              .withUpperLimit(2000)
              .withServiceName("TransactionMonitoringService")
              .withPropertyName("WebSocket-listener-limit")
              .build();

    // Map the remote Basic endpoints to the request URIs
    private static AdaptableConcurrentHashMap<Object, String> REMOTE_MAPPINGS
            = (AdaptableConcurrentHashMap<Object, String>)new BoundedConcurrentReferenceHashMapBuilder()
              .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
              .withUpperLimit(2000)
              .withServiceName("TransactionMonitoringService")
              .withPropertyName("WebSocket-remote-limit")
              .build();

    public static void associateMessageListenerToEndpoint(Object messageListener, String endpoint)
    {
        // A second put for the same instance replaces the path stored earlier.
        LISTENER_MAPPINGS.put(messageListener, endpoint);
    }

    public static String getEndpointForMessageListener(Object messageListener)
    {
        // Returns null when no path is stored for this exact instance.
        return LISTENER_MAPPINGS.get(messageListener);
    }

    public static void removeMessageListener(Object messageListener)
    {
        // Removing an instance that has no entry leaves the map unchanged.
        LISTENER_MAPPINGS.remove(messageListener);
    }

    public static void associateRemoteToEndpoint(Object remote, String endpoint)
    {
        REMOTE_MAPPINGS.put(remote, endpoint);
    }

    /**
     * The lookup is by identity, so the caller must pass the same basic remote object that was
     * obtained from the session when it opened.
     */
    public static String getEndpointForRemote(Object remote)
    {
        return REMOTE_MAPPINGS.get(remote);
    }

    /**
     * Reset the mappings, removing all saved objects.
     */
    public static void resetMappings()
    {
        LISTENER_MAPPINGS.clear();
        REMOTE_MAPPINGS.clear();
    }
}
