package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

/**
 * One observed socket event (read, write, connect, accept, close, or "entry" for the socket a
 * request came in on): the local and remote end points and the class that reported it. Two events
 * are equal when type, end points and source are equal; the time it was seen is not compared.
 */
public class SocketEvent {

    private final String type;
    private final String localHost;
    private final int localPort;
    private final String remoteHost;
    private final int remotePort;
    private final String classNameSource;
    private final long timestamp;

    public SocketEvent(String type, String localHost, int localPort, String remoteHost, int remotePort,
                       String classNameSource) {
        this.type = type;
        this.localHost = localHost;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.classNameSource = classNameSource;
        this.timestamp = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public String getLocalHost() {
        return localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * The class whose instrumentation reported the event; may be null.
     */
    public String getClassNameSource() {
        return classNameSource;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SocketEvent that = (SocketEvent) o;
        return localPort == that.localPort
                && remotePort == that.remotePort
                && same(type, that.type)
                && same(localHost, that.localHost)
                && same(remoteHost, that.remoteHost)
                && same(classNameSource, that.classNameSource);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (localHost != null ? localHost.hashCode() : 0);
        result = 31 * result + localPort;
        result = 31 * result + (remoteHost != null ? remoteHost.hashCode() : 0);
        result = 31 * result + remotePort;
        result = 31 * result + (classNameSource != null ? classNameSource.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SocketEvent[type=" + type + ", local=" + localHost + ":" + localPort
                + ", remote=" + remoteHost + ":" + remotePort + ", source=" + classNameSource + "]";
    }
}
