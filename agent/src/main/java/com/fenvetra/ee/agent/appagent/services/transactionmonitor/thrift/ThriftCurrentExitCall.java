package com.fenvetra.ee.agent.appagent.services.transactionmonitor.thrift;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.InetAddress;
import java.net.URL;

public class ThriftCurrentExitCall
        extends CurrentExitCall

        implements ISocketInfoExitCall

{
    private String host = null;
    private String port = null;
    private String transport = null;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.thrift.ThriftBackendResolver");
    /**
     * Transport classes are identified by the hash of their fully qualified name, which avoids
     * loading the Thrift classes into the agent.
     */
    public static final int TFAST_FRAMED_HASH = "org.apache.thrift.transport.TFastFramedTransport".hashCode();
    public static final int TFRAMED_HASH = "org.apache.thrift.transport.TFramedTransport".hashCode();
    public static final int TSOCKET_HASH = "org.apache.thrift.transport.TSocket".hashCode();
    public static final int THTTP_HASH = "org.apache.thrift.transport.THttpClient".hashCode();
    public static final String THRIFT = "thrift://";

    /**
     * Set only when the reflective walk finishes without ReflectionException, so a failed
     * resolution is tried again on the next makeDisplayUrl.
     */
    private boolean initialized = false;

    public ThriftCurrentExitCall(AFastTransactionExitPointInterceptor interceptor)
    {
        super(interceptor);
    }

    public void readInfoFromClientObject(Object clientObject)
    {
        boolean done = false;

        // The host falls back to this default whenever no socket or URL supplies one, including a
        // null client or a null output protocol.
        this.host = "unknown-host";
        if (clientObject != null) {
            try {
                Object tProtocol = ReflectionUtility.invokeSimpleGetter(clientObject, "getOutputProtocol");
                if (tProtocol != null) {
                    Object tTransport = ReflectionUtility.invokeSimpleGetter(tProtocol, "getTransport");
                    // The transport recorded is the simple name of the outermost transport, before
                    // any framed wrappers are unwrapped.
                    this.transport = tTransport.getClass().getSimpleName();

                    // unwrap framed transports until the underlying socket or HTTP transport is reached
                    while (!done) {
                        int transportHashCode = tTransport.getClass().getName().hashCode();

                        // A TFastFramedTransport keeps its inner transport in the field
                        // underlying; the loop goes on with that inner object.
                        if (transportHashCode == TFAST_FRAMED_HASH) {
                            tTransport = ReflectionUtility.getField(tTransport, "underlying", true);
                            continue;
                        }
                        // A TFramedTransport keeps its inner transport in transport_; unwrapping
                        // repeats until a non-framed class is reached.
                        if (transportHashCode == TFRAMED_HASH) {
                            tTransport = ReflectionUtility.getField(tTransport, "transport_", true);
                            continue;
                        }
                        if (transportHashCode == TSOCKET_HASH) {
                            readHostAndPortFromTSocket(tTransport);
                        } else if (transportHashCode == THTTP_HASH) {
                            readHostAndPortFromTHttp(tTransport);
                        } else if (logger.isDebugEnabled()) {
                            logger.debug("Failed to resolve host and port information from Thrift transport " + tTransport.getClass());
                        }

                        // Whether the innermost transport is a socket, an HTTP client or unknown,
                        // this one pass ends the loop.
                        done = true;
                    }
                }

                // Reached even when the protocol was null or the transport unknown, so such calls
                // are not examined again.
                this.initialized = true;
            } catch (ReflectionException e) {
                // Only ReflectionExceptions not marked as cached are logged, so a failure that
                // repeats is reported only once.
                if (!e.isCached()) {
                    logger.error("Error reading host and port info for outgoing thrift call", e);
                }
            }
        }
    }

    private void readHostAndPortFromTHttp(Object tHttp)
            throws ReflectionException

    {
        // The host and port are read from the HTTP client's url_ field.
        URL url = (URL)ReflectionUtility.getField(tHttp, "url_", true);
        this.host = url.getHost();
        int iPort = url.getPort();
        if (iPort == -1) {
            iPort = url.getDefaultPort();
        }
        this.port = String.valueOf(iPort);
    }

    private void readHostAndPortFromTSocket(Object tSocket)
            throws ReflectionException

    {
        // The host name comes from the connected socket's remote address; while that address is
        // null, the host stays unknown-host.
        Object socket = ReflectionUtility.invokeSimpleGetter(tSocket, "getSocket");
        InetAddress address = (InetAddress)ReflectionUtility.invokeSimpleGetter(socket, "getInetAddress");

        if (address != null) {
            this.host = address.getHostName();
        }

        // The port is the integer from getPort, kept as its decimal string.
        this.port = ReflectionUtility.invokeSimpleGetter(socket, "getPort").toString();
    }

    public boolean isInitialized()
    {
        return this.initialized;
    }

    public String getHost()
    {
        return this.host;
    }

    public String getPort()
    {
        return this.port;
    }

    public String getTransport()
    {
        return this.transport;
    }


    public String makeDisplayUrl(Object invokedObject)
    {
        if (!this.initialized) {
            readInfoFromClientObject(invokedObject);
        }

        int len = "thrift://".length() + this.host.length();
        if (this.port != null) {
            len += this.port.length() + 1;
        }

        StringBuilder sb = new StringBuilder(len);
        sb.append("thrift://").append(this.host);
        if (this.port != null) {
            sb.append(":").append(this.port);
        }

        return sb.toString();
    }
}
