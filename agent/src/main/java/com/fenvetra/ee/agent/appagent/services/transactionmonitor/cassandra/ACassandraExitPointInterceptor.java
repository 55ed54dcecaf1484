/*
 * Base for interceptors that report calls into a Cassandra client as exit calls named "Cassandra
 * CQL". Every call is resolved to a backend by one resolver, taken at construction from the
 * generic exit delegate registered under that same name, and no transaction or trace context is
 * propagated into the request. When a snapshot records the call, addBackendCallDetailsForSnapshot
 * maps the class, lets the subclass's extractNameValuePairs fill name and value pairs through the
 * protected helpers here, and appends the keyspace. Each helper reads an argument object by
 * reflection and adds only the values that are present. A ReflectionException is logged unless
 * cached, and the pairs gathered before it are kept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.ThriftRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class ACassandraExitPointInterceptor extends AFastTransactionExitPointInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandraACassandraExitPointInterceptor");
    /**
     * Empty parameter types and values for reflective no-argument calls, shared by the helpers.
     */
    private static final Class[] NO_ARGS = new Class[0];
    private static final Object[] EMPTY = new Object[0];
    /**
     * Resolver returned for every call regardless of its arguments; fixed at construction.
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    public ACassandraExitPointInterceptor()
    {
        // The delegate must already be registered under "Cassandra CQL" and be an
        // AGenericExitPointDelegate, since the result is cast and dereferenced here; otherwise
        // construction throws.
        IExitPointDelegate iExitPointDelegate = TransactionMonitoringService.getGenericExitPointDelegates().get("Cassandra CQL");
        backendResolver = ((AGenericExitPointDelegate)iExitPointDelegate).getBackendResolver();
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Every call gets a CassandraCurrentExitCall bound to the invoked client object; the other
        // arguments are ignored.
        return new CassandraCurrentExitCall(aFastTransactionExitPointInterceptor, invokedObject);
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        return backendResolver;
    }

    /**
     * Correlation is off at both begin and end, and the two propagate methods are empty, so
     * nothing is added to the outgoing request.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId)
    {
        //do nothing
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext)
    {
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail)
    {
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
        // Registered on every snapshot call, whether or not parameters are captured.
        snapshotService.addClassMapping(className, CallType.POJO, "Cassandra");

        // When capture is disabled, the snapshot's properties are not set at all and only a debug
        // line reports the flag.
        if (!ThriftRuleApplier.DISABLE_CASSANDRA_PARAMS_CAPTURE)
        {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // Subclass pairs come first; the keyspace is appended after them.
            extractNameValuePairs(invokedObject, paramValues, pairs);

            String keyspace = CassandraKeyspaceMap.get(invokedObject);
            // Skipped only for the empty string; any other result, including null, is added as a
            // pair.
            if (!"".equals(keyspace))
                pairs.add(new NameValuePair("Keyspace", keyspace));

            exitCallDetail.setProperties(pairs.toArray(new NameValuePair[pairs.size()]));
        }
        else
        {
            if (logger.isDebugEnabled())
                logger.debug("Not capturing Cassandra request parameters, since disable-cassandra-params-capture=" + ThriftRuleApplier.DISABLE_CASSANDRA_PARAMS_CAPTURE);
        }
    }

    /**
     * Called only when parameter capture is enabled; pairs appended to the given list end up in
     * the snapshot in that order.
     */
    protected abstract void extractNameValuePairs(Object invokedObject, Object[] paramValues, List<NameValuePair> pairs);

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName()
    {
        // Final, so the exit name always matches the key used to find the delegate in the
        // constructor.
        return "Cassandra CQL";
    }

    protected void getConsistencyLevel(Object consistencyLevel, List<NameValuePair> pairs)
    {
        try
        {
            // Uses the enum-style name() of the consistency level; an empty name adds no pair.
            String name = ReflectionUtility.invokeMethod(consistencyLevel, "name", NO_ARGS, EMPTY).toString();
            if (name != null && name.length() > 0)
                pairs.add(new NameValuePair("Consistency Level", name));
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
                logger.error("Error reading consistency level value from " + consistencyLevel, e);
        }

    }

    protected void getColumnPath(Object columnPath, List<NameValuePair> pairs)
    {
        try
        {
            // Column family and column are each added on their own, and only when non-empty; the
            // column bytes are decoded with the platform default charset.
            String columnFamily = (String) ReflectionUtility.invokeSimpleGetter(columnPath, "getColumn_family");
            if (columnFamily != null && columnFamily.length() > 0)
                pairs.add(new NameValuePair("Column Family", columnFamily));
            byte[] column = (byte[]) ReflectionUtility.invokeSimpleGetter(columnPath, "getColumn");
            if (column != null && column.length > 0)
                pairs.add(new NameValuePair("Column", new String(column)));
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
                logger.error("Error reading values from ColumnPath argument " + columnPath, e);
        }
    }

    protected void getSlicePredicate(Object slicePredicate, List<NameValuePair> pairs)
    {
        try
        {
            // Column names, when set, take precedence; otherwise the slice range is read.
            Boolean isColumnNamesSet = (Boolean) ReflectionUtility.invokeMethod(slicePredicate, "isSetColumn_names", NO_ARGS, EMPTY);
            if (isColumnNamesSet)
            {
                List list = (List) ReflectionUtility.invokeSimpleGetter(slicePredicate, "getColumn_names");
                if (list != null && !list.isEmpty())
                {
                    StringBuilder sb = new StringBuilder();
                    for (Object byteBuffer : list)
                        sb.append(",").append(getByteBuffer(byteBuffer));
                    if (sb.length() > 0)
                        sb.deleteCharAt(0);
                    pairs.add(new NameValuePair("Slice Predicate Columns", sb.toString()));
                }
            }
            else
            {
                Object sliceRange = ReflectionUtility.invokeSimpleGetter(slicePredicate, "getSlice_range");
                if (sliceRange != null)
                {
                    // The count is added whenever present; start and finish are added only
                    // together, when both are non-empty.
                    Integer count = (Integer) ReflectionUtility.invokeSimpleGetter(sliceRange, "getCount");
                    if (count != null)
                        pairs.add(new NameValuePair("Slice Range Count", Integer.toString(count)));
                    byte[] start = (byte[]) ReflectionUtility.invokeSimpleGetter(sliceRange, "getStart");
                    byte[] finish = (byte[]) ReflectionUtility.invokeSimpleGetter(sliceRange, "getFinish");
                    if (start != null && start.length > 0 && finish != null && finish.length > 0)
                    {
                        pairs.add(new NameValuePair("Slice Predicate Range Start", new String(start)));
                        pairs.add(new NameValuePair("Slice Predicate Range Finish", new String(finish)));
                    }
                }
            }
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
                logger.error("Error reading slice predicate " + slicePredicate, e);
        }

    }

    protected void getIndexClause(Object indexClause, List<NameValuePair> pairs)
    {
        try
        {
            // Count, start key and expression columns are each added on their own; a failure
            // partway keeps the pairs already added.
            Integer count = (Integer) ReflectionUtility.invokeSimpleGetter(indexClause, "getCount");
            if (count != null)
                pairs.add(new NameValuePair("Index Count", Integer.toString(count)));
            byte[] start_key = (byte[]) ReflectionUtility.invokeSimpleGetter(indexClause, "getStart_key");
            if (start_key != null && start_key.length > 0)
                pairs.add(new NameValuePair("Index Start Key", new String(start_key)));
            List expressions = (List) ReflectionUtility.invokeSimpleGetter(indexClause, "getExpressions");
            if (expressions != null && !expressions.isEmpty())
            {
                StringBuilder sb = new StringBuilder();
                for (Object expression : expressions)
                {
                    // Expression column names are joined with the same leading-comma trick as the
                    // slice columns.
                    String columnName = new String((byte[]) ReflectionUtility.invokeSimpleGetter(expression, "getColumn_name"));
                    sb.append(",").append(columnName);
                }
                if (sb.length() > 0)
                    sb.deleteCharAt(0);
                pairs.add(new NameValuePair("Index Expression Columns", sb.toString()));
            }
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
                logger.error("Error reading index clause " + indexClause, e);
        }
    }

    protected void getKeyRange(Object keyRange, List<NameValuePair> pairs)
    {
        try
        {
            Boolean isSetStartKey = (Boolean) ReflectionUtility.invokeMethod(keyRange, "isSetStart_key", NO_ARGS, EMPTY);
            // A set start key selects the key branch, where both keys must be non-empty; otherwise
            // the token branch needs both tokens non-null. The count is read afterwards in either
            // case.
            if (isSetStartKey)
            {
                byte[] start_key = (byte[]) ReflectionUtility.invokeSimpleGetter(keyRange, "getStart_key");
                byte[] end_key = (byte[]) ReflectionUtility.invokeSimpleGetter(keyRange, "getEnd_key");
                if (start_key != null && start_key.length > 0 && end_key != null && end_key.length > 0)
                {
                    pairs.add(new NameValuePair("Key Range Start Key", new String(start_key)));
                    pairs.add(new NameValuePair("Key Range End Key", new String(end_key)));
                }
            }
            else
            {
                String start_token = (String) ReflectionUtility.invokeSimpleGetter(keyRange, "getStart_token");
                String end_token = (String) ReflectionUtility.invokeSimpleGetter(keyRange, "getEnd_token");
                if (start_token != null && end_token != null)
                {
                    pairs.add(new NameValuePair("Key Range Start Token", start_token));
                    pairs.add(new NameValuePair("Key Range End Token", end_token));
                }
            }
            Integer count = (Integer) ReflectionUtility.invokeSimpleGetter(keyRange, "getCount");
            if (count != null)
                pairs.add(new NameValuePair("Key Range Count", Integer.toString(count)));
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
                logger.error("Error reading key range " + keyRange, e);
        }
    }

    protected void getColumnParent(Object columnParent, List<NameValuePair> pairs)
    {
        try
        {
            // Reads the column_family field directly instead of calling a getter; any non-null
            // value, even an empty one, is added.
            String columnFamily = (String) ReflectionUtility.getField(columnParent, "column_family");
            if (columnFamily != null)
                pairs.add(new NameValuePair("Column Family", columnFamily));
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
                logger.error("Error reading values from ColumnParent argument " + columnParent, e);
        }

    }

    protected void getByteBuffer(Object byteBuffer, List<NameValuePair> pairs)
    {
        // Adds the decoded buffer under "Key"; a null buffer gives an empty value.
        pairs.add(new NameValuePair("Key", getByteBuffer(byteBuffer)));
    }

    protected String getByteBuffer(Object byteBuffer)
    {
        if (byteBuffer == null)
            return "";

        // The argument must be a java.nio.ByteBuffer, or the cast throws a ClassCastException that
        // is not caught here.
        ByteBuffer buff = (ByteBuffer) byteBuffer;
        // Only heap buffers whose whole backing array is under 50 bytes are decoded, and the
        // entire array is decoded regardless of position and limit, using the default charset.
        // Example: a 10-byte array gives its text, while a 60-byte array or a direct buffer falls
        // through to toString, which describes position, limit and capacity rather than the
        // content.
        if (buff.hasArray())
        {
            byte array[] = buff.array();
            if (array.length < 50)
                return new String(buff.array());
        }
        return buff.toString();
    }
}
