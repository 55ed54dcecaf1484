package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One socket endpoint the application connected to (or accepted a connection from). Every endpoint
 * is kept in a process wide map that the connections report event is built from; the first
 * connection to an endpoint also adds a generic event to the current security event.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SocketConnectionEvent {

	public static final String SOCKET_CONNECT_EVENT = "Socket Connection";
	public static final String SOCKET_ACCEPT_EVENT = "Socket Accept";

	/**
	 * There is one entry per connection key for the life of the process; nothing here removes
	 * entries.
	 */
	private static final Map<String, SocketConnectionEvent> socketConnectionsMap = new ConcurrentHashMap<>();

	public String connection_key;
	public boolean is_server;
	public boolean is_nio;
	public String local_address;
	public int local_port;
	public String remote_address;
	public String remote_host;
	public int remote_port;
	public String url;
	public String stack_trace;
	public long first_epoch_msec;
	public long last_epoch_msec;
	public long connections;

	@JsonIgnore
	private WeakReference<Socket> socket;

	public SocketConnectionEvent() {
	}

	private SocketConnectionEvent(String key, Socket s, String stackTrace, boolean isServer, boolean isNio, String url) {
		this.connection_key = key;
		this.is_server = isServer;
		this.is_nio = isNio;
		InetAddress local = s.getLocalAddress();
		InetAddress remote = s.getInetAddress();
		this.local_address = local != null ? local.getHostAddress() : null;
		this.local_port = s.getLocalPort();
		this.remote_address = remote != null ? remote.getHostAddress() : null;
		// getHostName may do a reverse name lookup, so building a new entry can block.
		this.remote_host = remote != null ? remote.getHostName() : null;
		this.remote_port = s.getPort();
		this.url = url;
		this.stack_trace = HandlerUtils.checkAndFixNullString(stackTrace);
		this.first_epoch_msec = System.currentTimeMillis();
		this.socket = new WeakReference<>(s);
	}

	/**
	 * Outbound connections are keyed by remote address and port, accepted ones by remote address
	 * and the local (listening) port, so each client of a server port is one endpoint.
	 */
	public static String getConnectionKey(Socket s, boolean isServer) {
		InetAddress remote = s.getInetAddress();
		String remoteAddress = remote != null ? remote.getHostAddress() : "unknown";
		return (isServer ? "accept:" + remoteAddress + "->" + s.getLocalPort() : "connect:" + remoteAddress + ":" + s.getPort());
	}

	/**
	 * Records the connection; returns true when the endpoint is new (and a generic event was added to
	 * the security event).
	 */
	public static boolean registerSocketConnection(Socket s, String stackTrace, boolean isServer, boolean isNio, String url, SecurityEvent se) {
		String key = getConnectionKey(s, isServer);
		SocketConnectionEvent existing = socketConnectionsMap.get(key);
		if (existing != null) {
			synchronized (existing) {
				existing.connections++;
				existing.last_epoch_msec = System.currentTimeMillis();
				// The entry keeps only the most recent socket for the endpoint.
				existing.socket = new WeakReference<>(s);
			}
			return false;
		}
		SocketConnectionEvent sce = new SocketConnectionEvent(key, s, stackTrace, isServer, isNio, url);
		sce.connections = 1;
		sce.last_epoch_msec = sce.first_epoch_msec;
		// Another thread registered the same key first. The retry takes the existing-entry path,
		// so only one caller adds the generic event and returns true.
		if (socketConnectionsMap.putIfAbsent(key, sce) != null) {
			return registerSocketConnection(s, stackTrace, isServer, isNio, url, se);
		}
		// Without a security event the endpoint is still recorded and true is still returned, but
		// no generic event is added.
		if (se != null) {
			String msg = (isServer ? "Accepted connection from " + sce.remote_address + " on port " + sce.local_port
					: "Connected to " + sce.remote_host + " (" + sce.remote_address + ") port " + sce.remote_port)
					+ (url != null ? " for " + url : "") + (isNio ? " (NIO)" : "");
			long btId = EventUtils.BT_ID_UNAVAILABLE;
			String requestGuid = EventUtils.REQUEST_GUID_UNAVAILABLE;
			try {
				EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
				btId = eventUtils.extractBtIdFromAPM();
				requestGuid = eventUtils.extractRequestGuidFromAPM();
			} catch (RuntimeException e) {
				// no event utilities registered, the event goes without APM correlation
			}
			// The event is added directly rather than through addGenericEvent, so the
			// per-transaction cap, its counters, masking and the learned-event check do not apply.
			se.transaction_generic_event_list.add(new GenericEvent(isServer ? SOCKET_ACCEPT_EVENT : SOCKET_CONNECT_EVENT, msg,
					stackTrace, 0, btId, requestGuid));
			// call API callback if one exists
			SecurityEventInlineCallbackManager.getManager().callSocketConnectionEventCallback(s, stackTrace, isServer, isNio, url, se);
		}
		return true;
	}

	public static Map<String, SocketConnectionEvent> getSocketConnectionsMap() {
		return socketConnectionsMap;
	}

	@JsonIgnore
	public WeakReference<Socket> getSocket() {
		return socket;
	}

	@Override
	public String toString() {
		return connection_key + " connections=" + connections;
	}
}
