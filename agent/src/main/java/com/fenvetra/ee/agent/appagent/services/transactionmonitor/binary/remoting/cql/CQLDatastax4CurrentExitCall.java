/*
 * Captures Cassandra exit-call details from driver objects through reflection. The cluster name is
 * read once, from the session object, in the constructor. Host and port hold placeholders until
 * readSocketAddress sees a supported address type. Rack and data center are read on demand from
 * the node object passed to setNodeObject, and the keyspace is read from the statement. When the
 * call was built with a snapshot exit call, endExitCall copies the elapsed time into it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class CQLDatastax4CurrentExitCall extends ACassandraCurrentExitCall {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.CQLDatastax4CurrentExitCall");

    /**
     * These placeholder values are reported until readSocketAddress receives an address of a type
     * it handles.
     */
    private String host = "Unknown Cassandra Backend";
    private String port = CQLRemotingUtil.DEFAULT_PORT;
    /**
     * This field is null only until the constructor calls setClusterName, which always assigns it.
     */
    private String clusterName = null;
    /**
     * This stays null until setNodeObject is called, and getRack and getDataCenter return null
     * while it does.
     */
    private Object nodeObject;

    private final Object statement;
    private final SnapshotExitCall originalSEC;

    public CQLDatastax4CurrentExitCall(AFastTransactionExitPointInterceptor interceptor, Object sessionObject, Object statement) {
        super(interceptor);
        // Without a snapshot exit call, endExitCall has no timing to copy.
        this.originalSEC = null;
        this.statement = statement;
        this.setClusterName(sessionObject);
    }

    public CQLDatastax4CurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, Object sessionObject, Object statement, long startTimeInMS, long startTimeInNS, SnapshotExitCall originalSEC) {
        // The cluster name comes from the session object; host and port are read later.
        super(exitInterceptor, startTimeInMS, startTimeInNS);
        this.originalSEC = originalSEC;
        this.statement = statement;
        this.setClusterName(sessionObject);
    }

    public void setNodeObject(Object nodeObject) {
        this.nodeObject = nodeObject;
    }

    @Override
    public String getRack() {
        String result = null;
        try {
            if (nodeObject == null) {
                return result;
            }
            // String.valueOf on an Object turns a null rack into the text "null" rather than a
            // null result. Reflection failures are swallowed and give null.
            result = String.valueOf((Object) ReflectionUtility.invokeMethod(nodeObject, "getRack"));
        } catch (ReflectionException e) {
            // A warning is written only when the exception reports that it is not cached.
            if (!e.isCached()) {
                logger.warn("Could not get rack from Host", e);
            }
        }
        return result;
    }

    @Override
    public String getDataCenter() {
        String result = null;
        try {
            if (nodeObject == null) {
                return result;
            }
            // This is reflected by the exact name "getDatacenter", with a lowercase c, and it uses
            // the same "null"-text conversion as getRack.
            result = String.valueOf((Object) ReflectionUtility.invokeMethod(nodeObject, "getDatacenter"));
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Could not get data center from Host", e);
            }
        }
        return result;
    }

    @Override
    public String getKeyspace() {
        String result = null;
        try {
            if (statement == null) {
                return result;
            }
            // Unlike rack and data center, a null keyspace is returned as null instead of the text
            // "null".
            Object o = ReflectionUtility.invokeSimpleGetter(statement, "getKeyspace");
            if (o == null) {
                return null;
            }

            result = String.valueOf(o);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Could not get keyspace from statement", e);
            }
            result = null;
        }
        return result;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public String getPort() {
        return this.port;
    }

    @Override
    public String getClusterName() {
        return this.clusterName;
    }

    /**
     * Reads the cluster name from the session object, falling back to a placeholder name.
     */
    public void setClusterName(Object sessionObj) {
        String result = "Unknown Cassandra Cluster";
        try {
            // The getter named by CQLDatastax4Util.CLUSTER_NAME_GETTER is invoked recursively on
            // the session. A null result becomes the text "null", while a reflection failure
            // leaves the placeholder name in place.
            result = String.valueOf((Object) ReflectionUtility.invokeSimpleGetterRecursive(sessionObj, CQLDatastax4Util.CLUSTER_NAME_GETTER));
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("The cluster name could not be identified."
                        + "  Exception string: " + re);
                logger.debug("Error details:", re);
            }
        }
        this.clusterName = result;
    }

    public void readSocketAddress(Object socketAddress) {
        if (socketAddress != null) {
            // The exact class must match, so a subclass of InetSocketAddress is ignored. A
            // matching address sets both host and port, for example port 9042 becomes "9042".
            if (socketAddress.getClass().equals(InetSocketAddress.class)) {
                InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
                // InetSocketAddress.getHostName may perform a reverse name lookup when the address
                // was created from an IP.
                this.host = inetAddr.getHostName();
                this.port = Integer.toString(inetAddr.getPort());
            }
            // A bare InetAddress carries no port, so only the host changes and the port keeps its
            // previous value, which is the default unless it was set earlier.
            if (socketAddress instanceof InetAddress) {
                InetAddress inetAddress = (InetAddress) socketAddress;
                this.host = inetAddress.getHostName();
            }
        }
    }

    public Object getStatement() {
        return statement;
    }

    @Override
    public String toString() {
        return String.format("[Cassandra CEC: Host: [%s] Port: [%s] Cluster: [%s]", host, port, clusterName);
    }

    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        // Host and cluster name are joined with no separator, so host "hostA" with cluster "c1"
        // gives the key "hostAc1".
        return this.host + this.clusterName;
    }

    @Override
    public void endExitCall() {
        super.endExitCall();
        // The elapsed time is copied only after super.endExitCall has run, and only when a
        // snapshot exit call was supplied at construction.
        if (originalSEC != null) {
            originalSEC.setTimeTakenInMillis(getElapsedTime());
        }
    }
}
