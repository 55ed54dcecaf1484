/*
 * Intercepts Spring Integration message channel sends as custom exit calls. createCurrentExitCall
 * decides whether a send is tracked and creates the SpringExitCall that the shared
 * SpringIntegrationBackendResolver later fills with the channel's component name, and the snapshot
 * details reuse that name. At method begin the correlation header is written into the outgoing
 * message's headers. Spring Kafka raw headers get a byte value through SpringIntegrationHelper,
 * and other headers get a String value, which is the form SpringIntegrationHelper reads back.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

public class SpringIntegrationMessageChannelExitInterceptor extends AFastTransactionExitPointInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springintegration.SpringIntegrationMessageChannelExit");

    private static final String NAME = "com.fenvetra.SpringIntegrationMessageChannelExitInterceptor";
    private static final String DESC = "exit.spring.int.MessageChannelExit";
    /**
     * Taken from the enum constant's ordinal, so it changes if the constants of that registry enum
     * are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationMessageChannelExitInterceptor.ordinal();

    @Override
    protected CurrentExitCall createCurrentExitCall(final IBTContext btContext,
                                                    final AFastTransactionExitPointInterceptor interceptor,
                                                    final Object invokedObject,
                                                    final String className,
                                                    final String methodName,
                                                    final Object[] paramValues,
                                                    final int transformationId)
    {
        // Any class whose fully qualified name contains DirectChannel is skipped, including a
        // subclass such as MyDirectChannelWrapper. So is an object that does not implement
        // NamedComponent when that interface is loaded, but when the interface cannot be loaded
        // every other channel still gets an exit call. A null return means no exit call for this
        // send.
        Class cls = invokedObject.getClass();
        Class namedComponentIfClz = SpringIntegrationHelper
                .getNamedComponentClz(invokedObject, logger);

        // no exit call for DirectChannel classes or for classes that are not NamedComponents
        if (cls.getName().contains("DirectChannel") || (namedComponentIfClz != null && !namedComponentIfClz.isAssignableFrom(invokedObject.getClass())))
        {
            return null;
        }
        // Must be a SpringExitCall, because the backend resolver and
        // addBackendCallDetailsForSnapshot both cast to it.
        SpringExitCall exitCall = new SpringExitCall(interceptor);
        return exitCall;
    }


    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(final CurrentExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(final Object invokedObject, final String className,
                                                      final String methodName, final Object[] paramValues,
                                                      final Throwable thrownException, final Object returnValue, final IRequestDataStore context, 
                                                      final CurrentExitCall exitCall)
    {
        // Every call shares the singleton resolver, whatever its arguments.
        return SpringIntegrationBackendResolver.getInstance();
    }

    /**
     * Correlation runs at begin only (true here, false at end), so the header is written into the
     * message once, before the intercepted send runs.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    @Override
    protected void propagateTransactionContext(final Object invokedObject,
                                               final String className,
                                               final String methodName,
                                               final Object[] paramValues,
                                               final Throwable thrownException,
                                               final Object returnValue,
                                               final ICurrentTransactionContext context,
                                               final int transformationId)
    {
        // Stays null until the header is built, so the log in the catch shows null if building
        // failed.
        String transactionHeader = null;
        try
        {
            if (null != context)
            {
                // With an active transaction context, the correlation header for its current exit
                // call is used with *donotresolve=true appended; without a context, a disabling
                // header is sent instead.
                transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
                transactionHeader = transactionHeader + "*donotresolve=true";
            } else
            {
                transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
            }
            
            // The message is the first parameter; a null message or null headers ends propagation
            // with only a debug log.
            Object messageObj = paramValues[0];
            if (null == messageObj)
            {
                logger.debug("Cannot propagate transaction context as Message Object is null");
                return;
            }

            Object messageHeadersObj = ReflectionUtility.invokeMethod(messageObj, SpringIntegrationConstants.GET_HEADERS_METHOD);
            if (null == messageHeadersObj)
            {
                logger.debug("Cannot propagate transaction context as Message Headers object is null");
                return;
            }
            // Spring Kafka headers receive the value as bytes through the helper, which prefers
            // the native Kafka record headers.
            if (StringOperations.eqOrNull(SpringIntegrationConstants.KAFKA_MESSAGE_HEADERS_CLASS, messageHeadersObj.getClass().getName())) {

                Object headersObj = ReflectionUtility.invokeMethod(messageHeadersObj, SpringIntegrationConstants.GET_RAW_HEADERS_METHOD);
                if (null == headersObj)
                {
                    logger.debug("Cannot propagate transaction context as headers map is null for kafka message headers");
                    return;
                }

                SpringIntegrationHelper.writeCorrelationHeaderToKafkaMessageHeaders(headersObj, transactionHeader);
            } else {
                // Spring's MessageHeaders offers no put, so the backing headers field is read
                // reflectively and the value is stored in it as a String.
                Object headersObj = ReflectionUtility.getField(messageHeadersObj,
                        SpringIntegrationConstants.HEADERS);

                if (null == headersObj)
                {
                    logger.debug("Cannot propagate transaction context as headers map is null");
                    return;
                }

                ReflectionUtility.invokeMethod(headersObj, SpringIntegrationConstants.PUT_METHOD, Types.OBJECT_OBJECT_CLASS_ARRAY, new Object[]{"singularityheader", transactionHeader});
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Outgoing correlation header = " + transactionHeader);
            }
        }
        catch (Throwable e)
        {
            logger.error("Error propagating header [" + transactionHeader + "]", e);
        }
    }

    /**
     * Empty: this interceptor writes no trace context headers, although SpringIntegrationHelper
     * can read traceparent and tracestate.
     */
    @Override
    protected void propagateTraceContext(final Object invokedObject,
                                               final Object[] paramValues,
                                               final Throwable thrownException,
                                               final Object returnValue,
                                               final TraceContext traceContext)
    {
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(final CurrentExitCall currentExitCall,
                                                    final Object invokedObject,
                                                    final String className,
                                                    final String methodName,
                                                    final Object[] paramValues,
                                                    final Throwable thrownException,
                                                    final Object returnValue,
                                                    final SnapshotExitCall exitCallDetail)
    {
        // Both the detail string and the exit point name are the component name set by the backend
        // resolver, and the cast relies on createCurrentExitCall having built a SpringExitCall.
        SpringExitCall springExitCall = (SpringExitCall) currentExitCall;
        exitCallDetail.setDetailString(springExitCall.getExitName());
        exitCallDetail.setExitPointName(springExitCall.getExitName());
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        // Matches the resolver's CUSTOM type and its exit-point-type meta property.
        return TransactionExitPointType.CUSTOM;
    }
}
