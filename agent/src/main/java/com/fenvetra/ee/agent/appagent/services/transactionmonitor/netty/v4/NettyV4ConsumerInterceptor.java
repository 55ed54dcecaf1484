/*
 * Decides, for each Netty 4 entry point with an in-process consumer activity, whether the
 * superclass should start consumer tracking. onMethodBeginTracked returns null, starting nothing,
 * when Netty is disabled, when the call fails the instrumentation point's validator config, or
 * when the current thread already has a transaction. In that last case it may still remove the
 * payload's correlation entry from the transaction monitor. onMethodEndTracked forwards to the
 * superclass only when it receives a non-null state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
	/**
	 * Used as written in the three names below, for example LOGGER_NAME becomes
	 * "com.fenvetra.tm.netty.v4.NettyV4ConsumerIntercetor".
	 */
	private static final String INTERCEPTOR = "NettyV4ConsumerIntercetor";
	private static final String NAME = "com.fenvetra." + INTERCEPTOR;
	private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
	/**
	 * Taken from the constant's position in the registry enum, so reordering that enum changes the
	 * id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ConsumerInterceptor.ordinal();
	private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;

	private final TransactionMonitor transactionMonitor;
	private final NettyConfiguration nettyConfiguration;
	private final ThreadLocalManager threadLocalManager;

    @Inject
    public NettyV4ConsumerInterceptor(
            Lazy<TransactionMonitoringService> transactionMonitoringServiceProvider,
            AsyncCorrelationADDRepository asyncCorrelationADDRepository,
            ATEPConstructorArgs args,
            NettyConfiguration nettyConfiguration,
            ThreadLocalManager threadLocalManager

    ) {
        super(transactionMonitoringServiceProvider, asyncCorrelationADDRepository);
        this.transactionMonitor = args.getTransactionMonitor();
        this.nettyConfiguration = nettyConfiguration;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int instrumentationPointId) {
        // The null returned here reaches onMethodEndTracked as its state, which makes end handling
        // a no-op for this call.
        if (!nettyConfiguration.isEnabled()) {
            logger.debug("Returning as Netty configuration is disabled");
            return null;
        }

        // The activity context supplies both the validator config checked next and the payload
        // settings used in the current-transaction branch.
        CustomActivityContext activityContext = this.getCustomActivityContext(instrumentationPointId);
        if (!CustomActivityUtil.isValid(
                activityContext.getInstrumentationPointValidatorConfig(),
                invokedObject, className, methodName, params, null, null
        )) {
            logger.trace("Returning as instrumentation point does not match validator config.");
            return null;
        }

        // With a transaction already on this thread the superclass is never called, but the
        // payload is still extracted so its correlation entry can be dropped.
        if(threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction() != null) {
            final Object payload = this.extractPayload(activityContext, invokedObject, className, methodName, params, instrumentationPointId);
            // Removal needs both a found payload and an activity configured to consume payloads on
            // lookup; otherwise the correlation entry stays with the transaction monitor.
            if (payload != null && activityContext.shouldConsumePayloadOnLookup()) {
                transactionMonitor.removeInstanceForCorrelationInfo(payload);
            }
            return null;
        }
        // Reached only when the thread has no current transaction; the superclass result is the
        // state that onMethodEndTracked later receives.
        return super.onMethodBeginTracked(invokedObject, className, methodName, params, instrumentationPointId);
    }


	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className,
			String methodName, Object[] methodArgs, Throwable thrownException,
			Object returnObject, int instrumentationPointId) {

		// Every early return in onMethodBeginTracked yields null, so this skips end handling both
		// for those calls and for any call where the superclass itself returned null.
		if (state == null) {
			logger.trace("Returning as state is null.");
			return;
		}

		super.onMethodEndTracked(state, invokedObject, className, methodName, methodArgs, thrownException, returnObject, instrumentationPointId);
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

	@Override
	public String getLoggerName() {
		return LOGGER_NAME;
	}
}
