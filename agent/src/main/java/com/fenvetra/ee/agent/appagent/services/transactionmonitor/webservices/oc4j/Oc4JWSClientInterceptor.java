/*
 * Exit point interceptor for Oc4J web service client calls, built on
 * AWebServiceExitPointInterceptor. Each intercepted call's target and arguments are wrapped in an
 * Oc4JWSInvokeInfo, and backend resolution is always handed to the single injected
 * Oc4JWSBackendResolver. The constructor passes the base class's txMonitor to that resolver, which
 * requires super(args) to have run first, as Java already guarantees.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit point interceptor for Oc4J web service client calls.
 */
@Singleton public class Oc4JWSClientInterceptor extends AWebServiceExitPointInterceptor
{

  private static final String NAME = "com.fenvetra.Oc4JWSClientInterceptor";
  private static final String DESCRIPTION = "exit.wc4j.ws.Client";
  
  private static final int ID = FastInterceptorClassRegistry.Id.Oc4JWSClientInterceptor.ordinal();
  
  private final Oc4JWSBackendResolver oc4JWSBackendResolver;

  @Inject
  public Oc4JWSClientInterceptor(AFTEPConstructorArgs args, Oc4JWSBackendResolver oc4JWSBackendResolver)
  {
    super(args);
    // The resolver receives the transaction monitor here, at construction, before any exit call
    // can ask it to resolve a backend.
    oc4JWSBackendResolver.setTransactionMonitor(txMonitor);
    this.oc4JWSBackendResolver = oc4JWSBackendResolver;
  }

  @Override
  protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject,
                                                             String clazz,
                                                             String method,
                                                             Object[] params)
  {
    // The invoke info reads paramValues[0] as the service URL String and paramValues[1] as the
    // call state. The intercepted method must therefore pass at least two arguments, with the
    // first one a String.
    return new Oc4JWSInvokeInfo(invokedObject, params);
  }

  @Override
  protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    Throwable thrownException,
                                                    Object returnValue,
                                                    IRequestDataStore context,
                                                    CurrentExitCall exitCall)
  {
    // The same resolver instance is returned for every call, whatever the arguments, the context
    // or the exit call.
    return oc4JWSBackendResolver;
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
    return DESCRIPTION;
  }
}
