/*
 * Supplies ResourceMonitorServiceRuleApplier instances to Dagger. The four providers are stored at
 * construction, and each get() call pulls one value from every provider and passes them to a new
 * applier. The static create method wraps the providers in this factory. The null checks are Java
 * assert statements, so they run only when assertions are enabled with -ea; otherwise a null
 * provider fails later, at the first get().
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.apache.ApacheResourceInterceptorRuleApplier;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaResourceInterceptorRuleApplier;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ResourceMonitorServiceRuleApplier_Factory implements Factory<ResourceMonitorServiceRuleApplier> {
    private final Provider<IConfigManager> configManagerProvider;
    private final Provider<IBCIEngineService> bciEngineProvider;
    private final Provider<JavaResourceInterceptorRuleApplier> javaResourceInterceptorRuleApplierProvider;
    private final Provider<ApacheResourceInterceptorRuleApplier> apacheResourceInterceptorRuleApplierProvider;

    /**
     * Argument order must match the applier's constructor parameters, since get() forwards the
     * provider values in this same order.
     */
    public ResourceMonitorServiceRuleApplier_Factory(Provider<IConfigManager> configManagerProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<JavaResourceInterceptorRuleApplier> javaResourceInterceptorRuleApplierProvider, Provider<ApacheResourceInterceptorRuleApplier> apacheResourceInterceptorRuleApplierProvider) {
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
        assert bciEngineProvider != null;
        this.bciEngineProvider = bciEngineProvider;
        assert javaResourceInterceptorRuleApplierProvider != null;
        this.javaResourceInterceptorRuleApplierProvider = javaResourceInterceptorRuleApplierProvider;
        assert apacheResourceInterceptorRuleApplierProvider != null;
        this.apacheResourceInterceptorRuleApplierProvider = apacheResourceInterceptorRuleApplierProvider;
    }

    @Override
    public ResourceMonitorServiceRuleApplier get() {
        // Builds a fresh applier on every call; whether its dependencies are shared depends on
        // what each provider returns.
        return new ResourceMonitorServiceRuleApplier(configManagerProvider.get(), bciEngineProvider.get(), javaResourceInterceptorRuleApplierProvider.get(), apacheResourceInterceptorRuleApplierProvider.get());
    }

    /**
     * Same as calling the constructor, but typed as the Factory interface.
     */
    public static Factory<ResourceMonitorServiceRuleApplier> create(Provider<IConfigManager> configManagerProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<JavaResourceInterceptorRuleApplier> javaResourceInterceptorRuleApplierProvider, Provider<ApacheResourceInterceptorRuleApplier> apacheResourceInterceptorRuleApplierProvider) {
        return new ResourceMonitorServiceRuleApplier_Factory(configManagerProvider, bciEngineProvider, javaResourceInterceptorRuleApplierProvider, apacheResourceInterceptorRuleApplierProvider);
    }
}
