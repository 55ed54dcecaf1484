/*
 * Builds an IbmBpmConstructorArgs out of thirteen interceptor instances, each taken from its own
 * javax.inject Provider. The providers are captured once, when the factory is constructed, either
 * directly or through the static create method. Each get() call then asks every provider for a
 * value and passes the values positionally to the IbmBpmConstructorArgs constructor. Whether the
 * interceptors are shared or fresh on each call therefore depends entirely on the providers
 * supplied. The parameter order in the constructor, create and get must stay aligned with each
 * other and with IbmBpmConstructorArgs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachReqResHolderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceActivityHolderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartProducerInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IbmBpmConstructorArgs_Factory implements Factory<IbmBpmConstructorArgs> {
  /**
   * Each provider is final and is held for the factory's whole lifetime. It is not called until
   * get() runs, so building the factory itself creates no interceptors.
   */
  private final Provider<IbmBpmUserTaskStartEntryInterceptor>
      ibmBpmUserTaskStartEntryInterceptorProvider;

  private final Provider<IbmBpmUserTaskEndEntryInterceptor>
      ibmBpmUserTaskEndEntryInterceptorProvider;

  private final Provider<IbmBpmUserTaskServiceMarkerInterceptor>
      ibmBpmUserTaskServiceMarkerInterceptorProvider;

  private final Provider<IbmBpmUserTaskServiceActivityHolderInterceptor>
      ibmBpmUserTaskServiceActivityHolderInterceptorProvider;

  private final Provider<IbmBpmUserTaskServiceEntryInterceptor>
      ibmBpmUserTaskServiceEntryInterceptorProvider;

  private final Provider<IbmBpmUserTaskCoachReqResHolderInterceptor>
      ibmBpmUserTaskCoachReqResHolderInterceptorProvider;

  private final Provider<IbmBpmUserTaskCoachEntryInterceptor>
      ibmBpmUserTaskCoachEntryInterceptorProvider;

  /**
   * This is the only interceptor of the thirteen imported from the pojo package; all the others
   * come from the rest package.
   */
  private final Provider<IbmBpmSystemTaskEntryInterceptor> ibmBpmSystemTaskEntryInterceptorProvider;

  private final Provider<IbmBpmUserTaskStartProducerInterceptor>
      ibmBpmUserTaskStartProducerInterceptorProvider;

  private final Provider<IbmBpmUserTaskServiceProducerInterceptor>
      ibmBpmUserTaskServiceProducerInterceptorProvider;

  private final Provider<IbmBpmUserTaskServiceConsumerInterceptor>
      ibmBpmUserTaskServiceConsumerInterceptorProvider;

  private final Provider<IbmBpmUserTaskCoachConsumerInterceptor>
      ibmBpmUserTaskCoachConsumerInterceptorProvider;

  private final Provider<IbmBpmUserTaskEndConsumerInterceptor>
      ibmBpmUserTaskEndConsumerInterceptorProvider;

  /**
   * Every parameter has a distinct type argument, so passing two providers in swapped order fails
   * to compile rather than silently wiring the wrong interceptor. The constructor only stores the
   * providers and does no other work.
   */
  public IbmBpmConstructorArgs_Factory(
      Provider<IbmBpmUserTaskStartEntryInterceptor> ibmBpmUserTaskStartEntryInterceptorProvider,
      Provider<IbmBpmUserTaskEndEntryInterceptor> ibmBpmUserTaskEndEntryInterceptorProvider,
      Provider<IbmBpmUserTaskServiceMarkerInterceptor>
          ibmBpmUserTaskServiceMarkerInterceptorProvider,
      Provider<IbmBpmUserTaskServiceActivityHolderInterceptor>
          ibmBpmUserTaskServiceActivityHolderInterceptorProvider,
      Provider<IbmBpmUserTaskServiceEntryInterceptor>
          ibmBpmUserTaskServiceEntryInterceptorProvider,
      Provider<IbmBpmUserTaskCoachReqResHolderInterceptor>
          ibmBpmUserTaskCoachReqResHolderInterceptorProvider,
      Provider<IbmBpmUserTaskCoachEntryInterceptor> ibmBpmUserTaskCoachEntryInterceptorProvider,
      Provider<IbmBpmSystemTaskEntryInterceptor> ibmBpmSystemTaskEntryInterceptorProvider,
      Provider<IbmBpmUserTaskStartProducerInterceptor>
          ibmBpmUserTaskStartProducerInterceptorProvider,
      Provider<IbmBpmUserTaskServiceProducerInterceptor>
          ibmBpmUserTaskServiceProducerInterceptorProvider,
      Provider<IbmBpmUserTaskServiceConsumerInterceptor>
          ibmBpmUserTaskServiceConsumerInterceptorProvider,
      Provider<IbmBpmUserTaskCoachConsumerInterceptor> ibmBpmUserTaskCoachConsumerInterceptorProvider,
      Provider<IbmBpmUserTaskEndConsumerInterceptor> ibmBpmUserTaskEndConsumerInterceptorProvider) {
    // These asserts run only when the JVM has assertions enabled. Without them a null provider is
    // stored anyway, and the failure surfaces later as a NullPointerException inside get(). Each
    // field follows the same pattern: check first, then assign.
    assert ibmBpmUserTaskStartEntryInterceptorProvider != null;
    this.ibmBpmUserTaskStartEntryInterceptorProvider = ibmBpmUserTaskStartEntryInterceptorProvider;
    assert ibmBpmUserTaskEndEntryInterceptorProvider != null;
    this.ibmBpmUserTaskEndEntryInterceptorProvider = ibmBpmUserTaskEndEntryInterceptorProvider;
    assert ibmBpmUserTaskServiceMarkerInterceptorProvider != null;
    this.ibmBpmUserTaskServiceMarkerInterceptorProvider =
        ibmBpmUserTaskServiceMarkerInterceptorProvider;
    assert ibmBpmUserTaskServiceActivityHolderInterceptorProvider != null;
    this.ibmBpmUserTaskServiceActivityHolderInterceptorProvider =
        ibmBpmUserTaskServiceActivityHolderInterceptorProvider;
    assert ibmBpmUserTaskServiceEntryInterceptorProvider != null;
    this.ibmBpmUserTaskServiceEntryInterceptorProvider =
        ibmBpmUserTaskServiceEntryInterceptorProvider;
    assert ibmBpmUserTaskCoachReqResHolderInterceptorProvider != null;
    this.ibmBpmUserTaskCoachReqResHolderInterceptorProvider =
        ibmBpmUserTaskCoachReqResHolderInterceptorProvider;
    assert ibmBpmUserTaskCoachEntryInterceptorProvider != null;
    this.ibmBpmUserTaskCoachEntryInterceptorProvider = ibmBpmUserTaskCoachEntryInterceptorProvider;
    // The system-task provider sits between the coach-entry and start-producer providers here.
    // Keep the same position in get() and create when adding or moving providers.
    assert ibmBpmSystemTaskEntryInterceptorProvider != null;
    this.ibmBpmSystemTaskEntryInterceptorProvider = ibmBpmSystemTaskEntryInterceptorProvider;
    assert ibmBpmUserTaskStartProducerInterceptorProvider != null;
    this.ibmBpmUserTaskStartProducerInterceptorProvider =
        ibmBpmUserTaskStartProducerInterceptorProvider;
    assert ibmBpmUserTaskServiceProducerInterceptorProvider != null;
    this.ibmBpmUserTaskServiceProducerInterceptorProvider =
        ibmBpmUserTaskServiceProducerInterceptorProvider;
    assert ibmBpmUserTaskServiceConsumerInterceptorProvider != null;
    this.ibmBpmUserTaskServiceConsumerInterceptorProvider =
        ibmBpmUserTaskServiceConsumerInterceptorProvider;
    assert ibmBpmUserTaskCoachConsumerInterceptorProvider != null;
    this.ibmBpmUserTaskCoachConsumerInterceptorProvider =
        ibmBpmUserTaskCoachConsumerInterceptorProvider;
    assert ibmBpmUserTaskEndConsumerInterceptorProvider != null;
    this.ibmBpmUserTaskEndConsumerInterceptorProvider =
        ibmBpmUserTaskEndConsumerInterceptorProvider;
  }

  /**
   * There is no caching at this level, so each call produces a new IbmBpmConstructorArgs. Calling
   * get() twice yields two argument objects, even if the providers hand back the same
   * interceptors.
   */
  @Override
  public IbmBpmConstructorArgs get() {
    // Java evaluates these arguments left to right, so the providers are asked in exactly this
    // order. If one throws, the providers after it are not called and no IbmBpmConstructorArgs is
    // created.
    return new IbmBpmConstructorArgs(
        ibmBpmUserTaskStartEntryInterceptorProvider.get(),
        ibmBpmUserTaskEndEntryInterceptorProvider.get(),
        ibmBpmUserTaskServiceMarkerInterceptorProvider.get(),
        ibmBpmUserTaskServiceActivityHolderInterceptorProvider.get(),
        ibmBpmUserTaskServiceEntryInterceptorProvider.get(),
        ibmBpmUserTaskCoachReqResHolderInterceptorProvider.get(),
        ibmBpmUserTaskCoachEntryInterceptorProvider.get(),
        ibmBpmSystemTaskEntryInterceptorProvider.get(),
        ibmBpmUserTaskStartProducerInterceptorProvider.get(),
        ibmBpmUserTaskServiceProducerInterceptorProvider.get(),
        ibmBpmUserTaskServiceConsumerInterceptorProvider.get(),
        ibmBpmUserTaskCoachConsumerInterceptorProvider.get(),
        ibmBpmUserTaskEndConsumerInterceptorProvider.get());
  }

  /**
   * Static entry point returning the Factory interface type, so callers depend only on get() and
   * not on this concrete class. It takes the same thirteen providers, in the same order, as the
   * constructor.
   */
  public static Factory<IbmBpmConstructorArgs> create(
      Provider<IbmBpmUserTaskStartEntryInterceptor> ibmBpmUserTaskStartEntryInterceptorProvider,
      Provider<IbmBpmUserTaskEndEntryInterceptor> ibmBpmUserTaskEndEntryInterceptorProvider,
      Provider<IbmBpmUserTaskServiceMarkerInterceptor>
          ibmBpmUserTaskServiceMarkerInterceptorProvider,
      Provider<IbmBpmUserTaskServiceActivityHolderInterceptor>
          ibmBpmUserTaskServiceActivityHolderInterceptorProvider,
      Provider<IbmBpmUserTaskServiceEntryInterceptor>
          ibmBpmUserTaskServiceEntryInterceptorProvider,
      Provider<IbmBpmUserTaskCoachReqResHolderInterceptor>
          ibmBpmUserTaskCoachReqResHolderInterceptorProvider,
      Provider<IbmBpmUserTaskCoachEntryInterceptor> ibmBpmUserTaskCoachEntryInterceptorProvider,
      Provider<IbmBpmSystemTaskEntryInterceptor> ibmBpmSystemTaskEntryInterceptorProvider,
      Provider<IbmBpmUserTaskStartProducerInterceptor>
          ibmBpmUserTaskStartProducerInterceptorProvider,
      Provider<IbmBpmUserTaskServiceProducerInterceptor>
          ibmBpmUserTaskServiceProducerInterceptorProvider,
      Provider<IbmBpmUserTaskServiceConsumerInterceptor>
          ibmBpmUserTaskServiceConsumerInterceptorProvider,
      Provider<IbmBpmUserTaskCoachConsumerInterceptor> ibmBpmUserTaskCoachConsumerInterceptorProvider,
      Provider<IbmBpmUserTaskEndConsumerInterceptor> ibmBpmUserTaskEndConsumerInterceptorProvider) {
    // The providers are passed through unchanged and in the same order. Any null check happens
    // only through the constructor's asserts.
    return new IbmBpmConstructorArgs_Factory(
        ibmBpmUserTaskStartEntryInterceptorProvider,
        ibmBpmUserTaskEndEntryInterceptorProvider,
        ibmBpmUserTaskServiceMarkerInterceptorProvider,
        ibmBpmUserTaskServiceActivityHolderInterceptorProvider,
        ibmBpmUserTaskServiceEntryInterceptorProvider,
        ibmBpmUserTaskCoachReqResHolderInterceptorProvider,
        ibmBpmUserTaskCoachEntryInterceptorProvider,
        ibmBpmSystemTaskEntryInterceptorProvider,
        ibmBpmUserTaskStartProducerInterceptorProvider,
        ibmBpmUserTaskServiceProducerInterceptorProvider,
        ibmBpmUserTaskServiceConsumerInterceptorProvider,
        ibmBpmUserTaskCoachConsumerInterceptorProvider,
        ibmBpmUserTaskEndConsumerInterceptorProvider);
  }
}
