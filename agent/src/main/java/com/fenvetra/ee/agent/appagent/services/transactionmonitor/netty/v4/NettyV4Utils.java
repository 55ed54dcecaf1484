/*
 * Reflection helpers for Netty 4 channels, plus builders for transformation rules. Rule building
 * wraps one class match condition in a list, derives a validator config from it, and packages that
 * with the filter, interceptor and tracking flag. Channel helpers invoke methods by name
 * reflectively, logging at debug and returning null when a call fails. isSecure asks the channel's
 * pipeline for an SslHandler, loaded through the channel's own class loader. That class is cached
 * in a weak reference shared by all callers of this singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utils for Netty 4+
 */
@Singleton
public class NettyV4Utils extends NettyUtils {

    /**
     * Starts as an empty reference, so the first isSecure call finds null and loads the class. The
     * weak reference lets the cached class be collected rather than held by this object.
     */
    private WeakReference<Class<?>> sslHandlerReferenceClass = new WeakReference<Class<?>>(null);

    @Inject
    public NettyV4Utils() {
    }

    protected List<ClassMatchCondition> getClassMatchConditions(POJOMatchType matchType, String matchPattern, MethodInvocationDataGathererConfig dataGathererConfig) {
        ClassMatchCondition classMatchCondition = new ClassMatchCondition(matchType, matchPattern);
        classMatchCondition.setDataGathererConfig(dataGathererConfig);
        // A new mutable list holding exactly one condition is returned on each call.
        List<ClassMatchCondition> classMatchConditions = new ArrayList<ClassMatchCondition>();
        classMatchConditions.add(classMatchCondition);
        return classMatchConditions;
    }

    protected TransformationRule getTransformationRule(ClassMethodFilter classMethodFilter, Class<? extends AMethodInterceptor> interceptor, boolean trackMatches, List<ClassMatchCondition> classMatchConditions) {
        ValidatorConfig validatorConfig = buildValidatorConfig(classMatchConditions);
        NettyRuleContext ruleContext = new NettyRuleContext(validatorConfig);
        return new TransformationRule(classMethodFilter,
                interceptor, ruleContext, trackMatches);
    }

    protected Object getChannelFromCtx(IADLogger logger, Object channelHandlerContext) {
        String expectedObjectDesc = "channel";
        // Calls the no-argument channel() method on the handler context; null if the call fails or
        // returns null.
        return invokeMethod(channelHandlerContext, expectedObjectDesc, "channel", logger);
    }

    protected Object invokeMethod(Object object, String expectedObjectDesc, String methodName, IADLogger logger) {
        Object retVal = null;
        try {
            retVal = ReflectionUtility.invokeMethod(object, methodName);
        } catch (ReflectionException e) {
            // Only exceptions not flagged as cached are logged.
            if (!e.isCached()) {
                logger.debugParams("Failed to get {} using {} method: {}", expectedObjectDesc, methodName, e.getMessage());
            }
        }

        // A null result is logged whether it came from a failure or from the method itself
        // returning null; callers cannot tell the two apart.
        if (retVal == null) {
            logger.debugParams("{} is null", expectedObjectDesc);
        }
        return retVal;
    }

    protected String getScheme(Object channel, IADLogger logger) {
        // For example, a channel whose pipeline holds an SslHandler yields "https"; a null channel
        // or any lookup failure yields "http".
        return isSecure(channel, logger) ? "https" : "http";
    }

    public boolean isSecure(Object channel, IADLogger logger) {
        if (channel == null) {
            logger.debug("Channel object is null.");
            return false;
        }
        try {
            Object pipeline = ReflectionUtility.invokeMethod(channel, "pipeline");
            if (pipeline != null) {
                // This check is outside the lock, so two threads may both load the class. The
                // class is loaded again when the cached one comes from another class loader.
                Class<?> sslHandlerClass = sslHandlerReferenceClass.get();
                // Reload when nothing is cached or the weak reference was cleared. Also reload
                // when the cached class belongs to another class loader, because the pipeline
                // lookup needs the class its own loader sees.
                if (sslHandlerClass == null || sslHandlerClass.getClassLoader() != channel.getClass().getClassLoader()) {
                    synchronized (this) {
                        initializeSslHandlerReferenceClass(channel);
                        // The reference is re-read inside the lock so this thread uses the class
                        // it just stored.
                        sslHandlerClass = sslHandlerReferenceClass.get();
                    }
                }
                // The pipeline's get(Class) is invoked with the one Class parameter; a non-null
                // handler means SSL is present on this channel.
                return ReflectionUtility.invokeMethod(pipeline, "get", Types.CLASS_CLASS_ARRAY, new Object[]{sslHandlerClass}) != null;
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrieve whether channel is secure.");
            }
        } catch (ClassNotFoundException e) {
            // Raised when the channel's class loader cannot see SslHandler; the channel is then
            // treated as not secure.
            logger.debug("SslHandler class not found.");
        }
        // Reached when the pipeline is null or when either exception was caught.
        logger.debug("Could not retrieve scheme info. Setting scheme to HTTP as default.");
        return false;
    }

    private synchronized void initializeSslHandlerReferenceClass(Object channel) throws ClassNotFoundException {
        ClassLoader classLoader = channel.getClass().getClassLoader();
        // A new WeakReference replaces the old one rather than being mutated, so a reader outside
        // the lock sees either the old or the new reference. The method shares the monitor used at
        // the caller's synchronized block, so entering it there is reentrant.
        sslHandlerReferenceClass = new WeakReference<Class<?>>(classLoader.loadClass("io.netty.handler.ssl.SslHandler"));
    }
}
