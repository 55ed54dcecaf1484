/*
 * Before an instrumented Akka remote protocol object goes out, this interceptor's begin hook
 * writes tracing data into it as protobuf unknown fields. It reads the correlation header that
 * ScalaUtils stashed on the current thread and encodes it as UTF-8 into a ByteString. When Akka
 * metrics are enabled, it also adds a second field holding the dispatch time, taken from the
 * metrics payload it removes from the current transaction. AkkaProtocolMessageBuilderHelper builds
 * the field set and sets it on the invoked object. All protobuf types are reached by reflection
 * through the invoked object's class loader, with a per-thread cache per loader. Reflection
 * argument arrays are reused per thread and cleared in a finally block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaMetricPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.AkkaProtocolMessageBuilderHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single shared instance serves every thread, which is why all mutable scratch state below lives
 * in ThreadLocals rather than instance fields.
 */
@Singleton
public class Akka220RemoteProtocolTransactionDecorator extends AFastTrackedMethodInterceptor
{

    private static final String NAME = "com.fenvetra.Akka220RemoteProtocolTransactionDecorator";
    private static final String DESCRIPTION = "scala.akka.remote.220.correlation.decorator";
    /**
     * The id is the ordinal of a registry enum constant, so it shifts if that enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Akka220RemoteProtocolTransactionDecorator.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.Akka220RemoteProtocolTransactionDecorator");

    private final ThreadLocalManager threadLocalManager;

    private static final String GOOGLE_PROTOBUF_BYTE_STRING = "com.google.protobuf.ByteString";
    private static final String GOOGLE_PROTOBUF_FIELD = "com.google.protobuf.UnknownFieldSet$Field";
    private static final String GOOGLE_PROTOBUF_UNKNOWN_FIELD_SET = "com.google.protobuf.UnknownFieldSet";

    private static final String AKKA_PROTOBUF_BYTE_STRING = "akka.protobuf.ByteString";
    private static final String AKKA_PROTOBUF_FIELD = "akka.protobuf.UnknownFieldSet$Field";
    private static final String AKKA_PROTOBUF_UNKNOWN_FIELD_SET = "akka.protobuf.UnknownFieldSet";

    /**
     * These per-thread scratch arrays are passed to the helper's reflective calls so that no new
     * array is allocated on each decorated message.
     */
    private static final ThreadLocal<Object[]> ONE_ARG = new ThreadLocal<Object[]>()
    {
        @Override
        protected Object[] initialValue()
        {
            return new Object[1];
        }
    };

    private static final ThreadLocal<Class<?>[]> ONE_ARG_SIG = new ThreadLocal<Class<?>[]>()
    {
        @Override
        protected Class<?>[] initialValue()
        {
            return new Class[1];
        }
    };

    private static final ThreadLocal<Object[]> TWO_ARGS = new ThreadLocal<Object[]>()
    {
        @Override
        protected Object[] initialValue()
        {
            return new Object[2];
        }
    };

    /**
     * Slot 0 is fixed to int because twoArgs[0] always carries an integer field number; slot 1 is
     * left for the helper to fill and is nulled again in injectFields' finally block.
     */
    private static final ThreadLocal<Class<?>[]> TWO_ARG_SIG = new ThreadLocal<Class<?>[]>()
    {
        @Override
        protected Class<?>[] initialValue()
        {
            Class<?>[] result = new Class[2];
            result[0] = Integer.TYPE;
            return result;
        }
    };

    /**
     * The outer map holds its class loader keys weakly, so an unloaded application loader can be
     * collected. The cached classes sit behind WeakReferences because a Class strongly references
     * its own loader and would otherwise keep the key alive.
     */
    private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> CLASS_CACHE = new ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>>()
    {
        @Override
        protected Map<ClassLoader, Map<String, WeakReference<Class<?>>>> initialValue()
        {
            return new WeakHashMap<ClassLoader, Map<String, WeakReference<Class<?>>>>();
        }
    };

    private final AkkaConfiguration akkaConfiguration;

    @Inject
    public Akka220RemoteProtocolTransactionDecorator(ThreadLocalManager threadLocalManager, AkkaConfiguration akkaConfiguration) {
        this.threadLocalManager = threadLocalManager;
        this.akkaConfiguration = akkaConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // No state is needed at method end, so null is returned as the state object.
        injectFields(invokedObject);
        return null;

    }

    private void injectFields(Object invokedObject)
    {

        logger.debug("decorating protocol");

        String correlationHeader = ScalaUtils.getStashedMappedHeader();

        // A null header means nothing is pending on this thread, so the method returns before
        // doing any class loading or reflection.
        if (correlationHeader == null)
        {
            logger.debug("no stashed header, exiting");
            return;
        }

        Class<?>[] oneArgSig = ONE_ARG_SIG.get();
        Object[] oneArg = ONE_ARG.get();

        Class<?>[] twoArgSig = TWO_ARG_SIG.get();
        Object[] twoArgs = TWO_ARGS.get();

        Map<String, WeakReference<Class<?>>> mappings = getClassLoaderMappings(invokedObject
                .getClass().getClassLoader());
        ClassLoader loadContext = invokedObject.getClass().getClassLoader();

        if (logger.isDebugEnabled())
        {
            logger.debug("Using class loader " + loadContext);
        }

        Class<?> byteStringClass;
        Class<?> fieldClass;
        Class<?> unknownFieldSetClass;
        // The choice depends on enum ordinal order: any AKKA_VERSION constant at or after
        // ATLEAST_24X selects Akka's own akka.protobuf package, and older versions use
        // com.google.protobuf.
        if (ScalaUtils.identifyAkkaVersion(loadContext).ordinal() >= ScalaUtils.AKKA_VERSION.ATLEAST_24X.ordinal())
        {
            byteStringClass = getClassFromMappings(mappings, AKKA_PROTOBUF_BYTE_STRING, loadContext);
            fieldClass = getClassFromMappings(mappings, AKKA_PROTOBUF_FIELD, loadContext);
            unknownFieldSetClass = getClassFromMappings(mappings, AKKA_PROTOBUF_UNKNOWN_FIELD_SET, loadContext);
        }
        else
        {
            byteStringClass = getClassFromMappings(mappings, GOOGLE_PROTOBUF_BYTE_STRING, loadContext);
            fieldClass = getClassFromMappings(mappings, GOOGLE_PROTOBUF_FIELD, loadContext);
            unknownFieldSetClass = getClassFromMappings(mappings, GOOGLE_PROTOBUF_UNKNOWN_FIELD_SET, loadContext);
        }

        // getClassFromMappings has already logged the load failure and returned null, so the
        // message is left unmodified.
        if (byteStringClass == null || fieldClass == null || unknownFieldSetClass == null)
        {
            // protobuf classes could not be loaded, nothing to decorate
            return;
        }

        try
        {
            Object headerByteString = null;

            // The copy only happens when encoding produced bytes; only a failed ByteString copy
            // ends the method here.
            byte[] headerAsBytes = AkkaProtocolMessageBuilderHelper.getBytesInUTF8(correlationHeader);
            if (headerAsBytes != null)
            {

                headerByteString = AkkaProtocolMessageBuilderHelper.copyToByteString(
                        headerAsBytes, byteStringClass, oneArgSig, oneArg);
                if (headerByteString == null)
                {
                    logger.debug("No Stashed correlation header to inject");
                    return;
                }
            }

            Object dispatchTimeByteString = null;

            // Removing the payload means it is consumed here, so a second decoration in the same
            // transaction finds no metrics and sends the header alone.
            if (akkaConfiguration.isAkkaMetricsEnabled())
            {
                AkkaMetricPayload metrics = removeStashedMetricsForSerialization(threadLocalManager);
                if (metrics != null)
                {
                    String dispatchTime = metrics.getMessageDispatchTimeInMillisWithHeaderAsString();
                    byte[] dispatchTimeAsBytes = AkkaProtocolMessageBuilderHelper.getBytesInUTF8(dispatchTime);
                    dispatchTimeByteString = AkkaProtocolMessageBuilderHelper.copyToByteString(dispatchTimeAsBytes, byteStringClass, oneArgSig, oneArg);
                }
            }

            // If no field set builder can be created, nothing is set on the invoked object.
            Object ufsBuilder = AkkaProtocolMessageBuilderHelper.createFieldSetBuilder(unknownFieldSetClass);
            if (null != ufsBuilder)
            {
                Object fieldBuilder = AkkaProtocolMessageBuilderHelper.createFieldBuilder(fieldClass);
                if (null != fieldBuilder)
                {
                    // correlation data
                    Object headerField = AkkaProtocolMessageBuilderHelper.createField(fieldBuilder, byteStringClass, headerByteString, oneArgSig, oneArg);
                    // The field number goes in slot 0 to match the int in TWO_ARG_SIG; the
                    // correlation field and the metrics field use different constants,
                    // UNKNOWN_FIELD_NUMBER and UNKNOWN_FIELD_METRICS_NUMBER.
                    twoArgs[0] = ScalaConstants.UNKNOWN_FIELD_NUMBER;
                    AkkaProtocolMessageBuilderHelper.addField(ufsBuilder, headerField, twoArgSig, twoArgs);
                }

                if (dispatchTimeByteString != null)
                {
                    logger.debug("decorating protocol with correlation header and dispatch time");
                    // msg latency metrics if present
                    Object fieldBuilder1 = AkkaProtocolMessageBuilderHelper.createFieldBuilder(fieldClass);
                    if (null != fieldBuilder1)
                    {
                        Object dispatchTimeField = AkkaProtocolMessageBuilderHelper.createField(fieldBuilder1, byteStringClass, dispatchTimeByteString, oneArgSig, oneArg);
                        twoArgs[0] = ScalaConstants.UNKNOWN_FIELD_METRICS_NUMBER;
                        AkkaProtocolMessageBuilderHelper.addField(ufsBuilder, dispatchTimeField, twoArgSig, twoArgs);
                    }
                }
                else
                {
                    logger.debug("No disptachtime header to inject. Decorating protocol with correlation header");
                }

                // This runs even when the header field builder was null, in which case the set may
                // hold only the metrics field or nothing.
                AkkaProtocolMessageBuilderHelper.buildAndSetFields(invokedObject, ufsBuilder, oneArgSig, oneArg);

                if (logger.isDebugEnabled())
                {
                    logger.debug("protocol successfully decorated with header "
                            + correlationHeader + " and dispatchtime " + dispatchTimeByteString);
                }

            }
        }
        catch (ReflectionException re)
        {
            // Exceptions that report isCached() are swallowed silently; only the others are
            // logged.
            if (!re.isCached())
            {
                logger.error("Exception decorating protocol: " + re);
                logger.debug("Exception trace:", re);
            }
        }
        catch (Exception e)
        {
            logger.error("Exception decorating protocol: " + e);
            logger.debug("Exception trace:", e);
        }
        finally
        {
            // Clearing the object slots stops this thread's reused arrays from keeping the
            // message, ByteStrings or loaded classes reachable between calls. twoArgSig[0] keeps
            // Integer.TYPE, and twoArgs[0] is overwritten before each use.
            oneArgSig[0] = null;
            oneArg[0] = null;

            twoArgSig[1] = null;
            twoArgs[1] = null;
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            int transformationId)
    {
    }

    /**
     * The context lookup may create a BT context; with no current transaction the result is null
     * and no metrics field is written.
     */
    private AkkaMetricPayload removeStashedMetricsForSerialization(ThreadLocalManager threadLocalManager) {
        ICurrentTransactionContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
        if (ctc != null) {
            return (AkkaMetricPayload) ctc.removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.AKKA_METRICS_SERIALIZATION_KEY);
        }
        return null;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    /**
     * Cache lookup, falling back to loading on a miss or when the WeakReference has been cleared.
     * Class.forName is called with initialize=true through the given loader, and the result is
     * stored under getName(), which equals the binary names used here such as
     * UnknownFieldSet$Field. A load failure is logged and returns null without being cached, so it
     * is retried on the next call.
     */
    private Class<?> getClassFromMappings(Map<String, WeakReference<Class<?>>> classMappings, String fqClassName, ClassLoader loader)
    {
        Class<?> classObj = null;
        WeakReference<Class<?>> classRef = classMappings.get(fqClassName);
        if (classRef != null)
        {
            classObj = classRef.get();
        }
        if (classObj == null)
        {
            try
            {
                classObj = Class.forName(fqClassName, true, loader);
                classMappings.put(classObj.getName(), new WeakReference<Class<?>>(classObj));
            }
            catch (Exception e)
            {
                logger.error("Exception getting class " + fqClassName + ": " + e);
                logger.debug("Exception trace: ", e);
            }
        }
        return classObj;
    }

    /**
     * The per-loader map is created lazily in this thread's cache; a null (bootstrap) loader is
     * allowed, since WeakHashMap accepts a null key.
     */
    private Map<String, WeakReference<Class<?>>> getClassLoaderMappings(ClassLoader classLoader)
    {
        Map<ClassLoader, Map<String, WeakReference<Class<?>>>> tlCache = CLASS_CACHE.get();
        Map<String, WeakReference<Class<?>>> forThisClassLoader = tlCache.get(classLoader);
        if (forThisClassLoader == null)
        {
            forThisClassLoader = new WeakHashMap<String, WeakReference<Class<?>>>();
            tlCache.put(classLoader, forThisClassLoader);
        }
        return forThisClassLoader;
    }

}
