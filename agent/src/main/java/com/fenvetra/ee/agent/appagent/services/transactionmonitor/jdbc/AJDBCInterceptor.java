/*
 * Base for interceptors that record JDBC calls as exit points of a business transaction. Each
 * instance holds a SQL cache, a reflector, a scheduler and the JDBC configuration, and
 * createCurrentExitCall passes these to every JDBCCurrentExitCall it builds. Host resolution is
 * requested at method begin. getBackendResolver asks the subclass for the connection behind the
 * call, stores it on the exit call through setupExitCall and returns the JDBCHostResolver.
 * Correlation is off at both begin and end, and both propagation methods throw if called.
 * Subclasses must supply getConnection and may override setupExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class AJDBCInterceptor extends AFastTransactionExitPointInterceptor
{
    private static IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.AJDBCInterceptor");
    /**
     * These dependencies are passed unchanged to each exit call. With the no-argument constructor
     * and no injector available, all four are null.
     */
    protected final SqlCacheHolder sqlCacheHolder;
    protected final JDBCReflector jdbcReflector;
    protected final IAgentSchedulerManager schedulerManager;
    protected final JDBCConfiguration jdbcConfiguration;
    private final JDBCHostResolver jdbcHostResolver;

    /**
     * Forwards constructorArgs to the exit-point base and takes the host resolver from the caller
     * rather than from the singleton.
     */
    protected AJDBCInterceptor(
            final SqlCacheHolder sqlCacheHolder,
            final JDBCReflector jdbcReflector,
            final IAgentSchedulerManager schedulerManager,
            final JDBCHostResolver jdbcHostResolver,
            final JDBCConfiguration jdbcConfiguration,
            final AFTEPConstructorArgs constructorArgs)
    {
        super(constructorArgs);
        this.sqlCacheHolder = sqlCacheHolder;
        this.jdbcReflector = jdbcReflector;
        this.schedulerManager = schedulerManager;
        this.jdbcConfiguration = jdbcConfiguration;
        this.jdbcHostResolver = jdbcHostResolver;

    }

    /**
     * Passes nothing to the base, so the superclass no-argument constructor runs implicitly; the
     * host resolver comes from JDBCHostResolver.getInstance.
     */
    protected AJDBCInterceptor(
            final SqlCacheHolder sqlCacheHolder,
            final JDBCReflector jdbcReflector,
            final JDBCConfiguration jdbcConfiguration,
            final IAgentSchedulerManager schedulerManager)
    {
        this.sqlCacheHolder = sqlCacheHolder;
        this.jdbcReflector = jdbcReflector;
        this.jdbcConfiguration = jdbcConfiguration;
        this.schedulerManager = schedulerManager;
        jdbcHostResolver = JDBCHostResolver.getInstance();
    }

    /**
     * This constructor is used by children when they need to do their own AFTEPConstructorArgs
     * and thus cannot use the super constructor
     */
    protected AJDBCInterceptor()
    {

        // Dependencies come from the lifecycle injector when one exists. Without it, the four
        // fields stay null, and exit calls built later by createCurrentExitCall receive those
        // nulls.
        if (LifeCycleManager.getInjector() == null) {
            sqlCacheHolder = null;
            jdbcReflector = null;
            schedulerManager = null;
            jdbcConfiguration = null;

        } else {
            sqlCacheHolder = LifeCycleManager.getInjector().getSqlCacheHolder();
            jdbcReflector = LifeCycleManager.getInjector().getJdbcReflector();
            schedulerManager = LifeCycleManager.getInjector().getSchedulerManager();
            jdbcConfiguration = LifeCycleManager.getInjector().getJDBCConfiguration();
        }
        // The host resolver does not depend on the injector; it is taken from the singleton in
        // both branches.
        jdbcHostResolver = JDBCHostResolver.getInstance();
    }

    @Override
    protected IFastBackendResolver getBackendResolver(
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final Throwable thrownException,
            final Object returnValue,
            final IRequestDataStore exitCallTracker,
            final CurrentExitCall exitCall)
    {
        // Any Throwable from getConnection, the cast or setupExitCall is logged at error level and
        // not rethrown; the method then returns a null resolver.
        try {
            Object connection = getConnection(invokedObject, paramValues, returnValue);
            // A null connection also yields no resolver, but it is logged only at trace level,
            // unlike the error path below.
            if (connection == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Unable to get backend resolver; connection null in "
                            + this.getDescription());
                }
                return null;
            }
            // The cast matches createCurrentExitCall, which builds only JDBCCurrentExitCall
            // instances. An exit call of any other type would throw ClassCastException, which the
            // catch below handles.
            setupExitCall(connection, (JDBCCurrentExitCall) exitCall);
            return jdbcHostResolver;
        }
        catch (Throwable e) {
            logger.error("Could not get host information from connection", e);
        }
        return null;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(
            final IBTContext btContext,
            final AFastTransactionExitPointInterceptor interceptor,
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final int transformationId)
    {
        // Every exit call gets the same dependency instances as this interceptor. btContext and
        // interceptor are passed through, while the invoked object, names, parameters and
        // transformation id are not used here.
        return new JDBCCurrentExitCall(
                btContext,
                interceptor,
                sqlCacheHolder,
                jdbcReflector,
                jdbcConfiguration,
                schedulerManager);
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.JDBC;
    }

    /**
     * Correlation is disabled here and in the end-phase check below, which matches
     * propagateTransactionContext throwing instead of propagating.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(final int transformationId)
    {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(final int transformationId)
    {
        return false;
    }

    /**
     * Host resolution is requested at method begin, so getConnection implementations work from
     * invokedObject and paramValues rather than from a return value.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(final CurrentExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected void propagateTransactionContext(
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final Throwable thrownException,
            final Object returnValue,
            final ICurrentTransactionContext context,
            final int transformationId)
    {
       throw new UnsupportedOperationException("Does not support correlation");
    }

    @Override
    protected void propagateTraceContext(
            final Object invokedObject,
            final Object[] paramValues,
            final Throwable thrownException,
            final Object returnValue,
            final TraceContext traceContext)
    {
        throw new UnsupportedOperationException("Does not support trace context propagation");
    }

    /**
     * Returns the connection behind the intercepted call, or null if none is found. Exceptions may
     * be thrown; getBackendResolver catches them, and so does getDB2SSID in the statement
     * subclass.
     */
    protected abstract Object getConnection(
            final Object invokedObject,
            final Object[] paramValues,
            final Object returnValue) throws Exception;

    /**
     * Stores the connection on the exit call and marks it as physical. Subclasses can override
     * this when the connection they obtain needs different handling.
     */
    protected void setupExitCall(final Object connection, final JDBCCurrentExitCall exitCall)
    {
        exitCall.setInvokedConnection(connection);
        exitCall.setPhysicalConnection(true);
    }
}
