/*
 * Holds, in final fields set once by the constructor, the metadata that JsonUtility copies into
 * every JSON object it builds from this record. The metadata covers class, method and parameter
 * types, plus bt, app, component and node identifiers, an event timestamp, a score and the list of
 * PrimitiveData entries. Getters return the stored values directly, and toString prints every
 * field.
 */
package com.fenvetra.ee.service.analytics.autodata.model;

import java.util.Arrays;
import java.util.List;

public class CollectionData
{
    /**
     * Shared zero-length array for callers with no parameters; JsonUtility treats it the same as
     * null and writes the _null_ placeholder.
     */
    public static final String[] EMPTY_PARAMETER_ARRAY = new String[0];

    private final String className;
    private final String methodName;
    /**
     * The array and the primitiveData list are kept by reference from the constructor and returned
     * as is by their getters, so later changes the caller makes to either show up here.
     */
    private final String[] parameterTypes;
    private final long btId;
    private final String btName;
    private final String appId;
    private final String appName;
    private final String componentId;
    private final String componentName;
    private final String nodeId;
    private final String nodeName;
    private final long eventTimestamp;
    /**
     * When this is null or empty, JsonUtility returns an empty list and emits nothing for this
     * record, since it makes one JSON object per element.
     */
    private final List<PrimitiveData> primitiveData;
    private final int score;

    /**
     * Argument order matters: many neighbouring parameters are Strings, and btId and
     * eventTimestamp are both long, so swapping two of them still compiles.
     */
    public CollectionData(String className, String methodName, String[] parameterTypes, long btId, String btName, String appId, String appName, String componentId, String componentName, String nodeId, String nodeName, long eventTimestamp, List<PrimitiveData> primitiveData, int score) {
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.btId = btId;
        this.btName = btName;
        this.appId = appId;
        this.appName = appName;
        this.componentId = componentId;
        this.componentName = componentName;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.eventTimestamp = eventTimestamp;
        this.primitiveData = primitiveData;
        this.score = score;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public long getBtId() {
        return btId;
    }

    public String getBtName() {
        return btName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public List<PrimitiveData> getPrimitiveData() {
        return primitiveData;
    }

    public int getScore() {
        return score;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the parameter type contents rather than the array identity, and
        // primitiveData is printed through each PrimitiveData.toString.
        return "CollectionData{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", parameterTypes=" + Arrays.toString(parameterTypes) +
                ", btId=" + btId +
                ", btName='" + btName + '\'' +
                ", appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", componentId='" + componentId + '\'' +
                ", componentName='" + componentName + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", nodeName='" + nodeName + '\'' +
                ", eventTimestamp=" + eventTimestamp +
                ", primitiveData=" + primitiveData +
                ", score=" + score +
                '}';
    }
}
