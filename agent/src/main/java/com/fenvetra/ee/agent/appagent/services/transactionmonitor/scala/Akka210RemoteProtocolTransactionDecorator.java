/*
 * Attaches a correlation header to an outgoing Akka remote message by adding a metadata entry,
 * through reflection, to the message builder that is the intercepted object. onMethodBeginTracked
 * lets the base class proceed only when a current exit call exists. Otherwise it returns a
 * DISABLED marker, and onMethodEndTracked checks for that marker to skip the base end handling.
 * Correlation is requested at method begin through propagateTransactionContext. That method
 * resolves the Akka protobuf classes from the invoked object's class loader via a per-thread class
 * cache, builds a MetadataEntryProtocol entry keyed singularityheader with the header as a
 * ByteString value, and passes the entry to addMetadata. The overrides that return null or false,
 * and the empty snapshot and trace hooks, add no backend, metric or trace reporting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adds the correlation header as a metadata entry to the outgoing Akka remote protocol message.
 */
public class Akka210RemoteProtocolTransactionDecorator extends AFastTransactionExitPointInterceptor {

    private static final String NAME = "com.fenvetra.Akka210RemoteProtocolTransactionDecorator";
    private static final String DESCRIPTION = "scala.akka.remote.210.correlation.decorator";
    private static final int ID = FastInterceptorClassRegistry.Id.Akka210RemoteProtocolTransactionDecorator.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.Akka210RemoteProtocolTransactionDecorator");

    private static final String AKKA_PKG = "akka.remote";
    private static final String METADATA_SIMPLE_NAME = "MetadataEntryProtocol";
    private static final String MSG_PROTO_SIMPLE_NAME = "RemoteMessageProtocol";
    private static final String CONTAINER_SIMPLE_NAME = "RemoteProtocol";
    /**
     * Binary names use '$' because the protobuf message types are nested classes of
     * RemoteProtocol, and Class.forName needs that form; for example METADATA_CLS_NAME becomes
     * akka.remote.RemoteProtocol$MetadataEntryProtocol.
     */
    private static final String METADATA_CLS_NAME = AKKA_PKG + "." + CONTAINER_SIMPLE_NAME + "$" + METADATA_SIMPLE_NAME;
    private static final String MSG_PROTO_CLS_NAME = AKKA_PKG + "." + CONTAINER_SIMPLE_NAME + "$" + MSG_PROTO_SIMPLE_NAME;

    private static final String BYTE_STRING_CLS_NAME = "com.google.protobuf.ByteString";
    private static final String NEW_BLDR_METHOD_NAME = "newBuilder";
    private static final String BUILD_METHOD_NAME = "build";
    private static final String SET_KEY_METHOD_NAME = "setKey";
    private static final String SET_VALUE_METHOD_NAME = "setValue";
    private static final String COPY_FROM_METHOD_NAME = "copyFromUtf8";
    private static final String ADD_METADATA_METHOD_NAME = "addMetadata";

    /**
     * Shared signatures and arguments for the reflective calls: the empty pair serves newBuilder
     * and build, ONE_STRING_ARG serves setKey and copyFromUtf8, and SET_KEY_ARGS fixes the
     * metadata key for every message.
     */
    private static final Class<?>[] NO_ARG_SIG = new Class<?>[0];
    private static final Object[] NO_ARGS = new Object[0];
    private static final Class<?>[] ONE_STRING_ARG = new Class<?>[] {String.class};
    private static final Object[] SET_KEY_ARGS = new Object[] {"singularityheader"};

    /**
     * Per-thread one-slot argument array, reused across reflective calls so that no array is
     * allocated per message. Because it is thread-local, concurrent senders never overwrite each
     * other's slot. Every get() on a thread hands out the same array, so callers fill it
     * immediately before each use.
     */
    private static final ThreadLocal<Object[]> ONE_ARG = new ThreadLocal<Object[]>() {
        protected Object[] initialValue() {
            return new Object[1];
        }
    };

    /**
     * Per-thread one-slot parameter-type array. It holds the ByteString class for setValue and
     * then the built entry's class for addMetadata.
     */
    private static final ThreadLocal<Class<?>[]> ONE_ARG_SIG = new ThreadLocal<Class<?>[]>() {
        protected Class<?>[] initialValue() {
            return new Class<?>[1];
        }
    };

    /**
     * Per-thread cache of resolved classes. It is keyed by class loader in a WeakHashMap so that
     * an unloaded loader can be collected, and each Class is held by WeakReference so the cache
     * does not keep it alive; a cleared reference just triggers a reload in getClassFromMappings.
     */
    private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> CLASS_CACHE =
            new ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>>() {
                protected Map<ClassLoader, Map<String, WeakReference<Class<?>>>> initialValue() {
                    return new WeakHashMap<ClassLoader, Map<String, WeakReference<Class<?>>>>();
                }
            };

    /**
     * Override onMethodBegin to propagate the transaction only when there is a current exit call;
     * otherwise this invocation is marked as disabled.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // With no current exit call there is nothing to correlate, so the base begin handling is
        // skipped and the DISABLED sentinel becomes the state passed to onMethodEndTracked.
        CurrentExitCall cec = TransactionMonitoringService.getTransactionMonitor().getCurrentExitCall();
        if (cec != null) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
        return ScalaInstrumentationDisablingInterceptor.DISABLED;
    }

    /**
     * Override the onMethodEnd if we are not supposed to propagate this transaction.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException,
                                   Object returnValue, int transformationId) {
        // Identity comparison against the sentinel returned by onMethodBeginTracked, so only
        // states produced by the base class reach its end handling.
        if (state != ScalaInstrumentationDisablingInterceptor.DISABLED) {
            logger.debug("NOT disabled on exit");
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        } else {
            logger.debug("disabled on exit");
        }
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Correlation is requested at method begin only; isTransactionCorrelationOnMethodEnd returns
     * false.
     */
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    int transformationId) {
        // No exit call of its own is created, since onMethodBeginTracked already requires an
        // existing current exit call.
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException,
                                                      Object returnValue, IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        return null;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className,
                                          String methodName, Object[] paramValues) {
        return null;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException,
                                               Object returnValue,
                                               ICurrentTransactionContext context,
                                               int transformationId) {
        // this is what we use to correlate the RequestContexts across different sides of the call.
        String correlationHeader = ScalaUtils.generateCorrelationHeader(context);
        // A null header means there is nothing to propagate, so no classes are loaded and the
        // message is left unchanged.
        if (correlationHeader == null) {
            return;
        }
        // The cache and the load context both come from the same loader, so each cached class
        // matches the loader it is later used with.
        Map<String, WeakReference<Class<?>>> mappings = getClassLoaderMappings(invokedObject.getClass().getClassLoader());
        // The classloader of the invoked object is likely to be the akka classloader, so no additional classes
        // apart from the impacted classes should be loaded.
        ClassLoader loadContext = invokedObject.getClass().getClassLoader();
        if (logger.isDebugEnabled()) {
            logger.debug("Using class loader " + loadContext);
        }
        Class<?> metaDataEntryClass = getClassFromMappings(mappings, METADATA_CLS_NAME, loadContext);
        // remoteProtocolClass is not used further; resolving it only confirms that the message
        // protocol class is loadable before any builder is created.
        Class<?> remoteProtocolClass = getClassFromMappings(mappings, MSG_PROTO_CLS_NAME, loadContext);
        // If either class failed to load, getClassFromMappings has already logged the error and
        // returned null, so decoration is skipped and the failure debug line below is logged.
        if (metaDataEntryClass != null && remoteProtocolClass != null) {
            // now, build a new byte string from correlation header
            try {
                // first build MetadataEntryProtocol$Builder object
                Object mdBuilder = ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(metaDataEntryClass, metaDataEntryClass, NEW_BLDR_METHOD_NAME, NO_ARG_SIG, NO_ARGS);
                if (mdBuilder != null) {
                    // The value returned by setKey is ignored; the protobuf builder is updated in
                    // place.
                    ReflectionUtility.invokeMethod(mdBuilder, SET_KEY_METHOD_NAME, ONE_STRING_ARG, SET_KEY_ARGS);
                    // Then build a byte-string from the string, using the classloader found above.
                    Class<?> byteStringClass = getClassFromMappings(mappings, BYTE_STRING_CLS_NAME, loadContext);
                    Object[] oneArg = ONE_ARG.get();
                    // The header goes into the shared per-thread slot just before copyFromUtf8
                    // reads it.
                    oneArg[0] = correlationHeader;
                    Object byteStringObj = ReflectionUtility.invokeMethodOnSpecifiedClass(byteStringClass,
                            byteStringClass, COPY_FROM_METHOD_NAME, ONE_STRING_ARG, oneArg);
                    Class<?>[] oneArgSig = ONE_ARG_SIG.get();
                    // setValue is looked up using the exact ByteString class from this loader, and
                    // the slot that held the header now holds the ByteString.
                    oneArgSig[0] = byteStringClass;
                    oneArg[0] = byteStringObj;
                    ReflectionUtility.invokeMethod(mdBuilder, SET_VALUE_METHOD_NAME, oneArgSig, oneArg);
                    // now call build and add the metadata to the remote protocol builder
                    Object builtMetaDataObj = ReflectionUtility.invokeMethod(mdBuilder, BUILD_METHOD_NAME, NO_ARG_SIG, NO_ARGS);
                    if (builtMetaDataObj != null) {
                        Object remoteProtocolBuilder = invokedObject;
                        // The addMetadata lookup uses the built entry's runtime class as its
                        // parameter type.
                        oneArgSig[0] = builtMetaDataObj.getClass();
                        // ONE_ARG.get() returns the same array as oneArg on this thread, so this
                        // overwrites slot 0 with the built entry.
                        Object[] addMetaDataArgs = ONE_ARG.get();
                        addMetaDataArgs[0] = builtMetaDataObj;
                        ReflectionUtility.invokeMethod(remoteProtocolBuilder, ADD_METADATA_METHOD_NAME,
                                oneArgSig, addMetaDataArgs);
                        if (logger.isDebugEnabled()) {
                            logger.debug("protocol successfully decorated with header " + correlationHeader +
                                    " for tx " + TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction());
                        }
                        // Success returns early; every other path, including the caught
                        // exceptions, reaches the failure debug line.
                        return;
                    }
                }

            } catch (ReflectionException re) {
                // Logged only when isCached() is false; exceptions flagged as cached are dropped
                // without an error line.
                if (!re.isCached()) {
                    logger.error("Exception decorating protocol: " + re);
                    logger.debug("Exception trace:", re);
                }
            } catch (Exception e) {
                logger.error("Exception decorating protocol: " + e);
                logger.debug("Exception trace:", e);
            }
        }
        logger.debug("Failed to decorate protocol.");
    }

    /**
     * Returns the class for fqClassName from the cache, loading and initializing it through loader
     * when the entry is absent or cleared. On a load failure it logs, caches nothing and returns
     * null, so the next call tries the load again.
     */
    private Class<?> getClassFromMappings(Map<String, WeakReference<Class<?>>> classMappings,
                                          String fqClassName, ClassLoader loader) {
        Class<?> classObj = null;
        WeakReference<Class<?>> classRef = classMappings.get(fqClassName);
        if (classRef != null) {
            classObj = classRef.get();
        }
        if (classObj == null) {
            try {
                classObj = Class.forName(fqClassName, true, loader);
                // The entry is keyed by the loaded class's binary name, which equals fqClassName
                // for the names used here.
                classMappings.put(classObj.getName(), new WeakReference<Class<?>>(classObj));
            } catch (Exception e) {
                logger.error("Exception getting class " + fqClassName + ": " + e);
                logger.debug("Exception trace: ", e);
            }
        }
        return classObj;
    }

    /**
     * Returns this thread's name-to-class map for the loader, creating and registering an empty
     * one on first use; a null bootstrap loader is accepted as a WeakHashMap key.
     */
    private Map<String, WeakReference<Class<?>>> getClassLoaderMappings(ClassLoader classLoader) {
        Map<ClassLoader, Map<String, WeakReference<Class<?>>>> tlCache = CLASS_CACHE.get();
        Map<String, WeakReference<Class<?>>> forThisClassLoader = tlCache.get(classLoader);
        if (forThisClassLoader == null) {
            forThisClassLoader = new WeakHashMap<String, WeakReference<Class<?>>>();
            tlCache.put(classLoader, forThisClassLoader);
        }
        return forThisClassLoader;
    }
}
