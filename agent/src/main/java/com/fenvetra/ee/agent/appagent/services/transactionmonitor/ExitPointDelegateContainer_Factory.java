/*
 * Builds an ExitPointDelegateContainer for Dagger by pulling one delegate from each of five
 * providers and passing them to the container's constructor. The providers are stored at
 * construction and consulted only when get() runs, so building the factory never creates a
 * delegate. create() is a static shortcut to the constructor that hands back the result typed as
 * the Factory interface.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MQExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceExitPointDelegate;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExitPointDelegateContainer_Factory implements Factory<ExitPointDelegateContainer>
{

  /**
   * Providers are held unresolved; whether each get() on them yields a fresh or a shared delegate
   * depends on the provider supplied, not on this class.
   */
  private final Provider<WebServiceExitPointDelegate> webServiceExitPointDelegateProvider;
  private final Provider<RMIExitPointDelegate> rmiExitPointDelegateProvider;
  private final Provider<SocketExitPointDelegate> socketExitPointDelegateProvider;
  private final Provider<JDBCExitPointDelegate> jdbcExitPointDelegateProvider;
  private final Provider<MQExitPointDelegate> mqExitPointDelegateProvider;

  public ExitPointDelegateContainer_Factory(
      Provider<WebServiceExitPointDelegate> webServiceExitPointDelegateProvider,
      Provider<RMIExitPointDelegate> rmiExitPointDelegateProvider,
      Provider<SocketExitPointDelegate> socketExitPointDelegateProvider,
      Provider<JDBCExitPointDelegate> jdbcExitPointDelegateProvider,
      Provider<MQExitPointDelegate> mqExitPointDelegateProvider)
  {
    // These checks are Java assert statements, so they run only when the JVM has assertions
    // enabled; otherwise a null provider is stored and fails with a NullPointerException at the
    // first get().
    assert webServiceExitPointDelegateProvider != null;
    this.webServiceExitPointDelegateProvider = webServiceExitPointDelegateProvider;
    assert rmiExitPointDelegateProvider != null;
    this.rmiExitPointDelegateProvider = rmiExitPointDelegateProvider;
    assert socketExitPointDelegateProvider != null;
    this.socketExitPointDelegateProvider = socketExitPointDelegateProvider;
    assert jdbcExitPointDelegateProvider != null;
    this.jdbcExitPointDelegateProvider = jdbcExitPointDelegateProvider;
    assert mqExitPointDelegateProvider != null;
    this.mqExitPointDelegateProvider = mqExitPointDelegateProvider;
  }

  @Override
  public ExitPointDelegateContainer get()
  {
    // Each call resolves all five providers in argument order (web service, RMI, socket, JDBC, MQ)
    // and returns a new container built from the results.
    return new ExitPointDelegateContainer(
        webServiceExitPointDelegateProvider.get(),
        rmiExitPointDelegateProvider.get(),
        socketExitPointDelegateProvider.get(),
        jdbcExitPointDelegateProvider.get(),
        mqExitPointDelegateProvider.get());
  }

  /**
   * Equivalent to calling the constructor, but callers see only the Factory type.
   */
  public static Factory<ExitPointDelegateContainer> create(
      Provider<WebServiceExitPointDelegate> webServiceExitPointDelegateProvider,
      Provider<RMIExitPointDelegate> rmiExitPointDelegateProvider,
      Provider<SocketExitPointDelegate> socketExitPointDelegateProvider,
      Provider<JDBCExitPointDelegate> jdbcExitPointDelegateProvider,
      Provider<MQExitPointDelegate> mqExitPointDelegateProvider)
  {
    return new ExitPointDelegateContainer_Factory(
        webServiceExitPointDelegateProvider,
        rmiExitPointDelegateProvider,
        socketExitPointDelegateProvider,
        jdbcExitPointDelegateProvider,
        mqExitPointDelegateProvider);
  }
}
