/*
 * Keeps a bounded, concurrent map from destination host and port to the component an exit call
 * reaches, plus the set of local source hosts already reported for that destination. registerExit
 * fills the map from exit calls. isSocketEventRegistrationRequired and registerSocketEvent use the
 * map to decide whether a socket event from a given source is new.
 * createNetVizContextWithSocketEvents turns an entry into a NetVizContext. No source is recorded
 * for a destination until registerExit has stored it, so socket events to unknown destinations are
 * never marked as needing registration; reset drops every entry, sources included.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.NetVizContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetVizExitInfoRegistry implements INetVizExitRegistry  {

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.NetVizExitInfoRegistry");
	/**
	 * Bound handed to the map together with its EXCEPTION_IF_BOUND_EXCEEDED policy and the name of
	 * an override property; registerExit logs a RuntimeException whose cause is
	 * BoundsExceededException as the limit being reached.
	 */
	private static final int MAX_ENTRIES = 100;
    private static final String SERVICE_NAME = "NetVizExitInfoRegistry";
    private static final String OVERRIDE_PROPERTY_NAME = SERVICE_NAME + "-upperlimit";

    private final BoundedConcurrentHashMap<RegistryKey, RegistryValue> map;
    private final IConfigurationChannel configChannel;

    @Inject
    public NetVizExitInfoRegistry(IConfigurationChannel configurationChannel) {
        this.configChannel = configurationChannel;
        map = new BoundedConcurrentHashMap<>(MAX_ENTRIES, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, SERVICE_NAME, OVERRIDE_PROPERTY_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExit(ISocketInfoExitCall exitCall) {
        // An exit whose host StringOperations.isEmpty rejects is ignored before the port is even
        // parsed.
        String destinationHost = exitCall.getHost();
        if (StringOperations.isEmpty(destinationHost)) {
            return;
        }

        try {
            // The port arrives as text: "8080" becomes 8080, while a non-numeric or null value
            // throws NumberFormatException, which is only logged below.
            int destinationPort = Integer.parseInt(exitCall.getPort());

            // Rejecting a null component ID here means every stored value holds a non-null ID,
            // which needsUpdate calls equals on.
            if (exitCall.getComponentID() == null) {
                return;
            }

            RegistryKey key = new RegistryKey(destinationHost, destinationPort);
            RegistryValue value = map.get(key);
            if (value != null) {
                // A differing ID replaces the whole value, so its recorded source hosts start
                // empty again and every source is reported once more for that destination; an
                // equal ID leaves the entry and its sources untouched.
                if (value.needsUpdate(exitCall.getComponentID())) {
                    value = new RegistryValue(exitCall.getComponentID(), exitCall.isComponentIsAForeignAppId());
                    map.put(key, value);
                }
            } else {
                map.put(key, new RegistryValue(exitCall.getComponentID(), exitCall.isComponentIsAForeignAppId()));
            }
        } catch (NumberFormatException e) {
            logger.error("improper port value, will not register exit", e);
        } catch (RuntimeException e) {
            // A bound overflow is recognised by its cause and any other runtime failure is logged
            // generically, so registerExit does not throw for either case.
            if (e.getCause() instanceof BoundsExceededException) {
                logger.error("Maximum Exits Registered.", e.getCause());
            } else {
                logger.error("Some exception occurred while registering exit.", e);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NetVizContext createNetVizContextWithSocketEvents(String destinationHost, int destinationPort, Collection<SocketEvent> socketEvents) {
        RegistryKey key = new RegistryKey(destinationHost, destinationPort);
        RegistryValue value = map.get(key);
        // An unregistered destination yields null rather than a context.
        if (value == null) {
            return null;
        }
        // Pairs this agent's component ID from the configuration channel with the registered
        // target ID and cross-app flag.
        return new NetVizContext(configChannel.getComponentIDString(), value.getComponentId(), value.getIsCrossApp(), socketEvents);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExitRegistered(String destinationHost, int destinationPort) {
        return map.containsKey(new RegistryKey(destinationHost, destinationPort));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSocketEventRegistrationRequired(String destinationHost, int destinationPort, SocketEvent socketEvent) {
        RegistryKey key = new RegistryKey(destinationHost, destinationPort);
        RegistryValue value = map.get(key);
        if (value == null) {
            return false;
        }
        // Example: with source host A recorded for the destination, an event whose local host is A
        // returns false and one from host B returns true.
        return !value.containsSource(socketEvent.getLocalHost());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerSocketEvent(String destinationHost, int destinationPort, SocketEvent socketEvent) {
        // The check and the following lookup are separate map reads; if reset removes the entry in
        // between, the null check skips the add.
        if (isSocketEventRegistrationRequired(destinationHost, destinationPort, socketEvent)) {
            RegistryKey key = new RegistryKey(destinationHost, destinationPort);
            RegistryValue value = map.get(key);
            if (value != null) {
                value.addSource(socketEvent.getLocalHost());
            }
        }
    }

    @Override
    public void reset() {
        // Clears destinations and, with them, all recorded source hosts.
        map.clear();
    }

    /**
     * Identity of a destination: two keys are equal when their ports match and their hosts are
     * equal or both null; hashCode is 31*hash(host)+port, so a null host with port 443 hashes to
     * 443.
     */
    public class RegistryKey {
        private final String host;
        private final int port;

        RegistryKey(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RegistryKey that = (RegistryKey) o;

            if (port != that.port) return false;
            return host != null ? host.equals(that.host) : that.host == null;
        }

        @Override
        public int hashCode() {
            int result = host != null ? host.hashCode() : 0;
            result = 31 * result + port;
            return result;
        }
    }

    /**
     * Target component and cross-app flag for one destination, plus the source hosts already
     * reported; sourceIp only grows through addSource and is emptied only when the whole value is
     * replaced or removed.
     */
    public class RegistryValue {
        private String toComponentId;
        private boolean isCrossApp;
        private Set<String> sourceIp;

        RegistryValue(String toComponentId, boolean isCrossApp) {
            this.toComponentId = toComponentId;
            this.isCrossApp = isCrossApp;
            this.sourceIp = new HashSet<>();

        }
        public boolean containsSource(String source) {
            return sourceIp.contains(source);
        }
        public void addSource(String source) {
            sourceIp.add(source);

        }

        /**
         * Compares with equals, so an ID that differs only in letter case counts as a change and
         * triggers replacement.
         */
        public boolean needsUpdate(String newComponentId) {
            return !toComponentId.equals(newComponentId);
        }

        public String getComponentId() {
            return toComponentId;
        }

        public boolean getIsCrossApp() { return isCrossApp; }
    }
}
