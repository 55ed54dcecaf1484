/*
 * Represents an outgoing call to a remote Akka actor and carries the actor path, address, host and
 * port needed for socket-level exit reporting. The constructor is private, so instances come only
 * from fromRemoteActorRef. That method reads the path and address by reflection, then reads host
 * and port through two-step getter chains. Any failure during that lookup makes the factory return
 * null instead of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.List;

public class AkkaRemoteCurrentExitCall extends CurrentExitCall implements ISocketInfoExitCall {

    private String address;
    private String path;
    private String host;
    private int port;
    /**
     * Getter chains applied to the address object: host or port is read first, then get is called
     * on that result to unwrap the actual value.
     */
    private static final List<String> HOST_GETTER = new ArrayList<String>();
    private static final List<String> PORT_GETTER = new ArrayList<String>();

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaRemoteCurrentExitCall");

    static {
    	HOST_GETTER.add("host");
    	HOST_GETTER.add("get");
    	PORT_GETTER.add("port");
    	PORT_GETTER.add("get");
    }
    
    private AkkaRemoteCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, String address, String path, String host, int port) {
        super(interceptor);
        this.address = address;
        this.path = path;
        this.host = host;
        this.port = port;
    }

    /**
     * Returns null when any reflective step or conversion fails, so callers must check the result.
     * A ReflectionException is logged only when it is not cached, which keeps repeated identical
     * failures out of the error log.
     */
    public static AkkaRemoteCurrentExitCall fromRemoteActorRef(AFastTransactionExitPointInterceptor exitInterceptor, Object remoteRef) {

        try {
            //akka.remote.RemoteActorRef -> remoteRef
            //akka.actor.ActorPath -> pathObj
            final Object pathObj = ReflectionUtility.invokeMethod(remoteRef, "path");
            // The path is stored as its toString form, not as the actor path object.
            final String refPath = pathObj.toString();
            
            //akka.actor.Address -> addressObj
            Object addressObj = ReflectionUtility.invokeMethod(pathObj, "address");
            String refAddress = addressObj.toString();
            String refHost = getHostInternal(addressObj);
            // The port result is cast to Integer and unboxed. A missing or non-integer value fails
            // here and falls into the catch blocks, producing null.
            int refPort = getPortInternal(addressObj);

            return new AkkaRemoteCurrentExitCall(exitInterceptor, refAddress, refPath, refHost, refPort);
        } catch (ReflectionException re) {
        	if (!re.isCached()) {
        		logger.error("An exception occurred getting remote address url.", re);
        	}
        } catch (Exception e) {
            logger.error("Error in AkkaRemoteCurrentExitCall", e);
        }
        return null;
    }

    private static String getHostInternal(Object addressObj) throws ReflectionException {
		//akka.actor.Address -> host
        return (String) ReflectionUtility.invokeSimpleGetterRecursive(addressObj, HOST_GETTER);
	}

    private static int getPortInternal(Object addressObj) throws ReflectionException {
		//akka.actor.Address -> port
        return (Integer) ReflectionUtility.invokeSimpleGetterRecursive(addressObj, PORT_GETTER);
	}

	public String getAddress() {
        return address;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public String getPort() {
        // Port is kept as an int and converted to a String only here, to fit the socket exit-call
        // contract.
        return String.valueOf(this.port);
    }

    public String getActorPath() {
        return path;
    }

    @Override
    public String toString() {
        // Only the parent's description is included; address, host and port are not part of this
        // string.
        return  "[AkkaRemoteCurrentExitCall: parent=" + super.toString() + "]";
    }

}
