/*
 * Wraps one QueryHandler.queryForObjectNames call as an IAgentCallable. The pattern, expression
 * and server are captured at construction, and the query runs only when call() is invoked.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class QueryHandlerTask implements IAgentCallable<Set<ObjectName>> {
  private final QueryHandler queryHandler;
  private final ObjectName objectName;
  private final QueryExp expression;
  private final MBeanServer mBeanServer;

  public QueryHandlerTask(QueryHandler queryHandler, ObjectName objectName, QueryExp expression, MBeanServer mBeanServer) {
    this.queryHandler = queryHandler;
    this.objectName = objectName;
    this.expression = expression;
    this.mBeanServer = mBeanServer;
  }

  @Override
  public Set<ObjectName> call() throws Exception {
    // queryForObjectNames catches its own Throwables, so call() normally returns a set rather than
    // throwing.
    return queryHandler.queryForObjectNames(objectName, expression, mBeanServer);
  }
}
