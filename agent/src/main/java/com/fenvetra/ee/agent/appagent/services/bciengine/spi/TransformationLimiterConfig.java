/*
 * Pushes the per-interceptor transformation limit into the shared DefaultTransformationLimiter
 * instance. The constructor applies the value found in the BCIEngine service configuration once,
 * and the annotated setter later applies updates for the same key, skipping any that are not
 * positive.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "TransformationLimiterConfig")
public class TransformationLimiterConfig {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.TransformationLimiterConfig");

    @Inject
    public TransformationLimiterConfig(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
        IServiceInfo serviceConfig = configManager.getServiceConfig("BCIEngine");
        // The raw value may be absent or non-numeric; safeParseInteger is given 500 as its
        // fallback, the same default the setter's annotation declares.
        String valueFormConfig = serviceConfig.getConfiguration().getConfigProperties().get("max-transformation-per-interceptor");
        // No sign check happens on this path, so the parsed number reaches the limiter as is,
        // whereas the setter below drops values that are not positive.
        DefaultTransformationLimiter.getInstance().setMaxTransformationPerInterceptor(StringOperations.safeParseInteger(valueFormConfig,500));
    }

    @NodeProperty(key = "max-transformation-per-interceptor", description = "max transformation per interceptor", defaultValue = "500")
    public void setMaxTransformationPerInterceptor(int maxTransformationPerInterceptor){
        // A value of zero or below is ignored and the limit the limiter already holds stays in
        // place; for example 0 leaves a prior 500 unchanged.
        if(maxTransformationPerInterceptor>0) {
            logger.info("max-transformation-per-interceptor"+"set to: " + maxTransformationPerInterceptor);
            DefaultTransformationLimiter.getInstance().setMaxTransformationPerInterceptor(maxTransformationPerInterceptor);
        }
    }
}
