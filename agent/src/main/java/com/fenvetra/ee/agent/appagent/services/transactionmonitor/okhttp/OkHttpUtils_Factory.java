/*
 * Stateless factory for OkHttpUtils; its single INSTANCE returns a new OkHttpUtils on every get
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import dagger.internal.Factory;

public enum OkHttpUtils_Factory implements Factory<OkHttpUtils> {
  INSTANCE;

  @Override
  public OkHttpUtils get() {  
    return new OkHttpUtils();
  }

  public static Factory<OkHttpUtils> create() {  
    return INSTANCE;
  }
}
