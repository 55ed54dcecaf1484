/*
 * Holds what the memory monitor knows about one tracked object: identifying key and name,
 * description, properties, diagnostic type, and optionally a config id or a size, histogram and
 * collection kind. The object itself is held weakly, so this record never keeps it alive. Callers
 * pick one of two public constructors, and both run the private one first.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.memory.ObjectHistogram;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MemoryInfo {

    /**
     * Weak so that registering an object for monitoring does not stop it from being garbage
     * collected; getObject and toString must cope with it disappearing.
     */
    private WeakReference<Object> obj;
    private String uniqueKey;
    private String className;
    private String name;
    private String description;
    private ApplicationDiagnosticDataType addType;
    private Map<String, String> properties;
    private Long configId;
    /**
     * Stays -1 unless the size-taking constructor supplies a value, so -1 marks a record built
     * without a measured size.
     */
    private long size = -1;
    private ObjectHistogram histogram;
    private COLLECTION_TYPE collectionType;

    public enum COLLECTION_TYPE {
        MAP, COLLECTION, UNKNOWN
    }

    /**
     * The class name is captured eagerly from the live object, so it stays available after the
     * object is collected. Because object.getClass() is called, a null object throws
     * NullPointerException here.
     */
    private MemoryInfo(Object object,
                       String uniqueKey,
                       String name,
                       String description,
                       Map<String, String> properties,
                       ApplicationDiagnosticDataType addType) {
        this.obj = new WeakReference<Object>(object);
        this.uniqueKey = uniqueKey;
        this.name = name;
        this.description = description;
        this.properties = properties;
        this.addType = addType;
        this.className = ReflectionUtilityCommon.getName(object.getClass());
    }

    /**
     * Config-bound variant. Size stays -1, histogram stays null and collectionType stays null, so
     * isMap and isCollection both return false for records built this way.
     */
    public MemoryInfo(Object object,
                       String uniqueKey,
                       String name,
                       String description,
                       Map<String, String> properties,
                       Long configId,
                       ApplicationDiagnosticDataType addType) {
        this(object, uniqueKey, name, description, properties, addType);
        this.configId = configId;
    }

    public MemoryInfo(Object object,
                      String uniqueKey,
                      String name,
                      String description,
                      Map<String, String> properties,
                      ApplicationDiagnosticDataType addType,
                      long size,
                      ObjectHistogram histogram,
                      COLLECTION_TYPE collectionType) {
        this(object, uniqueKey, name, description, properties, addType);
        this.size = size;
        this.histogram = histogram;
        // A null collection type is normalised to UNKNOWN, so for this constructor isMap and
        // isCollection are false unless MAP or COLLECTION was passed.
        this.collectionType = collectionType != null ? collectionType : COLLECTION_TYPE.UNKNOWN;
    }

    /**
     * Returns null once the referent has been garbage collected; callers must check before use.
     */
    public Object getObject() {
        return obj.get();
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getConfigId() {
        return configId;
    }

    public ApplicationDiagnosticDataType getAddType() {
        return addType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public long getSize() {
        return size;
    }

    public ObjectHistogram getHistogram() {
        return histogram;
    }

    public boolean isCollection() {
        return collectionType == COLLECTION_TYPE.COLLECTION;
    }

    public boolean isMap() {
        return collectionType == COLLECTION_TYPE.MAP;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MemoryInfo");
        Object obj = getObject();
        // Reads the weak reference once into a local, so the null check and the later getClass
        // call see the same value even if collection happens in between.
        if (obj == null) {
            sb.append("[ object GCed");
        } else {
            sb.append("[ obj=").append(ReflectionUtilityCommon.getName(obj.getClass()));
        }
        sb.append(", uniqueKey='").append(uniqueKey).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", type='").append(addType).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", properties=").append(properties);
        sb.append(']');
        return sb.toString();
    }
}
