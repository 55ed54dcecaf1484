/*
 * Builds the OpenTelemetry SDK the agent uses and keeps it in one field that starts as the no-op
 * SDK. loadOtelSdk reads the YAML config from the file the locator picks. It then loads the full
 * SDK class by name through this class's loader and constructs it with that config, falling back
 * to the no-op SDK if loading or construction fails. loadNoopOtelSdk forces the no-op SDK, and
 * getOtelSdk returns whichever SDK was stored last.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.config.OpenTelemetryConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OpenTelemetryModule {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.OpenTelemetryModule");
    private static final String APPD_OTEL_SDK_CLASS_NAME = "com.appdynamics.opentelemetry.AppdynamicsOtelSDK";
    private OtelSdk appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;

    @Inject
    public OpenTelemetryModule() {
    }

    /**
     * When this class was loaded by the bootstrap loader, getClassLoader returns null. The class
     * load is then skipped and whatever SDK the field already holds is returned.
     */
    public OtelSdk loadOtelSdk(ConfigFileLocator configFileLocator) {
        String configFileAbsolutePath = configFileLocator.getOpenTelemetryConfigFileToUse().getAbsolutePath();
        OpenTelemetryConfigManager openTelemetryConfigManager =
                new OpenTelemetryConfigManager(configFileAbsolutePath);
        OpenTelemetryConfig openTelemetryConfig = openTelemetryConfigManager
                .readOpenTelemetryConfig();

        ClassLoader thisClassLoader = OpenTelemetryModule.class.getClassLoader();
        if(thisClassLoader != null) {
            // load the SDK implementation reflectively, falling back to the no-op SDK
            Class<?> otelSdkClass = null;
            try {
                otelSdkClass = thisClassLoader.loadClass(APPD_OTEL_SDK_CLASS_NAME);

                appdynamicsOtelSdk = (OtelSdk) ReflectionUtility.newInstance(otelSdkClass,
                        new Class[] {OpenTelemetryConfig.class},
                        new Object[] {openTelemetryConfig});

                logger.info("Successfully started OpenTelemetry module");
            }catch (ClassNotFoundException e) {
                appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
                logger.error("Error loading Agent's OpenTelemetry Sdk.  Defaulting to NoOp Sdk.", e);
            }catch (ReflectionException e) {
                appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
                logger.error("Error loading Agent's OpenTelemetry Sdk.  Defaulting to NoOp Sdk.", e);
            }
        }

        return appdynamicsOtelSdk;
    }

    public OtelSdk loadNoopOtelSdk() {
        appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
        return appdynamicsOtelSdk;
    }

    /**
     * A null field is replaced by the no-op SDK with a warning, so this method never returns null.
     */
    public OtelSdk getOtelSdk() {
        if(appdynamicsOtelSdk == null) {
            appdynamicsOtelSdk = NoopOtelSDK.INSTANCE;
            logger.warn(APPD_OTEL_SDK_CLASS_NAME + " is not initialized.  Defaulting to NoopOtelSDK.");
        }
        return appdynamicsOtelSdk;
    }

}
