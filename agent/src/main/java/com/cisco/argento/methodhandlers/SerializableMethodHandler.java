/*
 * Watches Java deserialization when the policy turns it on. On exit from resolveClass it takes the
 * resolved class, skips ignored classes and, in override-only mode, classes that declare no
 * readObject of their own, keeps a per-class count and last-seen time, raises an
 * unsafe-serialization event, and may block by throwing ArgentoSecurityException. On entry to a
 * readObject call it only logs.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class SerializableMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final String[] wellKnownBlockedClasses = {
            "org.apache.commons.collections.functors.InvokerTransformer",
            "org.apache.commons.collections4.functors.InvokerTransformer",
            "org.apache.commons.collections.functors.InstantiateTransformer",
            "org.apache.commons.collections4.functors.InstantiateTransformer",
            "org.codehaus.groovy.runtime.ConvertedClosure",
            "org.codehaus.groovy.runtime.MethodClosure",
            "org.springframework.beans.factory.ObjectFactory",
            "com.sun.org.apache.xalan.internal.xsltc.trax.TemplatesImpl"
    };

    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final Map<String, SerializedClassInfo> serializedClassHash;
    private final InfrequentEvents infrequentEvents;

    /**
     * Per-class record kept in serializedClassHash, keyed by class name; count starts at 0 and
     * becomes the number of resolveClass exits recorded for that class.
     */
    public static class SerializedClassInfo {
        final String name;
        @Getter long count;
        long lastTime;
        final boolean hasReadObject;

        SerializedClassInfo(String name, boolean hasReadObject) {
            this.name = name;
            this.hasReadObject = hasReadObject;
        }

        void update() {
            count++;
            // lastTime holds the wall-clock milliseconds of the latest resolve.
            lastTime = System.currentTimeMillis();
        }
    }

    public SerializableMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, InfrequentEvents infrequentEvents) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.infrequentEvents = infrequentEvents;
        this.serializedClassHash = new ConcurrentHashMap<>();
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        if (AgentPolicy.getPolicy().isActiveSerialization()) {
            if (method.equals("readObject")) {
                // No arguments marks the stream's own readObject(); a class's private
                // readObject(ObjectInputStream) arrives with one argument.
                boolean isObjectInputStream = (args.length == 0);
                String serializingClass = (String)mtAgentTenantAPI.getThreadContext("Serial-Class-Context", true);
                mtAgentTenantAPI.log(">>> readObject override in class " + className + " " + method + " " + signature + " " + isObjectInputStream + "  " + serializingClass);
            }
        }
    }

    private String getKey(String className, String methodName) {
        return className + ":" + methodName;
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        // A null result means no class was resolved, so nothing is recorded.
        if (method.equals("resolveClass") && returnVal != null) {
            if (AgentPolicy.getPolicy().isActiveSerialization()) {
                String serializedClass = ((Class) returnVal).getName();
                if (mtAgentTenantAPI.doesMatchObjectWrappers(true, AgentPolicy.getPolicy().getIgnoreSerializedClasses(), serializedClass)) {
                    return;
                }
                // Computed before the override-only check because the same flag is stored in a new
                // SerializedClassInfo.
                boolean isOverride = hasReadObject((Class) returnVal);
                if (AgentPolicy.getPolicy().isOverrideOnlySerialization()) {
                    if (!isOverride) {
                        return;
                    }
                }
                SerializedClassInfo serializedClassInfo = serializedClassHash.get(serializedClass);
                // The first resolve of a class creates its record and logs it once; later resolves
                // reuse the record.
                if (serializedClassInfo == null) {
                    serializedClassInfo = new SerializedClassInfo(serializedClass, isOverride);
                    serializedClassHash.put(serializedClass, serializedClassInfo);
                    mtAgentTenantAPI.log("Just resolved class " + serializedClass);
                }
                // The event and the count are recorded before any block, so a blocked class still
                // appears in both.
                infrequentEvents.addUnsafeSerializableEvent(serializedClass);

                serializedClassInfo.update();

                // If configured to block, throw a security exception
                if (AgentPolicy.getPolicy().isBlockSerialization() && AgentPolicy.isArgentoAllowBlockingRuntime()) {
                    throw new ArgentoSecurityException("Blocking serialized class " + serializedClass);
                }
            }
        }
    }

    private boolean hasReadObject(Class clazz) {
        try {
            // getDeclaredMethod looks only at the class itself, so a readObject inherited from a
            // superclass does not count; a missing method throws and the method returns false.
            return clazz.getDeclaredMethod("readObject", ObjectInputStream.class) != null;
        } catch (Throwable t) {
            // Ignore
        }
        return false;
    }
}
