/*
 * Single-constant enum Factory: get builds a new InlineTemplateManager on each call, and create
 * returns the shared INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.inline.template;

import dagger.internal.Factory;

public enum InlineTemplateManager_Factory implements Factory<InlineTemplateManager> {
  INSTANCE;

  @Override public InlineTemplateManager get() {  
    return new InlineTemplateManager();
  }

  

  public static Factory<InlineTemplateManager> create() {  
    return INSTANCE;
  }
}
