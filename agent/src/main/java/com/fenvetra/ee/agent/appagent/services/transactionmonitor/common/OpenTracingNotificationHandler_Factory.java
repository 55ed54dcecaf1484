/*
 * Dagger factory that builds OpenTracingNotificationHandler from providers of its two rule
 * appliers. get constructs a new handler on every call and asks each provider for its value at
 * that moment. The asserts reject null providers only when Java assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OpenTracingNotificationHandler_Factory implements Factory<OpenTracingNotificationHandler> {
  private final Provider<ScalaRuleApplier> scalaRuleApplierProvider;
  private final Provider<NingAsyncHttpRuleApplier> ningAsyncHttpRuleApplierProvider;

  public OpenTracingNotificationHandler_Factory(
      Provider<ScalaRuleApplier> scalaRuleApplierProvider,
      Provider<NingAsyncHttpRuleApplier> ningAsyncHttpRuleApplierProvider) {
    assert scalaRuleApplierProvider != null;
    this.scalaRuleApplierProvider = scalaRuleApplierProvider;
    assert ningAsyncHttpRuleApplierProvider != null;
    this.ningAsyncHttpRuleApplierProvider = ningAsyncHttpRuleApplierProvider;
  }

  @Override
  public OpenTracingNotificationHandler get() {
    return new OpenTracingNotificationHandler(
        scalaRuleApplierProvider.get(), ningAsyncHttpRuleApplierProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor but returns the result typed as the
   * Factory interface.
   */
  public static Factory<OpenTracingNotificationHandler> create(
      Provider<ScalaRuleApplier> scalaRuleApplierProvider,
      Provider<NingAsyncHttpRuleApplier> ningAsyncHttpRuleApplierProvider) {
    return new OpenTracingNotificationHandler_Factory(
        scalaRuleApplierProvider, ningAsyncHttpRuleApplierProvider);
  }
}
