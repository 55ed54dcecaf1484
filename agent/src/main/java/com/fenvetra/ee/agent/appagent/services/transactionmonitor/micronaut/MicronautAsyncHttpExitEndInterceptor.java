/*
 * Finishes asynchronous HTTP exit calls made through Micronaut by tying the intercepted call back
 * to the correlation data recorded for its Netty channel. getPayload takes the first argument as a
 * channel handler context and reflectively calls its channel() getter. createCurrentExitCall uses
 * that channel to look up AsyncExitCorrelationInfo through txMonitor. It accepts the lookup only
 * when the correlation context is an HTTPHost, then has AsyncExitPointUtil build the HTTP exit
 * call. Any missing argument, null value or failed lookup returns null instead of throwing. The
 * ADD registration info is read once from the registry at construction and reused for every
 * transformation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautAsyncHttpExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.MicronautAsyncHttpExitEndInterceptor.ordinal();
    private static final String NAME = "MicronautAsyncHttpExitEndInterceptor";
    private static final String DESC = "netty." + NAME;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautAsyncHttpExitEndInterceptor");

    /**
     * Captured once in the constructor, so later changes to the registry's Micronaut entry are not
     * seen by this instance.
     */
    private final ADDRegistrationInfo micronautADDRegistrationInfo;

    @Inject
    public MicronautAsyncHttpExitEndInterceptor(
            final AFTEPConstructorArgs args,
            final AsyncExitADDRegistrar exitADDRegistrar,
            final AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            final SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.micronautADDRegistrationInfo = asyncExitADDRegInfoRegistry.getMicronautADDInfo();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(final int transformationId) {
        // The transformationId is ignored; every transformation shares the same Micronaut
        // registration info.
        return micronautADDRegistrationInfo;
    }

    @Override
    protected Object getPayload(
            final Object invokedObject,
            final Object[] paramValues,
            final Object returnValue,
            final int transformationId) {
        // Only index 0 is used, and it is expected to be the channel handler context.
        if (paramValues != null && paramValues.length >= 1) {
            Object channelContext = paramValues[0];
            // Returns early so the reflective getter is never called on null.
            if (channelContext == null) {
                logger.debug("Channel context object is null");
                return null;
            }
            final Object channel;
            try {
                // Reflectively calls the no-argument method named by
                // MicronautConstants.GET_CHANNEL_METHOD_NAME ("channel") on the context object.
                channel = ReflectionUtility.invokeSimpleGetter(channelContext, MicronautConstants.GET_CHANNEL_METHOD_NAME);
            } catch (final ReflectionException e) {
                // Logged at error level only when e.isCached() is false, so failures the exception
                // reports as cached return null without logging.
                if (!e.isCached()) {
                    logger.error(
                            "Failed to get channel from channel context object " + channelContext,
                            e);
                }
                return null;
            }

            return channel;
        } else {
            logger.debug("Failed to get channel object because there is no channel parameter");
            return null;
        }
    }

    @Override
    protected String getSnapshotDetailString(final CurrentExitCall currentExitCall) {
        // The cast throws ClassCastException if a CurrentExitCall that is not an
        // HTTPCurrentExitCall reaches this method.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        // The host's display URL is passed through the scrubber before it is used as the snapshot
        // detail string.
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(
            final IBTContext btContext,
            final AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final int transformationId) {

        if (paramValues != null && paramValues.length >= 1) {
            // Reuses getPayload to turn the channel handler context into the channel; the null
            // return value and the transformationId have no effect on what getPayload returns.
            Object channel = getPayload(invokedObject, paramValues, null, transformationId);
            if (channel == null) {
                logger.debug("Failed to create exit call because channel object is null");
                return null;
            }
            // The correlation lookup is keyed by the channel object itself, so a channel with no
            // recorded async exit correlation yields null here.
            AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(channel);
            if (correlationInfo == null) {
                // The debug check avoids building the concatenated message when debug logging is
                // off.
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to create exit call because async correlation info for channel " + channel
                            + " is null");
                }
                return null;
            }
            final Object context = correlationInfo.getContext();
            // instanceof is also false for a null context, so a null context takes this branch as
            // well.
            if (!(context instanceof HTTPHost)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Context from correlation info " + correlationInfo + " is " + context);
                }
                return null;
            }
            HTTPHost httpHost = (HTTPHost) context;
            // The HTTPHost and the full correlation info are both passed on, so the exit call is
            // built from the data stored for that channel.
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        } else {
            logger.debug("Failed to create exit call because there is no channel object");
            return null;
        }
    }

    @Override
    protected IFastBackendResolver getBackendResolver(
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final Throwable thrownException,
            final Object returnValue,
            final IRequestDataStore context,
            final CurrentExitCall exitCall) {
        // Every argument is ignored; all exit calls resolve through the shared HTTPBackendResolver
        // instance.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

}
