/*
 * Supplies JAXWSRIBackEndResolver objects to the injection graph. get builds a new resolver with
 * the no-argument constructor, then passes it through the held members injector, so any field or
 * method injection runs before the object is returned. create is a static shorthand for the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class JAXWSRIBackEndResolver_Factory implements Factory<JAXWSRIBackEndResolver> {
  private final MembersInjector<JAXWSRIBackEndResolver> jAXWSRIBackEndResolverMembersInjector;

  public JAXWSRIBackEndResolver_Factory(
      MembersInjector<JAXWSRIBackEndResolver> jAXWSRIBackEndResolverMembersInjector) {
    // The null check runs only when the JVM has assertions enabled; otherwise a null injector is
    // stored and fails later in get.
    assert jAXWSRIBackEndResolverMembersInjector != null;
    this.jAXWSRIBackEndResolverMembersInjector = jAXWSRIBackEndResolverMembersInjector;
  }

  @Override
  public JAXWSRIBackEndResolver get() {
    return MembersInjectors.injectMembers(
        jAXWSRIBackEndResolverMembersInjector, new JAXWSRIBackEndResolver());
  }

  public static Factory<JAXWSRIBackEndResolver> create(
      MembersInjector<JAXWSRIBackEndResolver> jAXWSRIBackEndResolverMembersInjector) {
    return new JAXWSRIBackEndResolver_Factory(jAXWSRIBackEndResolverMembersInjector);
  }
}
