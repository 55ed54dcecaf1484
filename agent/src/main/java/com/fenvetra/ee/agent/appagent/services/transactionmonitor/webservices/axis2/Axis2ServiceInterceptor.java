/*
 * Acts as the entry-point interceptor for the Axis2 message receivers that Axis2RuleApplier
 * targets. It overrides two header-reading hooks of its webservice base class. Each hook acts only
 * when the monitor has no current transaction on the thread, and it reads headers from the first
 * intercepted argument through Axis2CorrelationUtil. A correlation header is set up with
 * self-cleanup, and a traceparent header together with its tracestate becomes the trace context.
 * The class is a singleton, so its one Axis2PayLoadGenerator is shared by every intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axis2ServiceInterceptor extends AWebserviceEntryPointInterceptor {
  /**
   * Taken from the enum constant's position, so reordering FastInterceptorClassRegistry.Id changes
   * this value.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.Axis2ServiceInterceptor.ordinal();
  private static final String NAME = "com.fenvetra.Axis2ServiceInterceptor";
  private static final String DESCRIPTION = "entry.webservice.axis2.Service";
  private final Axis2PayLoadGenerator payLoadGenerator;

  private final ITransactionMonitor txMonitor;

  @Inject
  public Axis2ServiceInterceptor(ATEPConstructorArgs args) {
    super(args);
    this.txMonitor = args.getTransactionMonitor();
    this.payLoadGenerator = new Axis2PayLoadGenerator();
  }

  /**
   * <p>The first parameter to the receive call must be the MessageContext
   */
  @Override
  protected void readCorrelationHeader(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues) {

    // If a transaction is already current, for example from an earlier intercepted call on the
    // same thread, the header is ignored so the existing transaction is left untouched.
    ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
    if (context == null) {

      // Requires at least one argument; an empty array throws ArrayIndexOutOfBoundsException here.
      // Unlike the trace-context hook, this one passes a null first argument on to the utility.
      Object param = paramValues[0];
      String hdr = getCorrelationHeader(param);

      if (hdr != null) {
        txMonitor.setUpCorrelationSelfCleanup(hdr);
      }
    }
  }

  @Override
  protected void readTraceContextHeader(IBTContext btContext,
                                        Object invokedObject,
                                        String className,
                                        String methodName,
                                        Object[] paramValues) {
    // The same guard as the correlation hook: trace context is only taken up when no transaction
    // is running yet.
    ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
    if (context != null) {
      return;
    }

    Object messageContextObject = paramValues[0];
    if (messageContextObject == null) {
      return;
    }

    // traceparent is required. Without it nothing is set up, even if tracestate is present.
    String traceparentValue = getTraceparentHeader(messageContextObject);
    if (traceparentValue == null) {
      return;
    }

    // tracestate is optional and is passed on unchanged, possibly as null.
    String tracestateValue = getTracestateHeader(messageContextObject);
    txMonitor.setUpTraceContext(traceparentValue, tracestateValue);
  }


  private String getCorrelationHeader(Object param) {
    return Axis2CorrelationUtil.readCorrelationHeaderFromMessageContext(param);
  }

  private String getTraceparentHeader(Object param) {
    return Axis2CorrelationUtil.readTraceparentHeaderFromMessageContext(param);
  }

  private String getTracestateHeader(Object param) {
    return Axis2CorrelationUtil.readTracestateHeaderFromMessageContext(param);
  }

  public int getInterceptorId() {
    return ID;
  }

  /**
   * Hands the base class the shared generator that builds the SOAP payload for this interceptor.
   */
  @Override
  protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
    return payLoadGenerator;
  }

  @Override
  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

}
