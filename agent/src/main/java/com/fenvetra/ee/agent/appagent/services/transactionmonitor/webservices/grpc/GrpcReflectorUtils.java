package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utils for handling the reflection apis for the gRPC frameworks.
 */
@Singleton
public class GrpcReflectorUtils {

    /**
     * Reflective access to io.grpc.Metadata, so the agent can add headers without linking against
     * gRPC.
     */
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.grpc.GrpcReflectorUtils");

    /***
     * Lazily resolved gRPC classes and objects, held as weak references.
     */
    protected WeakReference<Class<?>> metadataKeyClass = new WeakReference<Class<?>>(null);
    /**
     * Weak references keep the cache from pinning gRPC classes and their class loader. A cleared
     * reference only makes the next call resolve them again.
     */
    private WeakReference<Class<?>> asciiMarshallerClass = new WeakReference<Class<?>>(null);
    private WeakReference<Object> asciiMarshallerObject = new WeakReference<Object>(null);

    @Inject public GrpcReflectorUtils(){

    }

    /**
     * Create the Metadata.Key object using the reflective hooks
     */
    public Object createMetadataKey(Object metadata, String key) {
        // Stays null on any failure; callers must treat null as "no key".
        Object metadataKeyObj = null;
        try {
            // Resolves through the application's class loader, taken from the metadata object,
            // because gRPC may not be visible to the agent's loader.
            ClassLoader classLoader = metadata.getClass().getClassLoader();

            // Lazy load the Ascii Marshaller object, which is used in the
            // creation of the metadata key
            Class<?> marshallerClass = asciiMarshallerClass.get();
            if (marshallerClass == null || marshallerClass.getClassLoader() != classLoader) {
                // Passing false loads the class without running its static initialiser. These lazy
                // fields are not synchronised, so two threads may both resolve them; each uses
                // the values it resolved for its own class loader.
                marshallerClass = Class.forName(
                        GrpcConstants.METADATA_ASCIIMARSHALLER_CLASS, false, classLoader);
                asciiMarshallerClass = new WeakReference<Class<?>>(marshallerClass);
            }

            Object marshallerObject = asciiMarshallerObject.get();
            if (marshallerObject == null || !marshallerClass.isInstance(marshallerObject)) {
                // Reads the ASCII_STRING_MARSHALLER field through the metadata instance.
                marshallerObject = ReflectionUtility.getField(metadata,
                        GrpcConstants.ASCII_STRING_MARSHALLER);
                asciiMarshallerObject = new WeakReference<Object>(marshallerObject);
            }

            // Uses local copies so that a cleared reference or another thread's write cannot
            // change the values between the load and this check.
            if (marshallerClass != null && marshallerObject != null) {
                // using of.
                metadataKeyObj = ReflectionUtility.invokeStaticMethod(GrpcConstants.METADATA_KEY_CLASS, classLoader,
                        GrpcConstants.OF_METHOD, new Class[] { String.class, marshallerClass }, new Object[] {
                                key, marshallerObject });
            } else {
                logger.debugParams("Cannot create Metadata key as ASCII_STRING_MARSHALLER object is {} or class is {}.",
                        new Object[] { marshallerObject, marshallerClass });
            }
        } catch (ReflectionException e) {
            // Cached reflection failures are not logged again, so a missing member logs at error
            // level only once, not per request.
            if (!e.isCached()) {
                logger.error("Unable to create Metadata Key object.", e);
            }
        } catch (ClassNotFoundException c) {
            // Missing gRPC classes are expected when the application does not use gRPC, so this is
            // logged at debug only.
            logger.debug("Unable to create Metadata Key object.", c);
        }

        return metadataKeyObj;
    }

    /**
     * Adds the given data as a header to the metadata object.
     */
    public void addHeader(Object metadata, String key, String header) {

        // Failures never reach the caller; the header is just not added.
        try {
            // Lazy load the metadataKeyClass.
            Class<?> keyClass;
            synchronized (this) {
                initializeMetadataKeyClass(metadata);
                keyClass = metadataKeyClass.get();
            }

            // create the new metadata key object.
            Object metadataKey = createMetadataKey(metadata, key);

            // Metadata.put is found by its exact signature (Key, Object), so the loaded Key class
            // must come from the same loader as the metadata.
            if (metadataKey != null && keyClass != null) {
                ReflectionUtility.invokeMethod(metadata, GrpcConstants.PUT_METHOD, new Class[] {
                        keyClass,
                        Object.class }, new Object[] { metadataKey, header });
            } else {
                logger.debugParams("Cannot add header to metadata object as metadataKey is {} or metadataKeyClass is {}",
                        new Object[] { metadataKey, keyClass });
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to add header to metadata object", e);
            }
        } catch (ClassNotFoundException c) {
            logger.debug("Unable to add header.", c);
        }

    }

    /**
     * Synchronized since this can be invoked by multiple entry points multiple
     * times.
     * 
     * @param metadata object
     */
    protected synchronized void initializeMetadataKeyClass(Object metadata) throws ClassNotFoundException {
        Class<?> keyClass = metadataKeyClass.get();
        ClassLoader classLoader = metadata.getClass().getClassLoader();
        if (keyClass == null || keyClass.getClassLoader() != classLoader) {
            // Synchronised so that concurrent first calls load Metadata$Key only once per class loader.
            metadataKeyClass = new WeakReference<Class<?>>(Class.forName(GrpcConstants.METADATA_KEY_CLASS, false, classLoader));
        }
    }

}
