/*
 * Installs bytecode interception on the Apache HttpCore blocking connection pool, so its leases
 * and releases are tracked through Apache42ConnectionPoolInterceptorHandler. applyRules builds
 * three transformation rules and applies them as one set through BCIRuleApplier: lease on
 * AbstractConnPool, getPoolEntry on PoolEntryFuture and its subclasses, and release on
 * AbstractConnPool. A config property can turn all three off. Each rule pairs a method filter with
 * the shared handler through ResourceMetricHome and names the interceptor class to run.
 * bindInterceptors registers the matching interceptor instances with
 * FastInterceptorClassRegistryBoot.
 */
package com.fenvetra.ee.agent.appagent.services.resources.apache;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.resources.AResourceRuleApplier;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseCompletedInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolReleaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorMethodConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheResourceInterceptorRuleApplier extends AResourceRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.ApacheResourceInterceptorRuleApplier");
    /**
     * The property is read from serviceConfig and parsed as a boolean with a default of false, so
     * the instrumentation stays on unless it is set to true.
     */
    public static final String DISABLE_APACHE_BLOCKING_IO_INSTRUMENTATION = "disable-apache-blocking-resource-instrumentation";
    public static final boolean DEFAULT_DISABLE_APACHE_BLOCKING_IO_INSTRUMENTATION = false;

    private static final String CONNECTION_POOL_CLASS_NAME = "org.apache.http.pool.AbstractConnPool";
    private static final String CONNECTION_POOL_ENTRY_CLASS_NAME = "org.apache.http.pool.PoolEntry";
    private static final String FUTURE_CALLBACK_CLASS_NAME = "org.apache.http.concurrent.FutureCallback";
    private static final String POOL_ENTRY_FUTURE_CLASS_NAME = "org.apache.http.pool.PoolEntryFuture";
    private static final String JAVA_LANG_OBJECT_CLASS_NAME = "java.lang.Object";
    private static final String LEASE_METHOD_NAME = "lease";
    private static final String COMPLETED_METHOD_NAME = "getPoolEntry";
    private static final String RELEASE_METHOD_NAME = "release";

    /**
     * Matches lease(Object, Object, FutureCallback) returning Future; parameter types are given by
     * class name.
     */
    private static final MethodInfo LEASE_METHOD_INFO = new MethodInfo(LEASE_METHOD_NAME, "java.util.concurrent.Future", new String[]{JAVA_LANG_OBJECT_CLASS_NAME, JAVA_LANG_OBJECT_CLASS_NAME, FUTURE_CALLBACK_CLASS_NAME});
    /**
     * Matches getPoolEntry(long, TimeUnit) returning PoolEntry, the call on the future where a
     * waiting lease completes with an entry.
     */
    private static final MethodInfo COMPLETE_METHOD_INFO = new MethodInfo(COMPLETED_METHOD_NAME, CONNECTION_POOL_ENTRY_CLASS_NAME, new String[]{"long", "java.util.concurrent.TimeUnit"});
    /**
     * Matches release(PoolEntry, boolean); the entry is the first argument, which
     * getReturnResourceOnRelease reads as paramValues[0].
     */
    private static final MethodInfo RELEASE_METHOD_INFO = new MethodInfo(RELEASE_METHOD_NAME, "void", new String[]{CONNECTION_POOL_ENTRY_CLASS_NAME, "boolean"});

    private final ResourceMetricHome resourceMetricHome;
    private final Apache42ConnectionPoolInterceptorHandler interceptorHandler;
    private final ObjectPoolLeaseInterceptor objectPoolLeaseInterceptor;
    private final ObjectPoolLeaseCompletedInterceptor objectPoolLeaseCompletedInterceptor;
    private final ObjectPoolReleaseInterceptor objectPoolReleaseInterceptor;

    @Inject
    public ApacheResourceInterceptorRuleApplier(ResourceMetricHome resourceMetricHome,
                                                Apache42ConnectionPoolInterceptorHandler interceptorHandler,
                                                ObjectPoolLeaseInterceptor objectPoolLeaseInterceptor,
                                                ObjectPoolLeaseCompletedInterceptor objectPoolLeaseCompletedInterceptor,
                                                ObjectPoolReleaseInterceptor objectPoolReleaseInterceptor) {
        this.resourceMetricHome = resourceMetricHome;
        this.interceptorHandler = interceptorHandler;
        this.objectPoolLeaseInterceptor = objectPoolLeaseInterceptor;
        this.objectPoolLeaseCompletedInterceptor = objectPoolLeaseCompletedInterceptor;
        this.objectPoolReleaseInterceptor = objectPoolReleaseInterceptor;
    }

    @Override
    public void applyRules() {
        try {
            // Start a new interceptor set.
            BCIRuleApplier bciRuleApplier = new BCIRuleApplier(logger, bciEngine, true);
            bciRuleApplier.startApplyingNewSet();

            // Add rules for Apache blocking IO connection pool.
            Set<TransformationRule> rules = new HashSet<TransformationRule>();
            addApacheBlockingConnectionPoolRules(rules);

            // Apply rules.
            for (TransformationRule rule : rules) {
                bciRuleApplier.applyInterceptor(rule);
            }

            // Finish off this interceptor set.
            bciRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // Unable to retransform class. Send error.
            e.sendError(logger, getClass().getName());
        }
    }

    private void addApacheBlockingConnectionPoolRules(Set<TransformationRule> rules) {
        // For example, the value "true" disables the instrumentation, while leaving the property
        // unset keeps it enabled.
        if (StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get(DISABLE_APACHE_BLOCKING_IO_INSTRUMENTATION), DEFAULT_DISABLE_APACHE_BLOCKING_IO_INSTRUMENTATION)) {
            logger.debug("Apache blocking IO connection pool instrumentation is disabled.");
            // Returning here leaves the set empty, so applyRules starts and finishes a set with no
            // rules.
            return;
        } else {
            logger.info("Apache blocking IO connection pool instrumentation is enabled.");
        }

        // Instrument on requestResource call.
        ClassMethodFilter leaseFilter = new MatchClassNameFilter(CONNECTION_POOL_CLASS_NAME, Arrays.asList(LEASE_METHOD_INFO));
        // The same handler instance serves all three rules, so lease, completion and release
        // resolve against the same registered pool.
        ResourceMonitorMethodConfig leaseMonitorConfig = resourceMetricHome.createResourceMonitorMethodConfig(leaseFilter, interceptorHandler);
        TransformationRule leaseRule = leaseMonitorConfig.createTransformationRule(ObjectPoolLeaseInterceptor.class);
        rules.add(leaseRule);

        // Instrument on requestCompleted call.
        ClassMethodFilter completeFilter = new MatchSuperClassNameFilter(POOL_ENTRY_FUTURE_CLASS_NAME, Arrays.asList(COMPLETE_METHOD_INFO));
        ResourceMonitorMethodConfig completeMonitorConfig = resourceMetricHome.createResourceMonitorMethodConfig(completeFilter, interceptorHandler);
        // At this point the handler takes the connection from the returned entry, and the lease is
        // counted.
        TransformationRule completeRule = completeMonitorConfig.createTransformationRule(ObjectPoolLeaseCompletedInterceptor.class);
        rules.add(completeRule);

        // Instrument on releaseResource call.
        ClassMethodFilter releaseFilter = new MatchClassNameFilter(CONNECTION_POOL_CLASS_NAME, Arrays.asList(RELEASE_METHOD_INFO));
        ResourceMonitorMethodConfig releaseMonitorConfig = resourceMetricHome.createResourceMonitorMethodConfig(releaseFilter, interceptorHandler);
        // The handler reads the connection from the released entry, so it can be matched with the
        // one taken at completion.
        TransformationRule releaseRule = releaseMonitorConfig.createTransformationRule(ObjectPoolReleaseInterceptor.class);
        rules.add(releaseRule);
    }

    /**
     * Bind all the interceptors specific to Apache blocking IO connection pool.
     */
    @Override
    public void bindInterceptors() {
        // Binds an instance for each interceptor class named in the three rules.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(objectPoolLeaseInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(objectPoolLeaseCompletedInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(objectPoolReleaseInterceptor);
    }
}
