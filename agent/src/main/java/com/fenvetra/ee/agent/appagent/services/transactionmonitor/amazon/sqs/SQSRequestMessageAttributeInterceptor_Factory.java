/*
 * Dagger Factory that supplies SQSRequestMessageAttributeInterceptor. It builds the interceptor
 * with its no-argument constructor and then runs the stored members injector over it, so field and
 * method injection happen after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class SQSRequestMessageAttributeInterceptor_Factory implements Factory<SQSRequestMessageAttributeInterceptor> {
  private final MembersInjector<SQSRequestMessageAttributeInterceptor> sQSRequestMessageAttributeInterceptorMembersInjector;

  /**
   * The assert checks the injector only when the JVM runs with assertions enabled (-ea); otherwise
   * a null injector is accepted and stored here.
   */
  public SQSRequestMessageAttributeInterceptor_Factory(MembersInjector<SQSRequestMessageAttributeInterceptor> sQSRequestMessageAttributeInterceptorMembersInjector) {  
    assert sQSRequestMessageAttributeInterceptorMembersInjector != null;
    this.sQSRequestMessageAttributeInterceptorMembersInjector = sQSRequestMessageAttributeInterceptorMembersInjector;
  }

  @Override
  public SQSRequestMessageAttributeInterceptor get() {  
    // Each call builds a fresh interceptor, because this factory keeps no cached instance.
    return MembersInjectors.injectMembers(sQSRequestMessageAttributeInterceptorMembersInjector, new SQSRequestMessageAttributeInterceptor());
  }

  public static Factory<SQSRequestMessageAttributeInterceptor> create(MembersInjector<SQSRequestMessageAttributeInterceptor> sQSRequestMessageAttributeInterceptorMembersInjector) {  
    return new SQSRequestMessageAttributeInterceptor_Factory(sQSRequestMessageAttributeInterceptorMembersInjector);
  }
}
