/*
 * Enum-singleton factory: get() builds a new DefaultTranformationInfoCache on every call, while
 * create() always returns the one INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import dagger.internal.Factory;

public enum DefaultTranformationInfoCache_Factory implements Factory<DefaultTranformationInfoCache> {
  INSTANCE;

  @Override
  public DefaultTranformationInfoCache get() {  
    return new DefaultTranformationInfoCache();
  }

  public static Factory<DefaultTranformationInfoCache> create() {  
    return INSTANCE;
  }
}
