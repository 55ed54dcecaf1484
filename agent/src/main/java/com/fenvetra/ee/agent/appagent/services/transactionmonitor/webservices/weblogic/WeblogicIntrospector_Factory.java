/*
 * Singleton-enum Dagger factory: create always returns INSTANCE, but each get call builds a new
 * WeblogicIntrospector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic;

import dagger.internal.Factory;

public enum WeblogicIntrospector_Factory implements Factory<WeblogicIntrospector> {
  INSTANCE;

  @Override
  public WeblogicIntrospector get() {    
    return new WeblogicIntrospector();
  }

  public static Factory<WeblogicIntrospector> create() {
    return INSTANCE;
  }
}
