/*
 * Describes one outgoing Cassandra Thrift call for the transaction monitor. The constructor
 * reflects over the invoked client object to find the remote host and port. It then looks up the
 * keyspace recorded for that same client instance in CassandraKeyspaceMap. The transport is taken
 * from the client's output protocol and unwrapped through framed wrappers until a socket or HTTP
 * transport is reached. The host, port and keySpace fields this fills are what the getters and the
 * cache key return, while rack, data center and cluster name come back null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.ACassandraCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLRemotingUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.thrift.ThriftCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.InetAddress;
import java.net.URL;

/**
 * Cassandra exit call 
 * 
   */
public class CassandraCurrentExitCall  extends ACassandraCurrentExitCall 
{	
    /**
     * Set from CassandraKeyspaceMap, which supplies either the recorded keyspace or its
     * empty-string fallback, so this stays null only until readInfoFromClientObject runs.
     */
    private String keySpace = null;
    private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.thrift.ThriftBackendResolver");
    public static final String CASSANDRA = "cassandra://";
    
    private boolean initialized = false;
    /**
     * Replaced by "unknown-host" as soon as the Thrift reader starts, so this text only survives
     * if that reader is never called.
     */
    private String host = "Unknown Cassandra Backend";
    /**
     * Held as a String because the getter and the cache key use it as text; it stays at this
     * default when no socket or HTTP transport is resolved.
     */
    private String port = CQLRemotingUtil.DEFAULT_PORT;

    /**
     * Resolution runs eagerly here, so every getter already reflects the client object passed in.
     */
    public CassandraCurrentExitCall(AFastTransactionExitPointInterceptor exitPointInterceptor, Object invokedObject) {
        super(exitPointInterceptor);
        
        readInfoFromClientObject(invokedObject);
    }

    public void readInfoFromClientObject(Object clientObject)
    {
        // A reflection failure inside the Thrift reader is caught there, so the keyspace lookup
        // below still runs after a failed host and port lookup.
        readInfoFromClientObjectThrift(clientObject);

        keySpace = CassandraKeyspaceMap.get(clientObject);

        if (logger.isDebugEnabled())
        {
            logger.debug(" Identified protocol attributes from client object. Keyspace : "  + keySpace );
        }
        // Set even when host and port could not be resolved, because the Thrift reader swallows
        // its reflection errors.
        initialized = true;
    }
    public boolean isInitialized()
    {
        return this.initialized ;
    }

    /**
     * Reads the host and port from a Client
     */
    public void readInfoFromClientObjectThrift(Object clientObject)
    {
    	// Reset first so that a failed or unrecognised lookup leaves a readable placeholder
    	// instead of the field's initial text.
    	host = "unknown-host";
    	
        // A null client leaves host as "unknown-host" and port unchanged, and no reflection is
        // attempted.
        if (clientObject != null)
        {
            try
            {
            	// The output protocol gives access to the transport
                Object tProtocol = ReflectionUtility.invokeSimpleGetter(clientObject, "getOutputProtocol");
                
                if (tProtocol != null) {
                                    	
	                // Recurse through wrappers like TFastFramedTransport and TFramedTransport, to get to the TSocket object
	                boolean done = false;
	                // The protocol's transport may be a wrapper; the loop below walks inward to
	                // the transport that actually holds the endpoint.
	                Object tTransport = ReflectionUtility.invokeSimpleGetter(tProtocol, "getTransport");
	                String tTransportName = tTransport.getClass().getSimpleName();
	                
	                while (!done) {
	                	
	                	// Transports are matched by the hash of their fully qualified class name
	                	// against constants in ThriftCurrentExitCall. A subclass or a differently
	                	// named class therefore falls through to the debug branch.
	                	int transportHashCode = tTransport.getClass().getName().hashCode();
	                	
	                	// framed transport or fast framed transport: get next underlying transport
	                	
	                	if ( transportHashCode == ThriftCurrentExitCall.TFAST_FRAMED_HASH) {
	                		
	                        // The fast framed wrapper keeps its inner transport in the field
	                        // underlying, and continue re-tests it. For example, fast framed over
	                        // framed over socket takes three passes.
	                        tTransport = ReflectionUtility.getField(tTransport, "underlying", true);	                		
	                        continue;
	                		
	                	} else if ( transportHashCode == ThriftCurrentExitCall.TFRAMED_HASH ) {
	                		
	                		// The framed wrapper keeps its inner transport in transport_, which is
	                		// then re-tested on the next pass.
	                		tTransport = ReflectionUtility.getField(tTransport, "transport_", true);	                		
	                		continue;
	                	
	                	} else if (transportHashCode == ThriftCurrentExitCall.TSOCKET_HASH) {

	                		// plain socket transport
	                		
	                		readHostAndPortFromTSocket(tTransport);
	                		
	                	} else if (transportHashCode == ThriftCurrentExitCall.THTTP_HASH) {

	                		// HTTP transport
	                    	
	                		readHostAndPortFromTHttp(tTransport);
	                		
	                	} else {
	                		
	                		// Unrecognised transport: host stays "unknown-host" and port is
	                		// unchanged; this is logged only at debug level.
	                		if (logger.isDebugEnabled()) {
	                			logger.debug("Failed to resolve host and port information from Thrift transport " + tTransport.getClass());
	                		}
	                	}
	                	
	                	// once we reach a non-wrapping transport, we're done looking for other info
	                	done = true;
	                }
                }
                // Also reached when getOutputProtocol returned null, so the flag does not mean a
                // host was found.
                initialized = true;
            }
            catch (ReflectionException e)
            {
                // Exceptions flagged as cached are not logged, and only fresh reflection failures
                // reach the error log; either way host keeps its placeholder.
                if (!e.isCached())
                {
                    logger.error("Error reading host and port info for outgoing thrift call", e);
                }
            }
        }

    }

    /**
     * Takes the endpoint from the URL held in the HTTP client's url_ field.
     */
    private void readHostAndPortFromTHttp(Object tHttp) throws ReflectionException {
		
		// org.apache.thrift.transport.THttpClient.url_
    	
    	URL url = (URL) ReflectionUtility.getField(tHttp, "url_", true);
    	
    	host = url.getHost();
    	
    	// URL.getPort returns -1 when the URL has no explicit port, so port then becomes "-1"
    	// rather than the scheme's default.
    	int iPort = url.getPort();
    	port = String.valueOf(iPort);
	}

    /**
     * Pulls host / port out of the socket held by the TSocket
     * 
     * @param tSocket
     * @throws ReflectionException
     */
	private void readHostAndPortFromTSocket(Object tSocket) throws ReflectionException {
		
		// Unwraps the java.net Socket held by the transport; its peer address and port give the
		// remote endpoint.
		Object socket = ReflectionUtility.invokeSimpleGetter(tSocket, "getSocket");
		
		// Socket.getInetAddress is null for an unconnected socket. Host then keeps "unknown-host",
		// while port is still read and Socket.getPort gives 0.
		InetAddress address = (InetAddress) ReflectionUtility.invokeSimpleGetter(socket, "getInetAddress");
		
		if (address != null) {
			// getHostName may do a reverse DNS lookup when the address has no cached name.
			host = address.getHostName();
		}
		
		port = ReflectionUtility.invokeSimpleGetter(socket, "getPort").toString();
		
	}
	
	/**
	 * Plain concatenation with no separator: host "db1", port "9160" and keyspace "ks" give
	 * "db19160ks".
	 */
	@Override
	public String getOldFashionedCacheKey(Object invokedObject)
	{
	    return host + port + keySpace;
	}

  /**
   * Rack, data center and cluster name are not resolved from the Thrift client, so these getters
   * return null.
   */
  @Override
  public String getRack() {
    return null;
  }

  @Override
  public String getDataCenter() {
    return null;
  }

  @Override
  public String getKeyspace() {
    return this.keySpace;
  }

  /**
   * Either a resolved hostname or "unknown-host"; a failed lookup never makes it null.
   */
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
    return null;
  }
}
