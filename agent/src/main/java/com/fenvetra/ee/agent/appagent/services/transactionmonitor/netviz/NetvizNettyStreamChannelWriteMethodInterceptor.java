/*
 * Intercepts writes on a Netty stream channel, passed in as the invoked object, and turns them
 * into a "write" socket event for the exit notification handler. The local and remote addresses
 * are read by reflection. Calls on agent threads are ignored. A thread-local remembers the last
 * channel seen on each thread, so consecutive writes on the same channel register only once; a
 * write on another channel replaces it and registers again. Nothing happens on method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.thread.AgentThread;

import java.net.InetSocketAddress;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetvizNettyStreamChannelWriteMethodInterceptor extends AFastTrackedMethodInterceptor {
 
   private final NetVizExitNotificationHandler netVizExitNotificationHandler;

   private static final String INTERCEPTOR = "NetvizNettyStreamChannelWriteMethodInterceptor";
   private static final String NAME = "com.fenvetra." + INTERCEPTOR;
   private static final String DESCRIPTION = "socket.interceptor" + INTERCEPTOR;

   /**
    * Taken from the enum constant's ordinal, so reordering that registry enum changes this id.
    */
   private static final int ID = FastInterceptorClassRegistry.Id.NetvizNettyStreamChannelWriteMethodInterceptor.ordinal();

   private static final IADLogger logger = ADLoggerFactory
        .getLogger("com.fenvetra.tm.network.NetvizNettyStreamChannelWriteMethodInterceptor");

    /*
     * this is an optimization where we check if the we have already set the correlation for this
     * netty stream channel
     */
    private final ClearableThreadLocal<Object> nettySocketThreadLocal;

    @Inject
   public NetvizNettyStreamChannelWriteMethodInterceptor(NetVizExitNotificationHandler netVizExitNotificationHandler){
        this.netVizExitNotificationHandler = netVizExitNotificationHandler;
        nettySocketThreadLocal = new ClearableThreadLocal<Object>();
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if(inAgentThread()){
            return null;
        }
        Object previousNettySocket = nettySocketThreadLocal.get();
        // Uses identity, so only the very same channel object counts as already registered.
        if(previousNettySocket != null && (previousNettySocket == invokedObject)){
            // already registered a socket event for this channel on this thread
            return null;
        }
        // Recorded before the reflective lookups, so a channel whose lookup fails is not retried
        // on this thread until another channel is written.
        nettySocketThreadLocal.set(invokedObject);
        SocketEvent socketEvent = null;
        try {
            InetSocketAddress localAddress = (InetSocketAddress) ReflectionUtility.invokeMethod(invokedObject, "localAddress");
            InetSocketAddress remoteAddress = (InetSocketAddress) ReflectionUtility.invokeMethod(invokedObject, "remoteAddress");
            socketEvent = SocketEventUtil.createFromInetAddress("write",localAddress, remoteAddress, null);
        } catch (ReflectionException e) {
            // Failures flagged as cached are not logged again.
            if (!e.isCached()) {
                logger.debug("Unable to create socket event for netty socket", e);
            }
        } catch(ClassCastException ex){
            logger.debug("Unable to cast socket address to InetSocketAddress",ex);
        }

        // socketEvent is still null here when either lookup or cast failed, and it is passed to
        // the handler as is.
        netVizExitNotificationHandler.registerSocketEvent(socketEvent);

        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

   boolean inAgentThread() {
      // The agent's own threads are excluded so their writes produce no socket events.
      return Thread.currentThread() instanceof AgentThread;
   }

   public int getInterceptorId() {
        return ID;
    }

   @Override
   public String getName() { return NAME; }

   public String getDescription(){
      return DESCRIPTION;
   }
}
