/*
 * Flattens one CollectionData record into a list of JsonObject values, one for each PrimitiveData
 * entry. Each object repeats the record's class, method, parameter types, bt, app, component,
 * node, timestamp and score fields, then adds that entry's attribute name, attribute value, data
 * type, collection type and path. Some nullable strings are swapped for the _null_ marker before
 * put, because JsonObject.put rejects null by calling getClass on it.
 */
package com.fenvetra.ee.service.analytics.autodata.json;

import com.fenvetra.ee.service.analytics.autodata.model.CollectionData;
import com.fenvetra.ee.service.analytics.autodata.model.PrimitiveData;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonUtility {

    /**
     * These constants are the key names written into each JSON object; all are distinct, so each
     * object produced has 18 entries in the order they are put, ending with score.
     */
    static final String CLASS_NAME = "className";

    static final String METHOD_NAME = "methodName";

    static final String PARAMETER_TYPES = "parameterTypes";

    static final String BT_ID = "btId";

    static final String BT_NAME = "btName";

    static final String APPLICATION_ID = "appId";

    static final String APPLICATION_NAME = "appName";

    static final String COMPONENT_ID = "componentId";

    static final String COMPONENT_NAME = "componentName";

    static final String NODE_ID = "nodeId";

    static final String NODE_NAME = "nodeName";

    static final String EVENT_TIMESTAMP = "eventTimestamp";

    static final String SCORE = "score";

    static final String ATTRIBUTE_NAME = "attributeName";

    static final String ATTRIBUTE_VALUE = "attributeValue";

    static final String DATA_TYPE = "dataType";

    static final String COLLECTION_TYPE = "collectionType";

    static final String PATH = "path";

    /**
     * Placeholder written for the attribute name, attribute value, path and parameter types when
     * they are absent, since a JsonObject cannot hold null.
     */
    static final String NULL_VALUE = "_null_";

    public List<JsonObject> convertToJson(CollectionData collectionData) {
        // Returned unchanged for a null record or a null or empty primitive data list; this shared
        // list is immutable, so callers cannot add to it.
        List<JsonObject> collectionDataJson = Collections.emptyList();

        if (collectionData != null && collectionData.getPrimitiveData() != null && !collectionData.getPrimitiveData().isEmpty()) {
            collectionDataJson = new ArrayList<JsonObject>();

            for (PrimitiveData data : collectionData.getPrimitiveData()) {
                JsonObject collectionJsonObject = new JsonObject();

                collectionJsonObject.put(CLASS_NAME, collectionData.getClassName());
                collectionJsonObject.put(METHOD_NAME, collectionData.getMethodName());

                String[] parameterTypes = collectionData.getParameterTypes();
                // A null array and a zero-length array both become the placeholder, so
                // CollectionData.EMPTY_PARAMETER_ARRAY renders the same as null; any other array
                // is joined by the StringOperations helper.
                collectionJsonObject.put(PARAMETER_TYPES, parameterTypes != null && parameterTypes.length != 0 ? StringOperations.convertToCommaSeparateString(parameterTypes) : NULL_VALUE);
                // The long and int fields are autoboxed to Long and Integer, both in the supported
                // set. The string getters here, and dataType and collectionType below, get no
                // placeholder, so a null in any of them makes put throw NullPointerException.
                collectionJsonObject.put(BT_ID, collectionData.getBtId());
                collectionJsonObject.put(BT_NAME, collectionData.getBtName());
                collectionJsonObject.put(APPLICATION_ID, collectionData.getAppId());
                collectionJsonObject.put(APPLICATION_NAME, collectionData.getAppName());
                collectionJsonObject.put(COMPONENT_ID, collectionData.getComponentId());
                collectionJsonObject.put(COMPONENT_NAME, collectionData.getComponentName());
                collectionJsonObject.put(NODE_ID, collectionData.getNodeId());
                collectionJsonObject.put(NODE_NAME, collectionData.getNodeName());
                collectionJsonObject.put(EVENT_TIMESTAMP, collectionData.getEventTimestamp());

                String attributeName = data.getAttributeName();
                collectionJsonObject.put(ATTRIBUTE_NAME, attributeName == null ? NULL_VALUE : attributeName);

                String attributeValue = data.getAttributeValue();
                collectionJsonObject.put(ATTRIBUTE_VALUE, attributeValue == null ? NULL_VALUE : attributeValue);
                collectionJsonObject.put(DATA_TYPE, data.getDataType());
                collectionJsonObject.put(COLLECTION_TYPE, data.getCollectionType());

                String path = data.getPath();
                collectionJsonObject.put(PATH, path == null ? NULL_VALUE : path);
                collectionJsonObject.put(SCORE, collectionData.getScore());

                // With three PrimitiveData entries, the result holds three objects that differ
                // only in the five per-entry fields.
                collectionDataJson.add(collectionJsonObject);
            }
        }

        return collectionDataJson;
    }
}
