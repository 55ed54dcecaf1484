/*
 * Holds the settings of one transformer: a type string, normally one of the constants below, plus
 * the getter names, field name, user-defined name or regex that the type may use, and an optional
 * ObjectDataFilter. The fields are plain bean properties. deepCopy, equals, hashCode and
 * toAuditMap all read the same set of fields, while toString leaves out the filter. hashCode
 * caches its first result and no setter clears that cache, so every setting should be in place
 * before an instance is hashed or put into a hash-based collection.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.AuditHelper;
import com.fenvetra.ee.controller.api.dto.Auditing;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@UiCodeGen
@TSCodeGen(exclude = true)
@GenProto(protoFile = "TransactionMonitor.proto")
public class ObjectDataTransformer implements SingularitySerializable, Auditing
{
    @IgnoreProtoGen
    private  static final long serialVersionUID = 1L;

    // different possible transformer types
    @IgnoreProtoGen
    public static final String TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE = "TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE";
    @IgnoreProtoGen
    public static final String GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE = "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE";
    @IgnoreProtoGen
    public static final String FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE = "FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE";
    @IgnoreProtoGen
    public static final String SIMPLE_CLASS_NAME_OBJECT_DATA_TRANSFORMER_TYPE = "SIMPLE_CLASS_NAME_OBJECT_DATA_TRANSFORMER_TYPE";
    @IgnoreProtoGen
    public static final String USER_DEFINED_NAME_OBJECT_DATA_TRANSFORMER_TYPE = "USER_DEFINED_NAME_OBJECT_DATA_TRANSFORMER_TYPE";
    @IgnoreProtoGen
    public static final String REGEX_OBJECT_DATA_TRANSFORMER_TYPE = "REGEX_OBJECT_DATA_TRANSFORMER_TYPE";

    /**
     * Expected to hold one of the *_TYPE constants above, but nothing here checks it, so any
     * string or null is kept as given.
     */
    @FieldPosition(2)
    private String transformerType;

    /**
     * Though deprecated, it still takes part in equals, hashCode and deepCopy, and toAuditMap
     * always writes it, even when it is false.
     */
    @FieldPosition(3)
    @Deprecated
    private boolean useToString;

    /**
     * The constructor and both setters store the caller's array itself; only deepCopy builds a
     * separate array.
     */
    @FieldPosition(4)
    private String[] objectStateGetterMethods;

    @FieldPosition(5)
    private String fieldName;

    @FieldPosition(6)
    private String userDefinedName;

    @FieldPosition(7)
    private String regex;

    /**
     * deepCopy shares this instance rather than copying it. When it is null, hashCode mixes in -1
     * instead of a hash.
     */
    @IgnoreProtoGen
    private ObjectDataFilter objectDataFilter;

    public ObjectDataTransformer()
    {

    }

    /**
     * Keeps the varargs array as given. Called with no getter names, it holds an empty array
     * rather than null, so toString and the audit map show [] instead of treating the field as
     * unset.
     */
    public ObjectDataTransformer(String transformationType, String... objectStateGetterMethods)
    {
        this.transformerType = transformationType;
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    /**
     * Creates a deep copy of this transformer.
     *
     * @return a deep copy of this transformer.
     */
    public ObjectDataTransformer deepCopy()
    {
        // The copy shares the same filter instance and keeps the useToString flag.
        ObjectDataTransformer odt = new ObjectDataTransformer();
        odt.setTransformerType(this.transformerType);
        odt.useToString = this.useToString;
        odt.setObjectDataFilter(this.objectDataFilter);

        // The names are copied into a fresh array so the copy and the original can replace
        // elements independently. A null array stays null in the copy.
        String[] getters = this.getObjectStateGetterMethods();
        if (getters != null)
        {
            List<String> list = new ArrayList<String>();
            for (String s : getters)
            {
                list.add(s);
            }

            odt
                    .setObjectStateGetterMethods(CollectionHelper
                            .collectionToArray(list, new String[list.size()]));
        }
        odt.setFieldName(this.fieldName);
        odt.setUserDefinedName(userDefinedName);
        odt.setRegex(regex);
        return odt;
    }

    public String getTransformerType()
    {
        return transformerType;
    }

    public void setTransformerType(String transformerType)
    {
        this.transformerType = transformerType;
    }

    @Deprecated
    public boolean isUseToString()
    {
        return useToString;
    }

    @Deprecated
    public void setUseToString(boolean useToString)
    {
        this.useToString = useToString;
    }

    public String[] getObjectStateGetterMethods()
    {
        return objectStateGetterMethods;
    }

    public void setObjectStateGetterMethods(String... objectStateGetterMethods)
    {
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    /**
     * Same effect as the varargs setter, but takes an explicit array parameter.
     */
    public void setObjectStateGetterMethodsArr(String[] objectStateGetterMethods)
    {
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getUserDefinedName()
    {
        return userDefinedName;
    }

    public void setUserDefinedName(String userDefinedName)
    {
        this.userDefinedName = userDefinedName;
    }

    public String getRegex()
    {
        return regex;
    }

    public void setRegex(String regex)
    {
        this.regex = regex;
    }

    public ObjectDataFilter getObjectDataFilter()
    {
        return objectDataFilter;
    }

    public void setObjectDataFilter(ObjectDataFilter objectDataFilter)
    {
        this.objectDataFilter = objectDataFilter;
    }

    /**
     * Cache for hashCode. Because it is transient, Java serialization does not carry it, so a
     * deserialized instance starts with the flag false and recomputes.
     */
    @IgnoreProtoGen
    private transient volatile int hashValue;
    @IgnoreProtoGen
    private transient volatile boolean hashValueDetermined;

    public int getHashValue()
    {
        return hashValue;
    }

    public void setHashValue(int hashValue)
    {
        this.hashValue = hashValue;
    }

    public boolean isHashValueDetermined()
    {
        return hashValueDetermined;
    }

    /**
     * Passing false makes the next hashCode call recompute from the current fields; none of the
     * property setters do this themselves.
     */
    public void setHashValueDetermined(boolean hashValueDetermined)
    {
        this.hashValueDetermined = hashValueDetermined;
    }

    @Override
    public int hashCode()
    {
        // Computed once, then reused. A field changed after this point is not reflected in the
        // returned value until the flag is reset.
        if (!hashValueDetermined)
        {
            int newHashValue = HashCodeUtil.calculateHashCode4(useToString,
                        fieldName, userDefinedName, regex);
            newHashValue ^= (transformerType != null) ? transformerType.hashCode() : 0;
            // A null filter contributes -1, which flips every bit, rather than 0. So it differs
            // from a filter whose own hash is 0.
            newHashValue ^= (objectDataFilter != null) ? objectDataFilter.hashCode() : -1;
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(objectStateGetterMethods);

            // hashValue is written before the flag. Both are volatile, so a thread that reads the
            // flag as true also sees the stored hash.
            this.hashValue = newHashValue;
            this.hashValueDetermined = true;
        }

        return hashValue;
    }

    public boolean equals(Object o)
    {
        boolean bReturn = this == o;
        if (!bReturn && o instanceof ObjectDataTransformer)
        {
            ObjectDataTransformer other = (ObjectDataTransformer) o;
            // Compares exactly the fields that hashCode mixes in, so equal instances get equal
            // hashes. The getter arrays are compared element-wise through EqualsUtil, not by
            // reference.
            bReturn = this.useToString == other.useToString &&
                      EqualsUtil.safeCompareObjects(this.transformerType, other.transformerType) &&
                      EqualsUtil.safeCompareObjects(this.fieldName, other.fieldName) &&
                      EqualsUtil.safeCompareObjects(this.userDefinedName, other.userDefinedName) &&
                      EqualsUtil.safeCompareObjects(this.regex, other.regex) &&
                      EqualsUtil.safeCompareObjects(this.objectDataFilter, other.objectDataFilter) &&
                      EqualsUtil.safeCompareArrays(this.objectStateGetterMethods, other.objectStateGetterMethods);
        }
        return bReturn;
    }

    @Override
    public String toString()
    {
        // objectDataFilter is not printed. Unset strings print as null inside the quotes.
        final StringBuilder sb = new StringBuilder();
        sb.append("ObjectDataTransformer");
        sb.append("{transformerType='").append(transformerType).append('\'');
        sb.append(", useToString=").append(useToString);
        sb.append(", objectStateGetterMethods=")
          .append(objectStateGetterMethods == null ? "null" : CollectionHelper.asList(objectStateGetterMethods).toString());
        sb.append(", fieldName='").append(fieldName).append('\'');
        sb.append(", userDefinedName='").append(userDefinedName).append('\'');

        sb.append(", regex='").append(regex).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public Map<String, Object> toAuditMap()
    {
        // The TreeMap keeps audit keys in alphabetical order. Unset fields are left out, except
        // useToString, which is always present.
        Map<String, Object> map = new TreeMap<String, Object>();
        if (transformerType != null)
            map.put("transformerType", this.transformerType);
        if (objectStateGetterMethods != null)
            map.put("objectStateGetterMethods",
                     CollectionHelper.asList(objectStateGetterMethods).toString() );
        map.put("useToString", useToString);
        if (fieldName != null)
            map.put("fieldName", this.fieldName);
        if (userDefinedName != null)
            map.put("userDefinedName", this.userDefinedName);
        if (regex != null)
            map.put("regex", regex);
        if (objectDataFilter != null)
        {
            // The filter is audited as change events built from its own audit map against a null
            // old value, nesting all of its properties under the single objectDataFilter key.
            Collection<PropertyChangeEvent> changes =
                    AuditHelper.generatePropertyChangeEvents(objectDataFilter, null, objectDataFilter.toAuditMap());
            map.put("objectDataFilter", changes);
        }

        return map;
    }
}
