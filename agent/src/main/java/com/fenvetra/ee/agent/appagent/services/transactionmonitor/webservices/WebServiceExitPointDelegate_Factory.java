/*
 * Builds WebServiceExitPointDelegate instances as a Dagger Factory. The constructor, or the static
 * create method, stores a members injector and one Provider for each resolver. Each call to get()
 * asks every provider for a resolver and passes them to the delegate constructor in the same
 * order. It then runs the members injector on the new object before returning it. No instance is
 * cached here, so every get() makes a new delegate and draws a fresh value from each provider.
 * Keeping a single instance, as the delegate's singleton mark asks, is left to whatever holds this
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WASJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireBackendResolver;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Holds only final references set at construction, so one factory can serve any number of get()
 * calls.
 */
public final class WebServiceExitPointDelegate_Factory implements
        Factory<WebServiceExitPointDelegate> {
  /**
   * Applied to the delegate after its constructor returns, covering any injection that the
   * constructor's parameters do not.
   */
  private final MembersInjector<WebServiceExitPointDelegate>
      webServiceExitPointDelegateMembersInjector;
  /**
   * One provider per delegate constructor parameter. None is asked for a value at construction
   * time, only inside get().
   */
  private final Provider<Axis2BackendResolver> axis2BackendResolverProvider;
  private final Provider<AxisBackendResolver> axisBackendResolverProvider;
  private final Provider<CXFBackendResolver> cxfBackendResolverProvider;
  private final Provider<GlueBackEndResolver> glueBackEndResolverProvider;
  private final Provider<JAXWSRIBackEndResolver> jaxwsriBackEndResolverProvider;
  private final Provider<Oc4JWSBackendResolver> oc4JWSBackendResolverProvider;
  private final Provider<SpringWebServiceBackendResolver>
      springWebServiceBackendResolverProvider;
  private final Provider<WASJAXRPCBackendResolver>
      wasjaxrpcBackendResolverProvider;
  private final Provider<WLSJAXRPCBackendResolver>
      wlsjaxrpcBackendResolverProvider;
  private final Provider<XFireBackendResolver> xFireBackendResolverProvider;
  private final Provider<GrpcBackendResolver> grpcBackendResolverProvider;

  /**
   * Parameters follow the delegate constructor's order, with the members injector placed first,
   * and every argument is required.
   */
  public WebServiceExitPointDelegate_Factory(
      MembersInjector<WebServiceExitPointDelegate>
          webServiceExitPointDelegateMembersInjector,
      Provider<Axis2BackendResolver> axis2BackendResolverProvider,
      Provider<AxisBackendResolver> axisBackendResolverProvider,
      Provider<CXFBackendResolver> cxfBackendResolverProvider,
      Provider<GlueBackEndResolver> glueBackEndResolverProvider,
      Provider<JAXWSRIBackEndResolver> jaxwsriBackEndResolverProvider,
      Provider<Oc4JWSBackendResolver> oc4JWSBackendResolverProvider,
      Provider<SpringWebServiceBackendResolver>
          springWebServiceBackendResolverProvider,
      Provider<WASJAXRPCBackendResolver> wasjaxrpcBackendResolverProvider,
      Provider<WLSJAXRPCBackendResolver> wlsjaxrpcBackendResolverProvider,
      Provider<XFireBackendResolver> xFireBackendResolverProvider,
      Provider<GrpcBackendResolver> grpcBackendResolverProvider) {
    // These null checks run only when the JVM has assertions enabled (-ea). Without that, a null
    // provider is stored, and the first get() fails with a NullPointerException instead.
    assert webServiceExitPointDelegateMembersInjector != null;
    this.webServiceExitPointDelegateMembersInjector =
        webServiceExitPointDelegateMembersInjector;
    assert axis2BackendResolverProvider != null;
    this.axis2BackendResolverProvider = axis2BackendResolverProvider;
    assert axisBackendResolverProvider != null;
    this.axisBackendResolverProvider = axisBackendResolverProvider;
    assert cxfBackendResolverProvider != null;
    this.cxfBackendResolverProvider = cxfBackendResolverProvider;
    assert glueBackEndResolverProvider != null;
    this.glueBackEndResolverProvider = glueBackEndResolverProvider;
    assert jaxwsriBackEndResolverProvider != null;
    this.jaxwsriBackEndResolverProvider = jaxwsriBackEndResolverProvider;
    assert oc4JWSBackendResolverProvider != null;
    this.oc4JWSBackendResolverProvider = oc4JWSBackendResolverProvider;
    assert springWebServiceBackendResolverProvider != null;
    this.springWebServiceBackendResolverProvider =
        springWebServiceBackendResolverProvider;
    assert wasjaxrpcBackendResolverProvider != null;
    this.wasjaxrpcBackendResolverProvider = wasjaxrpcBackendResolverProvider;
    assert wlsjaxrpcBackendResolverProvider != null;
    this.wlsjaxrpcBackendResolverProvider = wlsjaxrpcBackendResolverProvider;
    assert xFireBackendResolverProvider != null;
    this.xFireBackendResolverProvider = xFireBackendResolverProvider;
    assert grpcBackendResolverProvider != null;
    this.grpcBackendResolverProvider = grpcBackendResolverProvider;
  }

  @Override
  public WebServiceExitPointDelegate get() {
    // All eleven providers are called in parameter order before the constructor runs, and
    // injection then happens on the finished object. As a result, injected members are not yet set
    // while the constructor assigns its fields. The value returned is that injected instance.
    return MembersInjectors.injectMembers(
        webServiceExitPointDelegateMembersInjector,
        new WebServiceExitPointDelegate(
            axis2BackendResolverProvider.get(),
            axisBackendResolverProvider.get(),
            cxfBackendResolverProvider.get(),
            glueBackEndResolverProvider.get(),
            jaxwsriBackEndResolverProvider.get(),
            oc4JWSBackendResolverProvider.get(),
            springWebServiceBackendResolverProvider.get(),
            wasjaxrpcBackendResolverProvider.get(),
            wlsjaxrpcBackendResolverProvider.get(),
            xFireBackendResolverProvider.get(),
            grpcBackendResolverProvider.get()));
  }

  /**
   * Static shorthand for the constructor, taking the same parameters in the same order and adding
   * nothing else; it exposes the result only through the Factory interface.
   */
  public static Factory<WebServiceExitPointDelegate> create(
      MembersInjector<WebServiceExitPointDelegate>
          webServiceExitPointDelegateMembersInjector,
      Provider<Axis2BackendResolver> axis2BackendResolverProvider,
      Provider<AxisBackendResolver> axisBackendResolverProvider,
      Provider<CXFBackendResolver> cxfBackendResolverProvider,
      Provider<GlueBackEndResolver> glueBackEndResolverProvider,
      Provider<JAXWSRIBackEndResolver> jaxwsriBackEndResolverProvider,
      Provider<Oc4JWSBackendResolver> oc4JWSBackendResolverProvider,
      Provider<SpringWebServiceBackendResolver>
          springWebServiceBackendResolverProvider,
      Provider<WASJAXRPCBackendResolver> wasjaxrpcBackendResolverProvider,
      Provider<WLSJAXRPCBackendResolver> wlsjaxrpcBackendResolverProvider,
      Provider<XFireBackendResolver> xFireBackendResolverProvider,
      Provider<GrpcBackendResolver> grpcBackendResolverProvider) {
    return new WebServiceExitPointDelegate_Factory(
        webServiceExitPointDelegateMembersInjector,
        axis2BackendResolverProvider,
        axisBackendResolverProvider,
        cxfBackendResolverProvider,
        glueBackEndResolverProvider,
        jaxwsriBackEndResolverProvider,
        oc4JWSBackendResolverProvider,
        springWebServiceBackendResolverProvider,
        wasjaxrpcBackendResolverProvider,
        wlsjaxrpcBackendResolverProvider,
        xFireBackendResolverProvider,
        grpcBackendResolverProvider);
  }
}
