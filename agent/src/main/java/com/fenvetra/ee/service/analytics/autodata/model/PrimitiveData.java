/*
 * Holds one captured attribute's name, value, data type, collection type and path in final fields,
 * along with public string constants. JsonUtility reads the five getters to fill the per-entry
 * part of each JSON object.
 */
package com.fenvetra.ee.service.analytics.autodata.model;

public class PrimitiveData {

    public static final String INVOKED_OBJECT = "invoked_object";

    public static final String PARAMETER = "parameter";

    public static final String RETURN_VALUE = "return_value";

    public static final String PARAMETER_PREFIX = "param_";

    public static final String INSTANCE_OF_CLASS_PREFIX = "Instance of ";

    public static final String PATH_DELIMITER = ".";

    public static final String EMPTY_COLLECTION = "[]";

    public static final String ARRAY_FIRST_INDEX = "[0]";

    /**
     * Joins two constants, giving ".[0]".
     */
    public static final String ARRAY_FIRST_INDEX_SUFFIX = PATH_DELIMITER + ARRAY_FIRST_INDEX;

    /**
     * Any of these may be null; JsonUtility substitutes the _null_ marker for attributeName,
     * attributeValue and path, but not for dataType or collectionType, which must therefore be
     * non-null before conversion.
     */
    private final String attributeName;
    private final String attributeValue;
    private final String dataType;
    private final String collectionType;
    private final String path;

    public PrimitiveData(String attributeName, String attributeValue, String dataType, String collectionType, String path) {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.dataType = dataType;
        this.collectionType = collectionType;
        this.path = path;
    }


    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public String getDataType() {
        return dataType;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "PrimitiveData{" +
                "attributeName='" + attributeName + '\'' +
                ", attributeValue='" + attributeValue + '\'' +
                ", dataType='" + dataType + '\'' +
                ", collectionType='" + collectionType + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
