/*
 * Starts business transactions where a Spring Integration message handler is entered, using
 * headers read from the intercepted call's parameters. onMethodBeginTracked first sets up an
 * incoming trace context when propagation is enabled, then reads a correlation header. With a
 * header and no running transaction, it sets up correlation, delegates to the base entry-point
 * logic and merges the two results. Without a header, it delegates only when Spring Integration
 * entry detection is enabled and no transaction is running. The acceptor and the detection flag
 * handed to the base class both come from the injected transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A MessageHandler entry point interceptor.
 */
@Singleton
public class SpringIntegrationMessageHandlerEntryInterceptor extends APOJOEntryPointInterceptor
{
    private static final String NAME = "com.fenvetra.SpringIntegrationMessageHandlerEntryInterceptor";
    private static final String DESC = "entry.spring.MessageHandlerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationMessageHandlerEntryInterceptor.ordinal();

    /**
     * Built once from txMonitor at construction and handed to the base class through
     * getTransactionAcceptor.
     */
    private final ITransactionAcceptor txAcceptor;
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SpringIntegrationMessageHandlerEntryInterceptor(ATEPConstructorArgs args)
    {
    	super(args);
        this.txMonitor = args.getTransactionMonitor();
        this.txAcceptor= new SpringIntegrationTransactionAcceptor(txMonitor);
    	this.traceContextConfiguration = args.getTraceContextConfiguration();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        try
        {
            if (traceContextConfiguration.isPropagationEnabled())
            {
                String traceparentHeader = SpringIntegrationHelper.readTraceparentHeaderFromParameter(paramValues);
                // tracestate is read and applied only when a traceparent is present; a tracestate
                // on its own is ignored.
                if (traceparentHeader != null)
                {
                    String tracestateHeader = SpringIntegrationHelper.readTracestateHeaderFromParameter(paramValues);
                    txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }

            String header = SpringIntegrationHelper.readCorrelationHeaderFromParameter(paramValues);
            logger.debugParams("Header read = {}", header);
            if (header != null)
            {
                // An incoming header never starts a nested transaction: when one is already
                // running, the method returns null and leaves that transaction as it is.
                if (txMonitor.getCurrentTransaction() == null)
                {
                    // The flag from correlation setup is merged into the state the base class
                    // returns, so the returned state carries both.
                    boolean ownsCRC = txMonitor.setUpCorrelation(header);
                    return InterceptorStateUtils.mergeStatus(
                        super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCRC);
                }
                return null;
            }
            else if (!txMonitor.isSpringIntegrationEntryPointDetectionEnabled()
                    || txMonitor.getCurrentTransaction() != null)
            {
                // No header: nothing starts when Spring Integration entry detection is off or a
                // transaction is already running. The detection flag is tested only in this
                // branch; the header branch above does not check it here.
                return null;
            }
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
        catch (Throwable e)
        {
            // Any Throwable is logged and null is returned, so nothing propagates into the
            // intercepted handler call.
            logger.error("Error - ", e);
        }
        return null;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor()
    {
        return txAcceptor;
    }

    @Override
    protected boolean isTransactionDetectionEnabled()
    {
        return this.txMonitor.isSpringIntegrationEntryPointDetectionEnabled();
    }

    @Override
    public int getPriority()
    {
        return super.getPriority() +1;
    }

	@Override
	public String getLoggerName() {
        return "com.fenvetra.tm.springintegration.SpringIntegrationMessageHandlerEntryInterceptor";
	}
}
