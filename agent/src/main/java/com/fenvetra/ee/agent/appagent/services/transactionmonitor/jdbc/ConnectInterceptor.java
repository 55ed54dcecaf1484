/*
 * Intercepts the driver call that opens a physical database connection and records it as an exit
 * call with a fixed detail string and a "Query Type" property. Unlike the close, commit and
 * rollback interceptors in this package, it takes the connection from the call's return value
 * rather than from the invoked object. To match, it asks for host resolution at method end instead
 * of method begin.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectInterceptor extends AJDBCInterceptor {

  private static final String NAME = "com.fenvetra.ConnectInterceptor";
  private static final String DESCRIPTION = "exit.jdbc.Connect";
  public static final String DETAIL = "Get Physical Connection From Database";
  public static final String DETAIL_TYPE = "Driver.Connect";
  private static final NameValuePair[] PROPS = {new NameValuePair("Query Type", DETAIL_TYPE)};
  private static final int ID = FastInterceptorClassRegistry.Id.JDBCConnectInterceptor.ordinal();


    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }
      @Override
     protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall) {
          return true;
      }

    @Override
  protected Connection getConnection(Object invokedObject, Object[] paramValues, Object returnValue) throws SQLException {
    // The cast assumes the intercepted method returns a java.sql.Connection; any other non-null
    // type throws ClassCastException.
    return (Connection) returnValue;
  }

  @Override
  protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                  String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                                  SnapshotExitCall exitCallDetail) {
    exitCallDetail.setDetailString(DETAIL);
    exitCallDetail.setProperties(PROPS);
  }

  @Override
  public int getInterceptorId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

}
