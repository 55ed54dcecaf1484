/*
 * Holds the Cassandra backend identity for one call: host and port from a socket address, and the
 * cluster name from the session manager. It also keeps the statement and a driver host object for
 * later lookups by reflection. Host and port start at placeholder defaults and change only when
 * readSocketAddress recognises the address type. Keyspace, rack and data center are read on demand
 * and return null when their source object is missing or the lookup fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * implementation of CQL exit call which extracts most of the metrics specific to Cassandra.
 */
public class CQLRemotingCurrentExitCall extends ACassandraCurrentExitCall {

	/**
	 * Placeholder kept when no address is read or its type is not recognised.
	 */
	private String host = "Unknown Cassandra Backend";
	private String port = CQLRemotingUtil.DEFAULT_PORT;
	/**
	 * Stays null when no manager is given or the interceptor is the response interceptor.
	 */
	private String clusterName = null;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.CQLRemotingCurrentExitCall");

    private Object hostObject;
	private Object statement;
	
	public CQLRemotingCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, Object sessionManager, Object statement) {
        super(interceptor);
        // The exact class comparison skips the cluster lookup only for
        // CQLRemotingResponseExitInterceptor itself, not for its subclasses.
        if (sessionManager != null && !interceptor.getClass().equals(CQLRemotingResponseExitInterceptor.class)) {
        	this.clusterName = CQLRemotingUtil.getClusterName(sessionManager, logger);
        }
        this.statement = statement;
    }

    public CQLRemotingCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, Object sessionManager) {
        this(interceptor, sessionManager, null);
	}

    public void setHostObject(Object hostObject) {
        this.hostObject = hostObject;
    }

	public void readSocketAddress(Object socketAddress, boolean readPort) {
		if (socketAddress != null) {
	        if (socketAddress.getClass().getName().equals("org.jboss.netty.channel.local.LocalAddress")) {
	            host = "localhost";
	        }                
	        if (socketAddress.getClass().getName().equals("org.jboss.netty.handler.codec.embedder.EmbeddedSocketAddress")) {
	            host = "Embedded Address";
	        }
	        // Exact class match, so subclasses of InetSocketAddress are not read here.
	        if(socketAddress.getClass().equals(InetSocketAddress.class)) {
	            InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
	
	            host = inetAddr.getHostName();
	            if(readPort) {
                    port = Integer.toString(inetAddr.getPort());
                }
	        }
            // A bare InetAddress sets only the host; port keeps its earlier value.
            if(socketAddress instanceof InetAddress) {
                InetAddress inetAddress = (InetAddress) socketAddress;
                host = inetAddress.getHostName();
            }
	    }
	}
	
	public Object getStatement() {
		return statement;
	}
	
    @Override
    public String toString() {
        return String.format("[Cassandra CEC: Host: [%s] Port: [%s] Cluster: [%s]", this.host, this.port, this.clusterName);
    }

    @Override
    public String getRack() {
        try {
            if(hostObject == null) {
                return null;
            }
            // The cast selects String.valueOf(Object), which turns a null rack into the text
            // "null".
            return String.valueOf((Object) ReflectionUtility.invokeSimpleGetter(hostObject, CQLDatastax4Util.GET_RACK));
        } catch (ReflectionException e) {
            if(!e.isCached())
                logger.warn("Could not get rack from Host", e);
        }
        return null;
    }

    @Override
    public String getDataCenter() {
        try {
            if(hostObject == null) {
                return null;
            }
            return String.valueOf((Object) ReflectionUtility.invokeSimpleGetter(hostObject, CQLDatastax4Util.GET_DATACENTER));
        } catch (ReflectionException e) {
            if(!e.isCached())
                logger.warn("Could not get data center from Host", e);
        }
        return null;
    }

    @Override
    public String getKeyspace() {
        try {
            if(statement == null) {
                return null;
            }
            Object o = ReflectionUtility.invokeSimpleGetter(statement, CQLDatastax4Util.GET_KEYSPACE);
			// Checked separately so a missing keyspace returns null rather than the text "null".
			if (o == null) return null;
            return String.valueOf(o);
        } catch (ReflectionException e) {
            if(!e.isCached())
                logger.warn("Could not get keyspace from statement", e);
        }
        return null;
    }

    /**
	 * @return the host
	 */
	@Override
	public String getHost() {
		return host;
	}

	/**
	 * @return the port
	 */
	@Override
	public String getPort() {
		return port;
	}

	/**
	 * @return the clusterName
	 */
	@Override
    public String getClusterName() {
		return clusterName;
	}
	
    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        // Plain concatenation, so a null cluster name appears as text, e.g. host "db1" gives
        // "db1null".
        return host+clusterName;
    }    
}
