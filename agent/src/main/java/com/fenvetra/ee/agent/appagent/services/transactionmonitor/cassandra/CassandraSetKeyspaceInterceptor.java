package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * This interceptor listens for calls to the Cassandra method setKeyspace(String keyspace) and records
 * the keyspace associated with the cassandra client instance.
 *
 * The keyspace is taken from the first parameter and stored in the CassandraKeyspaceMap.
 */
public class CassandraSetKeyspaceInterceptor extends AFastTrackedMethodInterceptor
{
  private static final String NAME = "com.fenvetra.CassandraSetKeyspaceInterceptor";
  private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.tm.thrift.cassandraCassandraSetKeyspaceInterceptor" );
  private static final int ID = FastInterceptorClassRegistry.Id.CassandraSetKeyspaceInterceptor.ordinal();


  /**
   * Only a single String argument is accepted; anything else is ignored, so a null keyspace is
   * never stored. Returns no state, since nothing is needed at method end.
   */
  public Object onMethodBeginTracked(Object cassandraClient, String className, String methodName, Object[] paramValues, int transformationId)
  {
      if (cassandraClient == null || paramValues == null || paramValues.length != 1 || !(paramValues[0] instanceof String))
          return null;

      final String keyspace = (String) paramValues[0];

      // A later setKeyspace on the same client replaces the earlier value, because the map holds
      // one entry per client.
      CassandraKeyspaceMap.put(cassandraClient, keyspace);
      if (logger.isDebugEnabled()) {
          // Guarded by the debug check but written at info level, so it appears only when debug is
          // on. The client is shown by identity hash, matching the map's identity keys.
          logger.info("Recorded cassandra client " + System.identityHashCode(cassandraClient) +
                      " as pointing to keyspace '" + keyspace + "'");
      }

      return null;
  }

  /**
   * Nothing to do at method end; the keyspace is recorded before the call, even if the call later
   * throws.
   */
  public void onMethodEndTracked(Object state,
                                 Object invokedObject,
                                 String className,
                                 String methodName,
                                 Object[] paramValues,
                                 Throwable thrownException,
                                 Object returnValue,
                                 int transformationId) {
  }

  /**
   * The onMethodBegin call will need access to the parameters passed to the intercepted method
   */
  public boolean shouldPassParamsToOnMethodBegin()
  {
     // Must be true, or paramValues arrives empty and no keyspace is ever recorded.
     return true;
  }
  
  @Override
  public String getName()
  {
    return NAME;
  }

  public String getDescription()
  {
    return "exit.cassandra.client.SetKeyspace";
  }

  public int getInterceptorId()
  {
      return ID;
  }

}
