/*
 * Exit-point interceptor for JBoss Remoting 3 calls that names the invoked bean method and finds
 * the remote server's host and port; header propagation belongs to
 * JBossRemoting3ClientCorrelationInterceptor, and both propagation methods here throw. The server
 * address comes from a chain of reflective steps: the receiver context from the second argument,
 * the channel association from the invoked object, its channel, that channel's connection field,
 * the connection's own channel, and finally that channel's peer address. A reflection failure, a
 * null address or a peer address of another type leads to RMIServerInfo.DEFAULT.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public class JBossRemoting3ExitPointInterceptor extends ARMIExitPointInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting3ExitPointInterceptor");

    private static final String NAME = "com.fenvetra.JBossRemoting3ExitPointInterceptor";

    private static final String DESCRIPTION = "exit.jboss.Remoting3";

    // reflective member names used to reach the remote peer address
    private static final String requireChannelAssociation = "requireChannelAssociation";
    private static final String getEjbReceiverContext = "getEjbReceiverContext";
    private static final String getChannel = "getChannel";
    private static final String getConnection = "getConnection";
    private static final String getInvokedMethod = "getInvokedMethod";
    private static final String connection = "connection";
    private static final String getPeerAddress = "getPeerAddress";

    private static final String Unresolved = "Unresolved";

    public JBossRemoting3ExitPointInterceptor()
    {
    }

    public JBossRemoting3ExitPointInterceptor(AFTEPConstructorArgs constructorArgs)
    {
        super(constructorArgs);
    }

    /**
     * Returns false because correlation for these calls is added by
     * JBossRemoting3ClientCorrelationInterceptor.
     */
    @Override
    protected boolean isTransactionCorrelator()
    {
        return false;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context)
    {
        throw new UnsupportedOperationException("Propagation supported by a different interceptor");
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env,
        TraceContext traceContext)
    {
        throw new UnsupportedOperationException("Propagation supported by a different interceptor");
    }

    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env)
    {
        try
        {
            // The first argument supplies the Method through getInvokedMethod; for example,
            // checkout declared on CartBean yields "CartBean.checkout".
            Method m = (Method) ReflectionUtility.invokeSimpleGetter(env.getParamValues()[0], getInvokedMethod);

            return m.getDeclaringClass().getSimpleName() + "." + m.getName();
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.error("Error in getting bean and method name info for JBoss server", e);
            }
            // As in the JRMP interceptor, the error is logged only when isCached() is false before
            // the label falls back.
            return Unresolved;
        }
    }

    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env)
    {
        logger.debug("resolving server");
        // Starting from the default means the caught failures and a null address return this
        // description rather than null.
        RMIServerInfo result = RMIServerInfo.DEFAULT;
        try
        {
            InetSocketAddress sockAddr = getSocket(env);
            if (sockAddr != null)
            {
                result =
                    new RMIServerInfo(sockAddr.getHostName(), String.valueOf(sockAddr.getPort()),
                        "jboss-remoting3");
                logger.debug("Successfully identified host and port for remote call.");
            }
            else
            {
                logger.debug("Failed to get host and port info: socket address is null.");
            }
        }
        catch (ReflectionException re)
        {
            if (!re.isCached())
            {
                logger.error("", re);
            }
        }
        catch (ClassCastException cce)
        {
            logger.error(cce);
        }
        return result;
    }

    private InetSocketAddress getSocket(MethodExecutionEnvironment env) throws ReflectionException
    {
        // The class of each intermediate object is logged at debug level, which shows the step at
        // which the chain meets an unexpected type.
        final boolean debug = logger.isDebugEnabled();
        final Object channelAssn = getChannelAssociation(env);
        if (debug)
        {
            logger.debug("channelAssn is a " + channelAssn.getClass().getName());
        }

        final Object remoteChannel = getChannel(channelAssn);
        if (debug)
        {
            logger.debug("remoteChannel is a " + remoteChannel.getClass().getName());
        }

        final Object conn = getConnection(remoteChannel);
        if (debug)
        {
            logger.debug("conn is a " + conn.getClass().getName());
        }

        // getChannel is applied twice: first to the channel association, then to the connection
        // taken from the remote channel; only the second result is asked for its peer address.
        final Object underlyingChannel = getChannel(conn);
        if (debug)
        {
            logger.debug("underlyingChannel is a " + underlyingChannel.getClass().getName());
        }

        return (InetSocketAddress) ReflectionUtility.invokeSimpleGetter(underlyingChannel, getPeerAddress);
    }

    private Object getChannel(Object targetObject) throws ReflectionException
    {
        // Looks up getChannel by name, with no parameters, on the target's runtime class.
        return ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(targetObject.getClass(), targetObject, getChannel,
            Types.EMPTY_CLASS_ARRAY, Types.EMPTY_OBJECT_ARRAY);
    }

    private Object getConnection(Object targetObject) throws ReflectionException
    {
        // Reads the field named "connection" directly, not through a getter.
        return ReflectionUtility.getField(targetObject, connection);
    }

    private Object getChannelAssociation(MethodExecutionEnvironment env) throws ReflectionException
    {
        final Object rcvrContext = getEjbReceiverContext(env);

        // requireChannelAssociation is invoked on the intercepted object with the receiver context
        // as its single argument, and the lookup uses that context's runtime class as the
        // parameter type.
        return ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(env.getInvokedObject().getClass(),
            env.getInvokedObject(), requireChannelAssociation, new Class[] { rcvrContext.getClass() },
            new Object[] { rcvrContext });
    }

    private Object getEjbReceiverContext(MethodExecutionEnvironment env) throws ReflectionException
    {
        // The second argument of the intercepted call supplies the receiver context through
        // getEjbReceiverContext.
        return ReflectionUtility.invokeSimpleGetter(env.getParamValues()[1], getEjbReceiverContext);
    }

    public String getName()
    {
        return JBossRemoting3ExitPointInterceptor.NAME;
    }

    public String getDescription()
    {
        return JBossRemoting3ExitPointInterceptor.DESCRIPTION;
    }
}
